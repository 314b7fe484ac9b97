/*
 * Holds the list 0 and list 1 motion-vector difference arrays of a two-partition CAVLC B
 * macroblock, 16x8 or 8x16. Residual handling comes from PB.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * B_???_16x8 and B_???_8x16
 * 
 */
public final class BNxM extends B {

    public final MotionVector[] mvd_l0;
    public final MotionVector[] mvd_l1;

    /**
     * Arrays are kept as passed, and the transform flag and mb_qp_delta stay 0.
     */
    public BNxM(int type, MotionVector[] mvd_l0, MotionVector[] mvd_l1) {
        super(type);
        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    public BNxM(int type, int transform_size_8x8_flag, int mb_qp_delta, MotionVector[] mvd_l0,
            MotionVector[] mvd_l1)
    {
        super(type, transform_size_8x8_flag, mb_qp_delta);
        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }
}
