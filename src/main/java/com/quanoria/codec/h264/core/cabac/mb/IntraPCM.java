/*
 * Describes an I_PCM macroblock that holds raw luma and chroma sample arrays, with its type fixed
 * at 25 and mb_qp_delta at 0.
 */
package com.quanoria.codec.h264.core.cabac.mb;

/**
 * The i_pcm macroblock.
 */
public final class IntraPCM extends CabacMacroblock
{
    public final int[] pcm_sample_luma;

    public final int[] pcm_sample_chroma;

    public IntraPCM(final int[] pcm_sample_luma, final int[] pcm_sample_chroma)
    {
        super(25, 0);

        this.pcm_sample_luma   = pcm_sample_luma;
        this.pcm_sample_chroma = pcm_sample_chroma;
    }

    @Override
    public int getLumaCondTermFlagCodedBlockFlag(final int transBlock)
    {
        // Returns 1 for every luma block, whatever transBlock is.
        return 1;
    }

    @Override
    public int getCtxIdxIncMbQpDelta()
    {
        // Returns 0 without reading mb_qp_delta.
        return 0;
    }
}
