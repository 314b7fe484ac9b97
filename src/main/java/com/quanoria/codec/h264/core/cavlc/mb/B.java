/*
 * Base for CAVLC B macroblocks; both constructors only forward to PB.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

public class B extends PB {
    public B(int type) {
        super(type);
    }

    public B(int type, int transform_size_8x8_flag, int mb_qp_delta) {
        super(type, transform_size_8x8_flag, mb_qp_delta);
    }
}
