/*
 * Holds the CABAC neighbour state of a B macroblock split into four 8x8 sub-macroblocks. It stores
 * one sub_mb_type per sub-macroblock and one motion vector difference array per reference list.
 * The mvd getters index these arrays directly by mb. The ref_idx getters map an 8x8 block number
 * 0..3 through Y3 to entries 0, 4, 8 and 12. No null checks are made, so every entry that is read
 * must be present, and each array needs at least 13 entries.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The b_8x8 macroblock.
 */
public final class B8x8 extends B
{
    public final int[]          sub_mb_type;
    public final MotionVector[] mvd_l0;
    public final MotionVector[] mvd_l1;

    public B8x8(final int type, final int[] sub_mb_type, final MotionVector[] mvd_l0, final MotionVector[] mvd_l1)
    {
        super(type);

        this.sub_mb_type = sub_mb_type;

        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    public B8x8(final int type,
                final int transform_size_8x8_flag,
                final int mb_qp_delta,
                final int coded_block_pattern,
                final int luma_coded_block_flags, final int chroma_coded_block_flags,
                final int[] sub_mb_type, final MotionVector[] mvd_l0, final MotionVector[] mvd_l1)
    {
        super(type,
              transform_size_8x8_flag,
              mb_qp_delta,
              coded_block_pattern,
              luma_coded_block_flags, chroma_coded_block_flags);

        this.sub_mb_type = sub_mb_type;

        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    /**
     * Gets the value of condTermFlagN for ref_idx_l0.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public int getCondTermFlagRefIdxL0(final int block)
    {
        // For block 2 this reads mvd_l0[Y3[2]] = mvd_l0[8]; a non-zero ref there gives 1 and ref 0
        // gives 0.
        return this.mvd_l0[Y3[block]].ref == 0 ? 0 : 1;
    }

    /**
     * Gets the value of condTermFlagN for ref_idx_l1.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public int getCondTermFlagRefIdxL1(final int block)
    {
        return this.mvd_l1[Y3[block]].ref == 0 ? 0 : 1;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // mb is used as the array index unchanged, so callers pass the 4x4 block position; comp 0
        // takes x, otherwise y.
        final MotionVector mv = this.mvd_l0[mb];
        return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
    }

    @Override
    public int getAbsMvdL1Comp(final int mb, final int comp)
    {
        final MotionVector mv = this.mvd_l1[mb];
        return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
    }

    /**
     * Maps 8x8 block index b in 0..3 to array entry 4 * b; an index outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] Y3 = {0, 4, 8, 12};
}
