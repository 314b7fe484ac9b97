/*
 * Marks an intra NxN macroblock that always uses the 8x8 transform. Both transform-size getters
 * return 1 whatever the type. The rem_pred_mode array, the coded block pattern and the coded-block
 * flags are all handled by IntraNxN.
 */
package com.quanoria.codec.h264.core.cabac.mb;

/**
 * The i_8x8 macroblock.
 */
public final class Intra8x8 extends IntraNxN
{
    public Intra8x8(final int type, final byte[] rem_pred_mode, final int intra_chroma_pred_mode)
    {
        super(type, rem_pred_mode, intra_chroma_pred_mode);
    }

    public Intra8x8(final int type,
                    final byte[] rem_pred_mode,
                    final int intra_chroma_pred_mode,
                    final int coded_block_pattern,
                    final int mb_qp_delta,
                    final int luma_coded_block_flags, final int chroma_coded_block_flags)
    {
        super(type,
              rem_pred_mode,
              intra_chroma_pred_mode,
              coded_block_pattern,
              mb_qp_delta,
              luma_coded_block_flags, chroma_coded_block_flags);
    }

    /**
     * This overrides the type == 27 test in IntraNxN, so the flag is 1 for any type value.
     */
    @Override
    public byte getTransformSize8x8Flag()
    {
        return 1;
    }

    @Override
    public int getCondTermFlagTransformSize8x8Flag()
    {
        return 1;
    }
}
