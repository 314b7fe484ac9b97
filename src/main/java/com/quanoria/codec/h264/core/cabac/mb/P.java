package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The p_16x16, p_16x8, p_8x16 macroblocks.
 */
public class P extends CabacMacroblock
{
    /**
     * Both the transform flag and the pattern are narrowed to byte in the full constructor.
     */
    public final byte   transform_size_8x8_flag;
    public final byte   coded_block_pattern;

    /**
     * Narrowed to short, so only bits 0-15 are kept, one per luma 4x4 block.
     */
    public final short  luma_coded_block_flags;
    public final int    chroma_coded_block_flags;

    public final MotionVector[] mvd_l0;

    /**
     * Short form: all residual fields are zero and only the motion vector differences are set.
     */
    public P(final int type, final MotionVector[] mvd_l0)
    {
        super(type, 0);

        this.transform_size_8x8_flag    = 0;

        this.coded_block_pattern        = 0;

        this.luma_coded_block_flags     = 0;

        this.chroma_coded_block_flags   = 0;

        this.mvd_l0 = mvd_l0;
    }

    public P(final int type,
              final int transform_size_8x8_flag,
              final int mb_qp_delta,
              final int coded_block_pattern,
              final int luma_coded_block_flags, final int chroma_coded_block_flags,
              final MotionVector[] mvd_l0)
    {
        super(type, mb_qp_delta);

        this.transform_size_8x8_flag  = (byte) transform_size_8x8_flag;

        this.coded_block_pattern      = (byte) coded_block_pattern;

        this.luma_coded_block_flags   = (short) luma_coded_block_flags;
        this.chroma_coded_block_flags = chroma_coded_block_flags;

        this.mvd_l0 = mvd_l0;
    }

    @Override
    public byte getTransformSize8x8Flag()
    {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final boolean hasLuma()
    {
        return this.luma_coded_block_flags != 0;
    }

    @Override
    public final boolean hasLumaBlockCoeff(final int block)
    {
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
        // A negative index gives 0; otherwise the result is bit transBlock of the luma mask.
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
        // Chroma is packed 16 bits per component as in B, so cbcr 1 with transBlock 3 reads bit
        // 19.
        return transBlock < 0 ? 0 : (this.chroma_coded_block_flags >> (((cbcr << 4) + transBlock))) & 1;
    }

    @Override
    public final int getCondTermFlagTransformSize8x8Flag()
    {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final int getCodedBlockPatternLuma()
    {
        // The low nibble is luma and the upper bits chroma. The byte keeps its sign, so >> on a
        // negative pattern stays negative.
        return this.coded_block_pattern & 0xF;
    }

    @Override
    public final int getCodedBlockPatternChroma()
    {
        return this.coded_block_pattern >> 4;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // Type 0 has one vector and types 1 and 2 have two. Any other type returns 0, whatever the
        // array holds.
        switch (this.type)
        {
            case 0:
                final MotionVector mv0 = this.mvd_l0[0];
                return Math.abs(comp == 0 ? (int) mv0.x : (int) mv0.y);
            case 1: /* 16xM */
                // 4x4 blocks 0-7 take the first vector and 8-15 the second; for example, mb 9
                // gives 9 >> 3 = 1, index 1.
                final MotionVector mv1 = this.mvd_l0[((mb >> 3) & 0x7) == 0 ? 0 : 1];
                return Math.abs(comp == 0 ? (int) mv1.x : (int) mv1.y);
            case 2: /* Mx16 */
                // Bit 2 of the 4x4 index picks the vector: 0-3 and 8-11 take index 0, and 4-7 and
                // 12-15 take index 1. For example, mb 13 gives 13 >> 2 = 3, which is odd, so index
                // 1.
                final MotionVector mv2 = this.mvd_l0[(mb >> 2) & 1];
                return Math.abs(comp == 0 ? (int) mv2.x : (int) mv2.y);
        }

        return 0;
    }

    /**
     * Gets the value of condTermFlagN for ref_idx_l0.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public int getCondTermFlagRefIdxL0(final int block)
    {
        switch (this.type)
        {
            case 0:
                return this.mvd_l0[0].ref == 0 ? 0 : 1;
            case 1: /* 16xM */
                // 8x8 blocks 0 and 1 read the first vector, and blocks 2 and 3 read the second.
                return this.mvd_l0[(block >> 1) & 1].ref == 0 ? 0 : 1;
            case 2: /* Mx16 */
                // 8x8 blocks 0 and 2 read the first vector, and blocks 1 and 3 read the second.
                return this.mvd_l0[block & 1].ref == 0 ? 0 : 1;
        }

        return 0;
    }
}
