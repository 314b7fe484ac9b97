/*
 * Represents a CAVLC coeff_token as its TotalCoeff and TrailingOnes counts, along with the code
 * string held by the Vlc base class. Two tokens compare equal by these counts alone.
 */
package com.quanoria.codec.h264.core.cavlc;

import com.quanoria.codec.core.Vlc;

public final class CoeffTokenVlc extends Vlc {

    /**
     * Shared token for a block with no coefficients.
     */
    public static final CoeffTokenVlc ZERO = new CoeffTokenVlc(0x0, 0x0);

    public final byte totalCoeff;
    public final byte trailingOnes;

    public CoeffTokenVlc(int totalCoeff, int trailingOnes) {
        super();
        this.totalCoeff = (byte) totalCoeff;
        this.trailingOnes = (byte) trailingOnes;
    }

    /**
     * Passes the code string on to Vlc, which keeps it.
     */
    public CoeffTokenVlc(int totalCoeff, int trailingOnes, String code) {
        super(code);
        this.totalCoeff = (byte) totalCoeff;
        this.trailingOnes = (byte) trailingOnes;
    }

    /**
     * Only the two counts are compared, so tokens with different code strings can still be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof CoeffTokenVlc)) {
            return false;
        } else {
            CoeffTokenVlc ct = (CoeffTokenVlc) o;
            if (this.totalCoeff != ct.totalCoeff) {
                return false;
            } else if (this.trailingOnes != ct.trailingOnes) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Adding the two counts agrees with equals, but a token of (1,2) collides with one of
        // (2,1).
        return this.totalCoeff + this.trailingOnes;
    }
}
