/*
 * CAVLC P macroblock that holds one MotionVector difference per partition. Residual data comes
 * from PB.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * P_L0_16x16, P_L0_16x8, P_L0_8x16 and P_8x8
 * 
 */
public final class P extends PB {

    public MotionVector[] mvd_l0;

    public P(int type, MotionVector[] mvd_l0) {
        super(type);
        this.mvd_l0 = mvd_l0;
    }

    public P(int type, int transform_size_8x8_flag, int mb_qp_delta, MotionVector[] mvd_l0) {
        super(type, transform_size_8x8_flag, mb_qp_delta);
        this.mvd_l0 = mvd_l0;
    }

    /**
     * Also records sub_mb_type, narrowed to a byte by PB.
     */
    public P(int type, int transform_size_8x8_flag, int mb_qp_delta, int sub_mb_type,
            MotionVector[] mvd_l0)
    {
        super(type, transform_size_8x8_flag, mb_qp_delta, sub_mb_type);
        this.mvd_l0 = mvd_l0;
    }
}
