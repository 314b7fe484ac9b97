/*
 * Intra NxN CAVLC macroblock holding the remaining prediction modes and one luma coefficient block
 * group. Its tokens drive luma prediction.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * I_NxN
 * 
 */
public class IntraNxN extends I {

    public byte[] rem_pred_mode;
    public CoeffBlocks luma;

    public IntraNxN(int address, int type, byte[] rem_pred_mode, int intra_chroma_pred_mode,
            int mb_qp_delta, CoeffBlocks luma, CoeffBlocks[][] chroma)
    {
        super(type, intra_chroma_pred_mode, mb_qp_delta, chroma);
        this.rem_pred_mode = rem_pred_mode;
        this.luma = luma;
    }

    @Override
    public final CoeffTokenVlc[] getLumaPredictionTokens() {
        // Zero tokens stand in whenever there is no luma data.
        return this.luma == null ? A0 : this.luma.tokens;
    }
}
