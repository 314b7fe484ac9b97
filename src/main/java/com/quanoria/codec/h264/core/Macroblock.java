package com.quanoria.codec.h264.core;

public class Macroblock {
    public static final int WIDTH = 16;
    public static final int HEIGHT = 16;

    public byte type;
    public byte mb_qp_delta;

    /**
     * Both values are narrowed to byte, so inputs outside -128..127 wrap.
     */
    public Macroblock(final int type, final int mb_qp_delta) {
        this.type = (byte)type;
        this.mb_qp_delta = (byte)mb_qp_delta;
    }

    /**
     * The base class reports no 8x8 transform, no luma and no coefficients. Subclasses may
     * override.
     */
    public byte getTransformSize8x8Flag(){
        return 0;
    }

    public boolean hasLuma() {
        return false;
    }

    /**
     * Returns whether block of given address (0-15) has coefficients.
     * 
     * @param blockIndex macroblock block address in range [0; 15]
     * @return
     */
    public boolean hasLumaBlockCoeff(final int blockIndex) {
        return false;
    }
}
