/*
 * Holds the CABAC neighbour state shared by the intra macroblock subclasses: the chroma prediction
 * mode and bit masks of coded-block flags for luma and chroma. Context derivation reads single
 * bits of these masks through the two coded_block_flag getters.
 */
package com.quanoria.codec.h264.core.cabac.mb;

/**
 * The i macroblock.
 */
public class I extends CabacMacroblock
{
    public final int intra_chroma_pred_mode;

    public final int luma_coded_block_flags;
    public final int chroma_coded_block_flags;

    public I(final int type,
             final int intra_chroma_pred_mode,
             final int mb_qp_delta,
             final int luma_coded_block_flags,
             final int chroma_coded_block_flags)
    {
        super(type, mb_qp_delta);

        this.intra_chroma_pred_mode   = intra_chroma_pred_mode;

        this.luma_coded_block_flags   = luma_coded_block_flags;
        this.chroma_coded_block_flags = chroma_coded_block_flags;
    }

    @Override
    public final int getCondTermFlagIntraChromaPredMode()
    {
        // Any non-zero intra_chroma_pred_mode gives 1.
        return this.intra_chroma_pred_mode == 0 ? 0 : 1;
    }

    @Override
    public final int getLumaCondTermFlagCodedBlockFlag(final int transBlock)
    {
        // Bit transBlock of the luma mask is the flag, and a negative index gives 0; a mask of
        // 0b100 with transBlock 2 gives 1.
        return transBlock < 0 ? 0 : (this.luma_coded_block_flags >> transBlock) & 1;
    }

    @Override
    public final int getChromaCondTermFlagCodedBlockFlag(final int cbcr, final int transBlock)
    {
        // The second chroma component starts at bit 16 (cbcr << 4), so cbcr 1 with transBlock 2
        // reads bit 18.
        return transBlock < 0 ? 0 : (this.chroma_coded_block_flags >> ((cbcr << 4) + transBlock)) & 1;
    }
}
