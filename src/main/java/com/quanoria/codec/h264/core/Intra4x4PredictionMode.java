/*
 * Names the nine 4x4 intra prediction modes as int codes 0 to 8; the private constructor keeps the
 * class to constants only.
 */
package com.quanoria.codec.h264.core;

public final class Intra4x4PredictionMode {
    /**
     * Hidden constructor.
     */
    private Intra4x4PredictionMode() {
        // nothing
    }

    /**
     * The codes are consecutive from 0, so they can index an array of nine entries.
     */
    public static final int Intra_4x4_Vertical = 0;
    public static final int Intra_4x4_Horizontal = 1;
    public static final int Intra_4x4_DC = 2;
    public static final int Intra_4x4_Diagonal_Down_Left = 3;
    public static final int Intra_4x4_Diagonal_Down_Right = 4;
    public static final int Intra_4x4_Vertical_Right = 5;
    public static final int Intra_4x4_Horizontal_Down = 6;
    public static final int Intra_4x4_Vertical_Left = 7;
    public static final int Intra_4x4_Horizontal_Up = 8;
}
