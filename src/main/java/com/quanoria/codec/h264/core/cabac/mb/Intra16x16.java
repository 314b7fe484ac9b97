/*
 * Describes an Intra_16x16 macroblock and reports itself as one to context derivation. Its coded
 * block pattern does not come from the constructor arguments; it comes from the row for its type
 * in Configuration.I_MB_16x16_PROPERTIES.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.h264.core.Configuration;

/**
 * The <code>Intra_16x16</code> macroblock.
 */
public final class Intra16x16 extends I
{
    private final byte[] coded_block_pattern;

    public Intra16x16(final int type,
                      final int intra_chroma_pred_mode,
                      final int mb_qp_delta,
                      final int luma_coded_block_flags,
                      final int chroma_coded_block_flags)
    {
        super(type,
              intra_chroma_pred_mode,
              mb_qp_delta,
              luma_coded_block_flags,
              chroma_coded_block_flags);

        // The row array is kept by reference. type must be a valid row index. Entry 2 is returned
        // as the luma pattern and entry 1 as the chroma pattern.
        this.coded_block_pattern = Configuration.I_MB_16x16_PROPERTIES[type];
    }

    @Override
    public final int getCodedBlockPatternLuma()
    {
        return this.coded_block_pattern[2];
    }

    @Override
    public final int getCodedBlockPatternChroma()
    {
        return this.coded_block_pattern[1];
    }

    @Override
    public final boolean isIntra16x16()
    {
        return true;
    }
}
