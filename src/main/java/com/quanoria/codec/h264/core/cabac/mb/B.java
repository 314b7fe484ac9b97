package com.quanoria.codec.h264.core.cabac.mb;

/**
 * The b macroblock.
 */
public class B extends CabacMacroblock
{
    public final int transform_size_8x8_flag;
    public final int coded_block_pattern;

    public final int luma_coded_block_flags;
    public final int chroma_coded_block_flags;

    /**
     * Builds a macroblock with no residual data. The pattern, the transform flag, the qp delta and
     * both coded-block masks are zero, so hasLuma() is false and every coded_block_flag condition
     * term is 0.
     */
    public B(final int type)
    {
        super(type, 0);

        this.transform_size_8x8_flag = 0;

        this.coded_block_pattern     = 0;

        this.luma_coded_block_flags  = 0;

        this.chroma_coded_block_flags = 0;
    }

    public B(final int type,
               final int transform_size_8x8_flag,
               final int mb_qp_delta,
               final int coded_block_pattern,
               final int luma_coded_block_flags, final int chroma_coded_block_flags)
    {
        super(type, mb_qp_delta);

        this.transform_size_8x8_flag  = transform_size_8x8_flag;

        this.coded_block_pattern      = coded_block_pattern;

        this.luma_coded_block_flags   = luma_coded_block_flags;
        this.chroma_coded_block_flags = chroma_coded_block_flags;
    }

    @Override
    public final boolean hasLuma()
    {
        return this.luma_coded_block_flags != 0;
    }

    @Override
    public final boolean hasLumaBlockCoeff(final int block)
    {
        // Bit n of luma_coded_block_flags belongs to luma block n. Java masks the shift distance
        // to five bits, so block 32 reads bit 0 again.
        return ((this.luma_coded_block_flags >> block) & 1) != 0;
    }

    /**
     * Gets the lumaCondTermFlag value of coded_block_flag.
     * 
     * @param transBlock
     *             the blkD where <code>0 <= blkD <= 24</code> if
     *             <code>MbPartPredMode(CurrMbAddr, 0) == Intra_16x16</code> and
     *             <code>0 <= blkD <= 15</code> for luma4x4BlkIdx, else
     *             <code>0 <= blkIdx <= 15</code>
     *
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public final int getLumaCondTermFlagCodedBlockFlag(final int transBlock)
    {
        // A negative index yields 0 instead of shifting by a negative distance.
        return transBlock < 0 ? 0 : (this.luma_coded_block_flags >> transBlock) & 1;
    }

    /**
     * Gets the cbCondTermFlag value of coded_block_flag.
     *
     * @param cbcr
     *             chroma component
     * @param transBlock
     *             the blkD where <code>0 <= blkD <= 4</code>
     *
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public final int getChromaCondTermFlagCodedBlockFlag(final int cbcr, final int transBlock)
    {
        // Chroma flags hold 16 bits per component: cbcr 0 uses bits 0-15 and cbcr 1 uses bits
        // 16-31. For example, cbcr 1 with transBlock 2 reads bit 18.
        return transBlock < 0 ? 0 : (this.chroma_coded_block_flags >> (((cbcr << 4) + transBlock))) & 1;
    }

    /**
     * Gets the condTermFlagN value of transform_size_8x8_flag.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public final int getCondTermFlagTransformSize8x8Flag()
    {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final int getCodedBlockPatternLuma()
    {
        // The low four bits are luma and the rest are chroma, so 0x2F gives luma 15 and chroma 2.
        return this.coded_block_pattern & 0xF;
    }

    @Override
    public final int getCodedBlockPatternChroma()
    {
        return this.coded_block_pattern >> 4;
    }
}
