/*
 * Names the nine 8x8 intra prediction modes as int codes 0 to 8; the private constructor keeps the
 * class to constants only.
 */
package com.quanoria.codec.h264.core;

public final class Intra8x8PredictionMode{
    /**
     * Hidden constructor.
     */
    private Intra8x8PredictionMode() {
        // nothing
    }

    /**
     * The codes are consecutive from 0, so they can index an array of nine entries.
     */
    public static final int Intra_8x8_Vertical = 0;
    public static final int Intra_8x8_Horizontal = 1;
    public static final int Intra_8x8_DC = 2;
    public static final int Intra_8x8_Diagonal_Down_Left = 3;
    public static final int Intra_8x8_Diagonal_Down_Right = 4;
    public static final int Intra_8x8_Vertical_Right = 5;
    public static final int Intra_8x8_Horizontal_Down = 6;
    public static final int Intra_8x8_Vertical_Left = 7;
    public static final int Intra_8x8_Horizontal_Up = 8;
}
