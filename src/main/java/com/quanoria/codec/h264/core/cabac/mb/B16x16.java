/*
 * Holds the CABAC neighbour state of a B macroblock coded as one 16x16 partition. It adds one
 * optional motion vector difference per reference list to the coded-block flags and pattern that B
 * keeps. Because the partition covers the whole macroblock, the mvd and ref_idx getters ignore
 * their block and mb arguments, and every block gets the same answer. A null vector makes each
 * getter that reads it return 0.
 */
package com.quanoria.codec.h264.core.cabac.mb;

import com.quanoria.codec.core.video.MotionVector;

/**
 * The b_16x16 macroblock.
 */
public final class B16x16 extends B
{
    public final MotionVector mvd_l0;
    public final MotionVector mvd_l1;

    public B16x16(final int type, final MotionVector mvd_l0, final MotionVector mvd_l1)
    {
        // Through B's one-argument constructor, the transform flag, qp delta, coded block pattern
        // and coded-block flags all start at 0.
        super(type);

        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    public B16x16(final int type,
                final int transform_size_8x8_flag,
                final int mb_qp_delta,
                final int coded_block_pattern,
                final int luma_coded_block_flags, final int chroma_coded_block_flags,
                final MotionVector mvd_l0, final MotionVector mvd_l1)
    {
        super(type,
              transform_size_8x8_flag,
              mb_qp_delta,
              coded_block_pattern,
              luma_coded_block_flags, chroma_coded_block_flags);

        this.mvd_l0 = mvd_l0;
        this.mvd_l1 = mvd_l1;
    }

    @Override
    public int getAbsMvdL0Comp(final int mb, final int comp)
    {
        // comp 0 selects x and any other value selects y; the component is cast to int before
        // Math.abs, so an x of -3 gives 3.
        return this.mvd_l0 == null ? 0 : Math.abs(comp == 0 ? (int) this.mvd_l0.x : (int) this.mvd_l0.y);
    }

    @Override
    public int getAbsMvdL1Comp(final int mb, final int comp)
    {
        return this.mvd_l1 == null ? 0 : Math.abs(comp == 0 ? (int) this.mvd_l1.x : (int) this.mvd_l1.y);
    }

    /**
     * Gets the value of condTermFlagA for ref_idx_l0.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public int getCondTermFlagRefIdxL0(final int block)
    {
        // This is 1 only when the list-0 vector is present and its ref is non-zero, so a null
        // vector and ref 0 both give 0.
        return this.mvd_l0 == null ? 0 : this.mvd_l0.ref == 0 ? 0 : 1;
    }

    /**
     * Gets the value of condTermFlagA for ref_idx_l1.
     * 
     * @return
     *             an integer in the range <code>{0, 1}</code>
     */
    @Override
    public int getCondTermFlagRefIdxL1(final int block)
    {
        return this.mvd_l1 == null ? 0 : this.mvd_l1.ref == 0 ? 0 : 1;
    }
}
