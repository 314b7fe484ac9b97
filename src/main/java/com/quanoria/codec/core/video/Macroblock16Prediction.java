/*
 * Holds one macroblock's 16x16 prediction samples for y, cb and cr.
 */
package com.quanoria.codec.core.video;

public final class Macroblock16Prediction {

    public final int[] y  = new int[16 * 16];

    public final int[] cb = new int[16 * 16];

    public final int[] cr = new int[16 * 16];

}
