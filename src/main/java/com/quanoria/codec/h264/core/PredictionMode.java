/*
 * Names prediction modes as int codes 1 to 7, covering intra, direct and list-based inter kinds;
 * no constant uses 0.
 */
package com.quanoria.codec.h264.core;

/**
 * Codes for prediction mode.
 *
 */
public final class PredictionMode {
    /**
     * Hidden constructor.
     */
    private PredictionMode() {
        // nothing
    }

    public static final int Intra_4x4 = 1;
    public static final int Intra_8x8 = 2;
    public static final int Intra_16x16 = 3;

    public static final int Direct = 4;

    public static final int Pred_L0 = 5;
    public static final int Pred_L1 = 6;
    public static final int BiPred = 7;
}
