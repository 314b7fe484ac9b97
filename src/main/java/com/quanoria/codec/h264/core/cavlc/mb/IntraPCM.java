/*
 * PCM macroblock that stores raw luma and chroma samples. For neighbour prediction it reports 16
 * coefficients in every block.
 */
package com.quanoria.codec.h264.core.cavlc.mb;

import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * I_PCM
 * 
 */
public final class IntraPCM extends CavlcMacroblock {

    public final int[] pcm_sample_luma;
    public final int[] pcm_sample_chroma;

    public IntraPCM(int address, int[] pcm_sample_luma, int[] pcm_sample_chroma) {
        // The type is fixed at 25, whatever arguments are supplied.
        super(25, 0); // PCM has no mb_qp_delta element

        this.pcm_sample_luma = pcm_sample_luma;
        this.pcm_sample_chroma = pcm_sample_chroma;
    }

    @Override
    public final CoeffTokenVlc[] getLumaPredictionTokens() {
        // Raw samples carry no coeff_token, so every block is reported with TotalCoeff 16.
        return A16;
    }

    @Override
    public final CoeffTokenVlc[] getChromaPredictionTokens(int cbcr) {
        return A16;
    }
}
