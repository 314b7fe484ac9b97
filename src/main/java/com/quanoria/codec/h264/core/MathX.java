package com.quanoria.codec.h264.core;

public final class MathX extends com.quanoria.MathX {
    /**
     * Counts shifts until value-1 reaches zero, for value >= 1. For example, 5 gives 3, 8 gives 3
     * and 1 gives 0.
     */
    public static int ceilLog2(final int value) {
        int uiTmp = value - 1;
        int uiRet = 0;

        while (uiTmp != 0) {
            uiTmp >>= 1;
            ++uiRet;
        }

        return uiRet;
    }

    /**
     * Clips value into [0; 51] interval.
     *
     * @param z given value
     * @return clipped value
     */
    public static final int clip3_0_51(final int z) {
        return (z < 0) ? 0 : (z > 51) ? 51 : z;
    }

    /**
     * Hidden constructor.
     */
    private MathX() {
        // nothing
    }
}
