/*
 * Base for intra CAVLC macroblocks that carries the chroma prediction mode and the chroma
 * coefficient blocks. Prediction tokens for chroma are taken from that data.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * Base class for I_??? and SI
 * 
 * 
 */
public class I extends CavlcMacroblock {

    public byte intra_chroma_pred_mode;
    public CoeffBlocks[][] chroma;

    public I(int type, int intra_chroma_pred_mode, int mb_qp_delta, CoeffBlocks[][] chroma) {
        super(type, mb_qp_delta);
        this.intra_chroma_pred_mode = (byte) intra_chroma_pred_mode;
        this.chroma = chroma;
    }

    @Override
    public final CoeffTokenVlc[] getChromaPredictionTokens(int cbcr) {
        // Falls back to zero tokens when chroma or its row 1 is absent; otherwise it returns the
        // tokens of row 1 at index cbcr.
        return this.chroma == null || this.chroma[1] == null ? A0 : this.chroma[1][cbcr].tokens;
    }
}
