/*
 * Plays the same role as P8x8 but builds on P_, where each list-0 motion vector difference is a
 * packed int. Those ints are read through MotionVector's static helpers, not through MotionVector
 * objects.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The p_8x8 macroblock with packed motion vectors.
 */
public final class P8x8_ extends P_
{
    public final byte   sub_mb_type;

    public P8x8_(final int type, final int sub_mb_type, final int[] mvd_l0)
    {
        super(type, mvd_l0);

        this.sub_mb_type = (byte) sub_mb_type;
    }

    public P8x8_(final int type,
                 final int transform_size_8x8_flag,
                 final int mb_qp_delta,
                 final int coded_block_pattern,
                 final int luma_coded_block_flags, final int chroma_coded_block_flags,
                 final int sub_mb_type, final int[] mvd_l0)
    {
        super(type,
              transform_size_8x8_flag,
              mb_qp_delta,
              coded_block_pattern,
              luma_coded_block_flags,chroma_coded_block_flags,
              mvd_l0);

        this.sub_mb_type = (byte) sub_mb_type;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // mb picks the packed entry directly; comp 0 reads it with MotionVector.absx and any other
        // value with MotionVector.absy.
        final int mv = this.mvd_l0[mb];
        return comp ==0 ? MotionVector.absx(mv) : MotionVector.absy(mv);
    }

    @Override
    public int getCondTermFlagRefIdxL0(final int block)
    {
        // Block b reads packed entry b << 2, so block 1 reads mvd_l0[4]; a non-zero
        // MotionVector.ref result gives 1.
        return MotionVector.ref(this.mvd_l0[block << 2]) == 0 ? 0 : 1;
    }
}
