package com.quanoria.codec.h264.core;

/**
 * NAL reference IDC codes.
 *
 */
public final class NalRefIdc {
    /**
     * Hidden constructor.
     */
    private NalRefIdc() {
        // nothing
    }

    /**
     * nal_ref_idc codes. 0 means the unit is not used for reference.
     */
    public static final int DISPOSABLE = 0;
    public static final int LOW = 1;
    public static final int HIGH = 2;
    public static final int HIGHEST = 3;
}
