/*
 * Shared base for CAVLC P and B macroblocks that holds the transform flag, sub-type, luma and
 * chroma coefficient blocks. It answers luma presence and prediction-token queries from that data.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * Base class for P and B
 * 
 */
public class PB extends CavlcMacroblock {

    /**
     * Flag and sub-type are stored as bytes, so wider values keep only their low 8 bits.
     */
    public byte transform_size_8x8_flag;
    public byte sub_mb_type;
    public CoeffBlocks luma;
    public CoeffBlocks[][] chroma;

    public PB(int type) {
        super(type, 0);
        // Both the transform flag and mb_qp_delta stay 0 on this path.
        this.transform_size_8x8_flag = 0;
    }

    public PB(int type, int transform_size_8x8_flag, int mb_qp_delta) {
        super(type, mb_qp_delta);
        this.transform_size_8x8_flag = (byte) transform_size_8x8_flag;
    }

    public PB(int type, int transform_size_8x8_flag, int mb_qp_delta, int sub_mb_type) {
        super(type, mb_qp_delta);
        this.transform_size_8x8_flag = (byte) transform_size_8x8_flag;
        this.sub_mb_type = (byte) sub_mb_type;
    }

    @Override
    public byte getTransformSize8x8Flag() {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final boolean hasLuma() {
        // Presence of the luma group counts as having luma, without checking any coefficient
        // count.
        return this.luma != null;
    }

    @Override
    public final boolean hasLumaBlockCoeff(int block) {
        // A block counts as coded only when its token's TotalCoeff is positive; with no luma group
        // the answer is false.
        return this.luma == null ? false : this.luma.tokens[block].totalCoeff > 0;
    }

    @Override
    public final CoeffTokenVlc[] getLumaPredictionTokens() {
        return this.luma == null ? A0 : this.luma.tokens;
    }

    @Override
    public final CoeffTokenVlc[] getChromaPredictionTokens(int cbcr) {
        // Same rule as I: chroma row 1 at index cbcr, or zero tokens when it is missing.
        return this.chroma == null || this.chroma[1] == null ? A0 : this.chroma[1][cbcr].tokens;
    }
}
