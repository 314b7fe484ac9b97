/*
 * Intra 8x8 CAVLC macroblock that reuses IntraNxN and reports the 8x8 transform.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;

/**
 * I_8x8
 * 
 */
public final class Intra8x8 extends IntraNxN {

    public Intra8x8(int address, int type, byte[] rem_pred_mode, int intra_chroma_pred_mode,
            int mb_qp_delta, CoeffBlocks luma, CoeffBlocks[][] chroma)
    {
        super(address, type, rem_pred_mode, intra_chroma_pred_mode, mb_qp_delta, luma, chroma);
    }

    @Override
    public byte getTransformSize8x8Flag() {
        // Returns 1 every time, whatever was passed to the constructor.
        return 0x01;
    }
}
