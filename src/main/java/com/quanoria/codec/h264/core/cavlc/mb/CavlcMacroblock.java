/*
 * Base for CAVLC macroblocks that supplies the coeff_token arrays neighbours use for prediction.
 * By default both luma and chroma report no coefficients, and subclasses override this with their
 * own tokens or with the all-16 set.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

public class CavlcMacroblock extends Macroblock {

    /**
     * Every slot refers to the same token instance, so the resulting arrays hold one shared
     * object.
     */
    private static CoeffTokenVlc[] createCoeffTokens(int length, CoeffTokenVlc token) {
        CoeffTokenVlc[] tokens = new CoeffTokenVlc[length];
        for (int i = 0; i < tokens.length; ++i) {
            tokens[i] = token;
        }
        return tokens;
    }

    /**
     * Prediction tokens with 0 TotalCoeffs for every block.
     */
    protected static final CoeffTokenVlc[] A0  = createCoeffTokens(16, CoeffTokenVlc.ZERO);

    /**
     * Prediction tokens with 16 TotalCoeffs for every block.
     */
    protected static final CoeffTokenVlc[] A16 = createCoeffTokens(16, new CoeffTokenVlc(16, 0));

    public CavlcMacroblock(int type, int mb_qp_delta) {
        super(type, mb_qp_delta);
    }

    /**
     * The default reports zero coefficients for every luma block.
     */
    public CoeffTokenVlc[] getLumaPredictionTokens() {
        return A0;
    }

    /**
     * The cbcr argument is ignored, and both components get the zero set.
     */
    public CoeffTokenVlc[] getChromaPredictionTokens(int cbcr) {
        return A0;
    }
}
