/*
 * Holds the CABAC neighbour state for B macroblocks with two partitions, one pair for 16xM and one
 * for Mx16. The low bit of type picks the mapping: even types use X1 and Y1, odd types use X2 and
 * Y2. Each getter maps a 4x4 block index (mvd) or an 8x8 block index (ref_idx) to partition 0 or
 * 1. It then reads that entry of the list's motion vector difference array, so each array needs
 * two non-null entries.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The b_16x8, b_8x16 macroblocks.
 */
public final class BNxM extends B
{
    public final MotionVector[] mvd_l0;
    public final MotionVector[] mvd_l1;

    public BNxM(final int type, final MotionVector[] mvd_l0, final MotionVector[] mvd_l1)
    {
        super(type);

        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    public BNxM(final int type,
                final int transform_size_8x8_flag,
                final int mb_qp_delta,
                final int coded_block_pattern,
                final int luma_coded_block_flags, final int chroma_coded_block_flags,
                final MotionVector[] mvd_l0, final MotionVector[] mvd_l1)
    {
        super(type,
              transform_size_8x8_flag,
              mb_qp_delta,
              coded_block_pattern,
              luma_coded_block_flags, chroma_coded_block_flags);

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
        // For an even type, Y1 sends 8x8 blocks 0 and 1 to partition 0 and blocks 2 and 3 to
        // partition 1, so block 2 reads mvd_l0[1]. For an odd type, Y2 alternates, so block 2
        // reads mvd_l0[0].
        if ((this.type & 1) == 0)
            return this.mvd_l0[Y1[block]].ref == 0 ? 0 : 1;

        return this.mvd_l0[Y2[block]].ref == 0 ? 0 : 1;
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
        if ((this.type & 1) == 0)
            return this.mvd_l1[Y1[block]].ref == 0 ? 0 : 1;

        return this.mvd_l1[Y2[block]].ref == 0 ? 0 : 1;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // For an even type, X1 gives partition 0 for mb 0..7 and partition 1 for mb 8..15, so mb 9
        // reads mvd_l0[1]. For an odd type, X2 gives partition 0 for mb 0..3 and 8..11, so mb 9
        // reads mvd_l0[0].
        if ((this.type & 1) == 0)
        {
            /* 16xM partitions */
            final MotionVector mv = this.mvd_l0[X1[mb]];
            return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
        }

        /* Mx16 partitions */
        final MotionVector mv = this.mvd_l0[X2[mb]];
        return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
    }

    @Override
    public int getAbsMvdL1Comp(final int mb, final int comp)
    {
        // This uses the same partition choice as getAbsMvdL0Comp, applied to the list-1 array.
        if ((this.type & 1) == 0)
        {
            /* 16xM partitions */
            final MotionVector mv = this.mvd_l1[X1[mb]];
            return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
        }

        /* Mx16 partitions */
        final MotionVector mv = this.mvd_l1[X2[mb]];
        return Math.abs(comp == 0 ? (int) mv.x : (int) mv.y);
    }

    /**
     * X1 and X2 are indexed by mb in 0..15 and Y1 and Y2 by block in 0..3; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] X1 = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
    private static final int[] X2 = {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1};
    private static final int[] Y1 = {0, 0, 1, 1};
    private static final int[] Y2 = {0, 1, 0, 1};
}
