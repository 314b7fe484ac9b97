/*
 * Holds the syntax elements of one CABAC-coded P macroblock and answers the context queries that
 * neighbouring macroblocks make while they are decoded. Coded-block flags are packed into
 * bitmasks: luma uses one bit per block, and chroma puts Cb at bits 0–15 and Cr from bit 16. The
 * mvd_l0 array holds packed motion-vector values that are read through MotionVector accessors. The
 * partition shape in the inherited type field decides which mvd_l0 entry applies to a queried
 * block or position.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

public class P_ extends CabacMacroblock {

    public final byte  transform_size_8x8_flag;
    public final byte  coded_block_pattern;
    public final short luma_coded_block_flags; // one bit per luma block
    public final int   chroma_coded_block_flags; // one bit per block, Cr blocks start at bit 16
    public final int[] mvd_l0;

    /**
     * Builds a macroblock with no residual: mb_qp_delta is 0 and every pattern and coded-block
     * flag is cleared.
     */
    public P_(int type, int[] mvd_l0) {
        super(type, 0);

        this.transform_size_8x8_flag = 0;
        this.coded_block_pattern = 0;
        this.luma_coded_block_flags = 0;
        this.chroma_coded_block_flags = 0;
        this.mvd_l0 = mvd_l0;
    }

    public P_(int type, int transform_size_8x8_flag, int mb_qp_delta, int coded_block_pattern,
        int luma_coded_block_flags, int chroma_coded_block_flags, int[] mvd_l0)
    {
        super(type, mb_qp_delta);
        // The narrowing casts keep only the low 8 bits of the transform flag and pattern, and the
        // low 16 bits of the luma flags.
        this.transform_size_8x8_flag = (byte) transform_size_8x8_flag;
        this.coded_block_pattern = (byte) coded_block_pattern;
        this.luma_coded_block_flags = (short) luma_coded_block_flags;
        this.chroma_coded_block_flags = chroma_coded_block_flags;
        this.mvd_l0 = mvd_l0;
    }

    @Override
    public byte getTransformSize8x8Flag() {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final boolean hasLuma() {
        return this.luma_coded_block_flags != 0;
    }

    @Override
    public final boolean hasLumaBlockCoeff(int block) {
        return ((this.luma_coded_block_flags >> block) & 0x1) != 0;
    }

    @Override
    public final int getLumaCondTermFlagCodedBlockFlag(final int transBlock) {
        // A negative index yields 0 instead of shifting by a negative amount.
        return transBlock < 0 ? 0 : (this.luma_coded_block_flags >> transBlock) & 0x1;
    }

    @Override
    public final int getChromaCondTermFlagCodedBlockFlag(final int cbcr, final int transBlock) {
        // Cb or Cr is selected by offsetting 16 bits per component, so cbcr=1 with transBlock=2
        // tests bit 18.
        return transBlock < 0 ? 0 : (this.chroma_coded_block_flags >> ((cbcr << 4) + transBlock)) & 0x1;
    }

    @Override
    public final int getCondTermFlagTransformSize8x8Flag() {
        return this.transform_size_8x8_flag;
    }

    @Override
    public final int getCodedBlockPatternLuma() {
        // Luma pattern bits are the low nibble, so a pattern of 0x2F gives luma 15.
        return this.coded_block_pattern & 0xF;
    }

    @Override
    public final int getCodedBlockPatternChroma() {
        // Chroma is the high nibble, so a pattern of 0x2F gives chroma 2.
        return this.coded_block_pattern >> 4;
    }

    @Override
    public int getAbsMvdL0Comp(int mb, int comp) {
        switch (this.type) {
            case 0: {
                int mv = this.mvd_l0[0];
                return comp == 0 ? MotionVector.absx(mv) : MotionVector.absy(mv);
            }
            case 1: {
                // Entry 0 is used when bits 3–5 of mb are all zero and entry 1 otherwise, so
                // mb=0..7 selects entry 0 and mb=8 selects entry 1.
                int mv = this.mvd_l0[ ((mb >> 3) & 0x7) == 0 ? 0 : 1 ];
                return comp == 0 ? MotionVector.absx(mv) : MotionVector.absy(mv);
            }
            case 2: {
                // Bit 2 of mb picks the entry, so mb=4 selects entry 1.
                int mv = this.mvd_l0[ (mb >> 2) & 0x1 ];
                return comp == 0 ? MotionVector.absx(mv) : MotionVector.absy(mv);
            }
            default:
                // Any other type has no stored mvd and contributes 0.
                return 0;
        }
    }

    @Override
    public int getCondTermFlagRefIdxL0(int block) {
        switch (this.type) {
            case 0:
                // The flag is 1 exactly when the stored reference index is nonzero.
                return MotionVector.ref(this.mvd_l0[0]) == 0 ? 0 : 1;
            case 1:
                // Bit 1 of block picks the entry, so block 2 reads entry 1.
                return MotionVector.ref(this.mvd_l0[(block >> 1) & 0x1]) == 0 ? 0 : 1;
            case 2:
                // Bit 0 of block picks the entry, so block 1 reads entry 1.
                return MotionVector.ref(this.mvd_l0[block & 0x1]) == 0 ? 0 : 1;
            default:
                return 0;
        }
    }
}
