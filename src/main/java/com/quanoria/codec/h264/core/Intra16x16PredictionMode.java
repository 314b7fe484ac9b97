/*
 * Names the four 16x16 intra prediction modes as int codes 0 to 3; the class holds constants only.
 */
package com.quanoria.codec.h264.core;

public final class Intra16x16PredictionMode {
    /**
     * Hidden constructor.
     */
    private Intra16x16PredictionMode() {
        // nothing
    }

    public static final int Intra_16x16_Vertical = 0;
    public static final int Intra_16x16_Horizontal = 1;
    public static final int Intra_16x16_DC = 2;
    public static final int Intra_16x16_Plane = 3;
}
