/*
 * Names NAL unit type codes as int constants; the class only holds values and cannot be
 * instantiated.
 */
package com.quanoria.codec.h264.core;

/**
 * Unit type codes.
 *
 */
public final class NalUnitType {
    /**
     * Hidden constructor.
     */
    private NalUnitType() {
        // nothing
    }

    /**
     * 0 and 14 to 18 have no constant here, so a switch over these codes needs a default branch
     * for them.
     */
    public static final int NON_IDR_SLICE = 1;
    public static final int SLICE_DATA_PARTITION_A = 2;
    public static final int SLICE_DATA_PARTITION_B = 3;
    public static final int SLICE_DATA_PARTITION_C = 4;
    public static final int IDR_SLICE = 5;
    public static final int SUPPLEMENTAL_ENHANCEMENT_INFORMATION = 6;
    public static final int SEQUENCE_PARAMETER_SET = 7;
    public static final int PICTURE_PARAMETER_SET = 8;
    public static final int ACCESS_UNIT_DELIMITER = 9;
    public static final int END_OF_SEQUENCE = 10;
    public static final int END_OF_STREAM = 11;
    public static final int FILLER = 12;
    public static final int SEQUENCE_PARAMETER_SET_X = 13;
    public static final int AUXILARY_SLICE = 19;
}
