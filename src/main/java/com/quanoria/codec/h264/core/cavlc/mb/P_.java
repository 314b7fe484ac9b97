/*
 * CAVLC P macroblock that stores motion-vector differences as packed ints instead of MotionVector
 * objects.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

public final class P_ extends PB {

    /**
     * Array is kept as passed.
     */
    public int[] mvd_l0;

    public P_(int type, int[] mvd_l0) {
        super(type);
        this.mvd_l0 = mvd_l0;
    }

    public P_(int type, int transform_size_8x8_flag, int mb_qp_delta, int[] mvd_l0) {
        super(type, transform_size_8x8_flag, mb_qp_delta);
        this.mvd_l0 = mvd_l0;
    }

    public P_(int type, int transform_size_8x8_flag, int mb_qp_delta, int sub_mb_type,
            int[] mvd_l0)
    {
        super(type, transform_size_8x8_flag, mb_qp_delta, sub_mb_type);
        this.mvd_l0 = mvd_l0;
    }
}
