/*
 * Holds the per-sub-macroblock types and the list 0 and list 1 motion-vector difference arrays of
 * a CAVLC B_8x8 macroblock. Residual data and prediction tokens come from PB.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * B_???_8x8
 * 
 */
public final class B8x8 extends B {

    public final int[] sub_mb_type;
    public final MotionVector[] mvd_l0;
    public final MotionVector[] mvd_l1;

    /**
     * Takes the arrays as given, with no length check, and leaves the transform flag and
     * mb_qp_delta at 0.
     */
    public B8x8(int type, int[] sub_mb_type, MotionVector[] mvd_l0, MotionVector[] mvd_l1) {
        super(type);
        this.sub_mb_type = sub_mb_type;
        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    public B8x8(int type, int transform_size_8x8_flag, int mb_qp_delta, int[] sub_mb_type,
            MotionVector[] mvd_l0, MotionVector[] mvd_l1)
    {
        super(type, transform_size_8x8_flag, mb_qp_delta);
        this.sub_mb_type = sub_mb_type;
        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }
}
