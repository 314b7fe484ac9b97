/*
 * Intra 16x16 CAVLC macroblock holding separate luma DC and AC coefficient blocks. Neighbours
 * predict from the AC tokens.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * I_16x16_?_?_?
 * 
 */
public final class Intra16x16 extends I {

    public final CoeffBlocks lumaDC;
    public final CoeffBlocks lumaAC;

    public Intra16x16(int type, int intra_chroma_pred_mode, int mb_qp_delta, CoeffBlocks lumaDC,
            CoeffBlocks lumaAC, CoeffBlocks[][] chroma)
    {
        super(type, intra_chroma_pred_mode, mb_qp_delta, chroma);
        this.lumaDC = lumaDC;
        this.lumaAC = lumaAC;
    }

    @Override
    public final CoeffTokenVlc[] getLumaPredictionTokens() {
        // Prediction uses the AC tokens, falling back to zero tokens when there is no AC data.
        return this.lumaAC == null ? A0 : this.lumaAC.tokens;
    }
}
