/*
 * Describes intra macroblocks predicted in 4x4 or 8x8 blocks, adding the rem_pred_mode array and
 * an 8-bit coded block pattern to the state kept by I. The low four bits of the pattern form the
 * luma part and the higher bits form the chroma part. The short constructor sets qp delta, the
 * pattern and both coded-block flag masks to 0.
 */
package com.quanoria.codec.h264.core.cabac.mb;

/**
 * The <code>Intra_4x4</code> and <code>Intra_8x8</code> macroblock.
 */
public class IntraNxN extends I
{
    public byte[] rem_pred_mode;
    public byte   coded_block_pattern;

    public IntraNxN(final int type, final byte[] rem_pred_mode, final int intra_chroma_pred_mode)
    {
        super(type, intra_chroma_pred_mode, 0, 0, 0);

        this.rem_pred_mode      = rem_pred_mode;
        this.coded_block_pattern = 0;
    }

    public IntraNxN(final int type,
                    final byte[] rem_pred_mode,
                    final int intra_chroma_pred_mode,
                    final int coded_block_pattern,
                    final int mb_qp_delta,
                    final int luma_coded_block_flags, final int chroma_coded_block_flags)
    {
        super(type, intra_chroma_pred_mode, mb_qp_delta, luma_coded_block_flags, chroma_coded_block_flags);

        this.rem_pred_mode       = rem_pred_mode;
        // Narrowing to byte keeps the low 8 bits, so a pattern of 0x2F stores luma 15 and chroma
        // 2.
        this.coded_block_pattern = (byte) coded_block_pattern;
    }

    @Override
    public byte getTransformSize8x8Flag()
    {
        // Only type 27 reports the 8x8 transform here; Intra8x8 overrides this to always return 1.
        return this.type == 27 ? (byte) 1 : (byte) 0;
    }

    @Override
    public final int getCodedBlockPatternLuma()
    {
        return this.coded_block_pattern & 0xF;
    }

    @Override
    public final int getCodedBlockPatternChroma()
    {
        return this.coded_block_pattern >> 4;
    }
}
