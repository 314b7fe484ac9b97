package com.quanoria.codec.h264.core;

public final class SliceType {

    /**
     * P (P slice)
     */

    public static final int P = 0;

    /**
     * B (B slice)
     */

    public static final int B = 1;

    /**
     * I (I slice)
     */

    public static final int I = 2;

    /**
     * SP (SP slice)
     */

    public static final int SP = 3;

    /**
     * SI (SI slice)
     */

    public static final int SI = 4;

    /**
     * These are aliases of 0 to 4. Subtracting 5 gives the base type, so B2 (6) becomes B (1).
     */
    public static final int P2  = 5;
    public static final int B2  = 6;
    public static final int I2  = 7;
    public static final int SP2 = 8;
    public static final int SI2 = 9;

    private SliceType() {
    }
}
