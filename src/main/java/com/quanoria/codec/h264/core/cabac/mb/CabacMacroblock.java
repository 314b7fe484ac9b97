package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.h264.core.Macroblock;

/**
 * Base for CABAC context derivation. Every condition term defaults to 0, so a subclass only
 * overrides what it carries data for.
 */
public class CabacMacroblock extends Macroblock
{
    public CabacMacroblock(final int type, final int mb_qp_delta)
    {
        super(type, mb_qp_delta);
    }

    /**
     * Gets the lumaCondTermFlag value of coded_block_flag.
     *
     * @param transBlock
     *             the blkD where <code>0 <= blkD <= 24</code> if
     *             <code>MbPartPredMode( CurrMbAddr, 0 ) == Intra_16x16</code> and
     *             <code>0 <= blkD <= 15</code> for luma4x4BlkIdx, else
     *             <code>0 <= blkIdx <= 15</code>
     *
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    public int getLumaCondTermFlagCodedBlockFlag(final int transBlock)
    {
        // Also reached for a negative index, since the default has no flags to read.
        return 0;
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
    public int getChromaCondTermFlagCodedBlockFlag(final int cbcr, final int transBlock)
    {
        return 0;
    }

    /**
     * Gets the value of condTermFlagN for ref_idx_l0.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    public int getCondTermFlagRefIdxL0(final int block)
    {
        return 0;
    }

    /**
     * Gets the value of condTermFlagN for ref_idx_l1.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    public int getCondTermFlagRefIdxL1(final int block)
    {
        return 0;
    }

    /**
     * Gets the value of condTermFlagN for transform_size_8x8_flag.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    public int getCondTermFlagTransformSize8x8Flag()
    {
        return 0;
    }

    /**
     * Gets a value of condTermFlagN for intra_chroma_pred_mode.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    public int getCondTermFlagIntraChromaPredMode()
    {
        return 0;
    }

    public int getCtxIdxIncMbQpDelta()
    {
        // ctxIdxInc is 1 for any nonzero mb_qp_delta, negative values included. IntraPCM overrides
        // this to always return 0.
        return this.mb_qp_delta == 0 ? 0 : 1;
    }

    /**
     * Returns 0 for macroblocks that carry no motion vector differences.
     */
    public int getAbsMvdL0Comp(final int block, final int comp)
    {
        return 0;
    }

    public int getAbsMvdL1Comp(final int block, final int comp)
    {
        return 0;
    }

    /**
     * The default pattern has neither luma nor chroma bits set.
     */
    public int getCodedBlockPatternLuma()
    {
        return 0;
    }

    public int getCodedBlockPatternChroma()
    {
        return 0;
    }

    /**
     * Only Intra16x16 returns true.
     */
    public boolean isIntra16x16()
    {
        return false;
    }
}
