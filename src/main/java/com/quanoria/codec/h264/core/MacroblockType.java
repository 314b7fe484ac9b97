/*
 * Names mb_type codes as int constants grouped by I, P and B slices. The same number stands for
 * different types in different slice kinds, so a code is read together with its slice kind.
 */
package com.quanoria.codec.h264.core;

/**
 * See <code>mb_type</code> in H.264 specification.
 *
 */
public final class MacroblockType {

    /**
     * Hidden constructor.
     */
    private MacroblockType() {
        // nothing
    }

    // I slices
    public static final int I_NxN = 0;
    public static final int I_PCM = 25;
    public static final int I_4x4 = 26;
    public static final int I_8x8 = 27;

    // P slices
    public static final int P_L0_16x16 = 0;
    public static final int P_L0_L0_16x8 = 1;
    public static final int P_L0_L0_8x16 = 2;
    public static final int P_8x8 = 3;
    public static final int P_8x8ref0 = 4;
    /**
     * Both skip types use -1, which lies below every other code here.
     */
    public static final int P_SKIP = -1;

    // B slices
    public static final int B_Direct_16x16 = 0;
    public static final int B_L0_16x16 = 1;
    public static final int B_L1_16x16 = 2;
    public static final int B_Bi_16x16 = 3;
    public static final int B_8x8 = 22;
    public static final int B_SKIP = -1;
}
