/*
 * Describes a P macroblock split into 8x8 sub-macroblocks. It reuses P's storage and coded-block
 * getters, but indexes the list-0 motion vector difference array by 4x4 block instead of by
 * partition.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The p_8x8 macroblock.
 */
public final class P8x8 extends P
{
    public final byte    sub_mb_type;

    public P8x8(final int type, final int sub_mb_type, final MotionVector[] mvd_l0)
    {
        super(type, mvd_l0);

        this.sub_mb_type = (byte) sub_mb_type;
    }

    public P8x8(final int type,
                final int transform_size_8x8_flag,
                final int mb_qp_delta,
                final int coded_block_pattern,
                final int luma_coded_block_flags, final int chroma_coded_block_flags,
                final int sub_mb_type, final MotionVector[] mvd_l0)
    {
        super(type,
              transform_size_8x8_flag,
              mb_qp_delta,
              coded_block_pattern,
              luma_coded_block_flags, chroma_coded_block_flags,
              mvd_l0);

        this.sub_mb_type = (byte) sub_mb_type;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // mb indexes the array directly, in place of P's switch on type.
        final MotionVector mv = this.mvd_l0[mb];
        return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
    }

    @Override
    public int getCondTermFlagRefIdxL0(final int block)
    {
        // 8x8 block b reads entry b << 2, so block 3 reads mvd_l0[12] and the array needs at least
        // 13 entries; a non-zero ref gives 1.
        return this.mvd_l0[block << 2].ref == 0 ? 0 : 1;
    }
}
