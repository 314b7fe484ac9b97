/*
 * Computes H.264 predictions for one macroblock. Intra luma 4x4, 8x8 and 16x16 and intra chroma
 * modes fill a caller-supplied int array from neighbouring picture samples. They first copy those
 * samples into the shared ctx.top and ctx.left scratch arrays and may filter them in place. The
 * P-macroblock paths read neighbour vectors from context.mvs0 and add a predictor to each decoded
 * difference object in place. They store the results back into mvs0 and call predictInter, which
 * picks one of sixteen quarter-sample luma routines and a bilinear chroma routine. Partitions are
 * resolved in order, because later partitions use the results of earlier ones as predictors.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.Macroblock16Prediction;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.MathX;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.util.ArrayUtils;

/**
 * Static H.264 prediction helpers: intra luma and chroma prediction, motion vector prediction,
 * quarter-sample luma and eighth-sample chroma inter prediction, and the block-map tables. Each
 * values array is a row-major block, so in a 4x4 block index 4 is row 1, column 0. The ctx.top and
 * ctx.left buffers are shared scratch space that every call overwrites.
 */
public final class H264Prediction {

    /**
     * Returns -1 when constrained intra prediction is on and the neighbour's type value is below
     * mbType; in every other case it returns the address unchanged. For example, with
     * constrained_intra_pred_flag 1, a neighbour of type 0 and mbType 5 give -1. The same
     * neighbour with the flag at 0 keeps its address.
     */
    public static int correctNeighbourMacroblockAddress(final SliceData slice, final int neighbourMbAddress, final int mbType) {
        // A negative address already marks a missing neighbour, so it is returned before it is
        // used to index slice.macroblocks.
        if (neighbourMbAddress < 0) {
            return neighbourMbAddress; // not available
        }

        // Without constrained intra prediction every existing neighbour may be used, so the
        // macroblock table is not consulted.
        if (slice.header.pps.constrained_intra_pred_flag == 0) {
            return neighbourMbAddress;
        }

        // A null entry keeps the neighbour; only a present macroblock with a smaller type value is
        // rejected.
        final Macroblock nmb = slice.macroblocks[neighbourMbAddress];
        if ((nmb != null) && (nmb.type < mbType)) {
            return -1;
        }

        return neighbourMbAddress;
    }

    /**
     * Decides, for 4x4 block i, whether only the four samples above the block may be read, in
     * which case the caller copies top[3] into slots 4 to 7. Blocks 0, 1 and 4 depend on
     * bAvailable alone. Blocks 3, 7, 11, 13 and 15 always give true. Block 5 also checks neighbour
     * 2 of the macroblock at address, and every other index gives false. The address and slice are
     * read only for block 5.
     */
    public static boolean correctTopLeftPrediction4x4(final int address, final int i, final boolean bAvailable, final SliceData slice) {
        switch (i) {
        case 0:
        case 1:
        case 4:
            return !bAvailable;
        case 3:
        case 7:
        case 11:
        case 13:
        case 15:
            return true;
        case 5:
            if (bAvailable) {
                // With bAvailable set, block 5 still reports true when
                // getNeighbourMacroblockAddress(2, address) is negative.
                return slice.getNeighbourMacroblockAddress(2, address) < 0;
            } else {
                return true;
            }
        default:
            return false;
        }
    }

    /**
     * Same decision for 8x8 block i. Block 0 follows bAvailable, block 1 also checks neighbour 2
     * of the macroblock at address, block 3 always gives true and block 2 gives false. A true
     * result makes the caller copy top[7] into slots 8 to 15.
     */
    public static boolean correctTopLeftPrediction8x8(final int address, final int i, final boolean bAvailable, final SliceData slice) {
        switch (i) {
        case 0:
            return !bAvailable;
        case 1:
            if (bAvailable) {
                return slice.getNeighbourMacroblockAddress(2, address) < 0;
            } else {
                return true;
            }
        case 3:
            return true;
        default:
            return false;
        }
    }

    /**
     * Turns a coded remaining mode into the actual mode. A negative rem_pred_mode_i selects the
     * predicted mode itself. Otherwise, values at or above the predicted mode are shifted up by
     * one, so that no non-negative input yields the predicted mode. With predIntraPredMode 2: -1
     * gives 2, 1 gives 1, 2 gives 3 and 7 gives 8.
     */
    public static byte deriveIntraPredMode(final int predIntraPredMode, final int rem_pred_mode_i) {
        if (rem_pred_mode_i < 0) {
            return (byte) predIntraPredMode;
        } else if (rem_pred_mode_i >= predIntraPredMode) {
            return (byte) (rem_pred_mode_i + 1);
        } else {
            return (byte) rem_pred_mode_i;
        }
    }

    /**
     * Derives the intra 4x4 prediction mode of block i and writes its
     * prediction into values, using the neighbouring samples in luma.
     */
    public static void predictIntra4x4(// @formatter:off
            final int[] values,
            final SliceData slice,
            final H264DecoderContext ctx,
            final byte[] luma,
            final int address,
            final byte[] rem_pred_mode,
            final int i,
            final int bx, final int by,
            final int nmbA, final int nmbB
            ) {// @formatter:on

        // The neighbour tables map block i to the index of its left and upper 4x4 neighbour. An
        // index below 16 counts as available outright; an index of 16 or more is available only
        // when nmbA (or nmbB) is non-negative.
        final int neighbourA = Configuration.LEFT_NEIGHBOUR_4x4[i];
        final int neighbourB = Configuration.TOP_NEIGHBOUR_4x4[i];

        final boolean bA = neighbourA < 16 || nmbA >= 0; // is available?
        final boolean bB = neighbourB < 16 || nmbB >= 0;

        // When both neighbours are available, the predicted mode is the smaller of their modes,
        // for example 0 and 1 give 0; otherwise it is mode 2. rem_pred_mode is read at the
        // neighbour indexes, including indexes of 16 and above, so the array must reach them.
        final int predIntraPredMode = bA && bB ? Math.min(rem_pred_mode[neighbourA], rem_pred_mode[neighbourB]) : 2;
        // The entry is overwritten with the resolved mode, so a later block that names block i as
        // a neighbour reads the final mode rather than the coded value. Blocks must therefore be
        // processed with their neighbours first.
        rem_pred_mode[i] = deriveIntraPredMode(predIntraPredMode, rem_pred_mode[i]);

        // Modes 0 to 8 select the direction; any other value leaves values untouched.
        switch (rem_pred_mode[i]) {
        case 0:
            VideoPrediction.predictIntra4x4Vertical(//
                    values,
                    VideoBlock.getTopNeighbours4(ctx.top, luma, bx, by, ctx.picWidthInSamplesL));
            break;
        case 1:
            VideoPrediction.predictIntra4x4Horizontal(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL));
            break;
        case 2:
            // DC receives the two availability flags directly, so an absent left or top side is
            // handled inside predictIntraDC.
            VideoPrediction.predictIntraDC(//
                    values,
                    luma, bx, by, ctx.picWidthInSamplesL,
                    bA, bB, 4, 3);
            break;
        case 3: {
            final int[] top = ctx.top;
            // When correctTopLeftPrediction4x4 reports true, only four samples above are fetched
            // and top[3] fills slots 4 to 7, so the filter reads repeated edge values. Otherwise
            // eight samples above and above-right are fetched.
            if (correctTopLeftPrediction4x4(address, i, bB, slice)) {
                VideoBlock.getTopNeighbours4(top, luma, bx, by, ctx.picWidthInSamplesL);
                final int t3 = top[3];
                top[7] = t3;
                top[6] = t3;
                top[5] = t3;
                top[4] = t3;
            } else {
                VideoBlock.getTopNeighbours8(top, luma, bx, by, ctx.picWidthInSamplesL);
            }
            predictIntra4x4DiagonalDownLeft(//
                    values,
                    top);
            break;
        }
        case 4:
            // Fetching from bx - 1 makes top[0] the sample above-left of the block and top[1..4]
            // the samples above it, the layout predictIntra4x4DiagonalDownRight expects.
            predictIntra4x4DiagonalDownRight(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL),
                    VideoBlock.getTopNeighbours5(ctx.top, luma, bx - 1, by, ctx.picWidthInSamplesL));
            break;
        case 5:
            predictIntra4x4VerticalRight(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL),
                    VideoBlock.getTopNeighbours5(ctx.top, luma, bx - 1, by, ctx.picWidthInSamplesL));
            break;
        case 6:
            // Here too top starts one column left, so top[0] is the corner and top[1..3] lie above
            // the block.
            predictIntra4x4HorizontalDown(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL),
                    VideoBlock.getTopNeighbours4(ctx.top, luma, bx - 1, by, ctx.picWidthInSamplesL));
            break;
        case 7:
            // Same upper-right handling as mode 3. top is the shared ctx.top array, which both
            // branches overwrite.
            final int[] top = ctx.top;
            if (correctTopLeftPrediction4x4(address, i, bB, slice)) {
                VideoBlock.getTopNeighbours4(top, luma, bx, by, ctx.picWidthInSamplesL);
                final int t3 = top[3];
                top[7] = t3;
                top[6] = t3;
                top[5] = t3;
                top[4] = t3;
            } else {
                VideoBlock.getTopNeighbours8(top, luma, bx, by, ctx.picWidthInSamplesL);
            }
            predictIntra4x4VerticalLeft(//
                    values,
                    top);
            break;
        case 8:
            // Horizontal-up needs only the four left samples.
            predictIntra4x4HorizontalUp(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL));
            break;
        }

    }

    /**
     * Fills a 4x4 block from top[0..7]. Each sample depends only on row plus column, so each
     * anti-diagonal repeats one value. Every t_a_b carries a +1, so (t_a_b + t_b_c) >> 2 equals (a
     * + 2b + c + 2) >> 2. With top 10, 20, 30, 40, values[0] is (10 + 40 + 30 + 2) >> 2 = 20.
     */
    public static void predictIntra4x4DiagonalDownLeft(final int[] values, final int[] top) {
        final int t_07 = top[7];
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        final int t_4_5 = top[4] + top[5] + 1;
        final int t_5_6 = top[5] + top[6] + 1;
        final int t_6_7 = top[6] + t_07 + 1;
        values[0] = (t_0_1 + t_1_2) >> 2;
        values[1] = (t_1_2 + t_2_3) >> 2;
        values[2] = (t_2_3 + t_3_4) >> 2;
        values[3] = (t_3_4 + t_4_5) >> 2;
        // Row 1 repeats row 0 shifted one column left. For example, values[4] (row 1, column 0)
        // equals values[1], because both lie on anti-diagonal 1.
        values[4] = values[1];
        values[5] = values[2];
        values[6] = values[3];
        values[7] = (t_4_5 + t_5_6) >> 2;
        values[8] = values[2];
        values[9] = values[3];
        values[10] = values[7];
        values[11] = (t_5_6 + t_6_7) >> 2;
        values[12] = values[3];
        values[13] = values[7];
        values[14] = values[11];
        // The last sample has no right neighbour, so top[7] is weighted three times: (top[6] + 3 *
        // top[7] + 2) >> 2.
        values[15] = (t_6_7 + (t_07 << 1) + 1) >> 2;
    }

    /**
     * Expects top[0] to be the corner above-left and top[1..4] the samples above, as fetched from
     * bx - 1. Each sample depends on column minus row. The main diagonal repeats values[0],
     * diagonals above it come from top sums, and diagonals below it come from left sums.
     */
    public static void predictIntra4x4DiagonalDownRight(final int[] values, final int[] left, final int[] top) {
        // _M_1 pairs the corner with left[0]. With t_0_1 it forms the corner filter (t_0_1 + _M_1)
        // >> 2 = (top[1] + 2 * top[0] + left[0] + 2) >> 2.
        final int _M_1 = top[0] + left[0] + 1;
        final int _0_1 = left[0] + left[1] + 1;
        final int _1_2 = left[1] + left[2] + 1;
        final int _2_3 = left[2] + left[3] + 1;
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        values[0] = (t_0_1 + _M_1) >> 2;
        values[1] = (t_0_1 + t_1_2) >> 2;
        values[2] = (t_1_2 + t_2_3) >> 2;
        values[3] = (t_2_3 + t_3_4) >> 2;
        values[4] = (_M_1 + _0_1) >> 2;
        values[5] = values[0];
        values[6] = values[1];
        values[7] = values[2];
        values[8] = (_0_1 + _1_2) >> 2;
        values[9] = values[4];
        values[10] = values[0];
        values[11] = values[1];
        values[12] = (_1_2 + _2_3) >> 2;
        values[13] = values[8];
        values[14] = values[4];
        values[15] = values[0];
    }

    /**
     * Vertical-right for a 4x4 block, with top[0] as the corner and top[1..4] above. Row 0 takes
     * two-sample means and row 1 takes three-tap values. Rows 2 and 3 repeat rows 0 and 1 shifted
     * one column right, and their first samples come from the left column.
     */
    public static void predictIntra4x4VerticalRight(final int[] values, final int[] left, final int[] top) {
        final int _M_1 = top[0] + left[0] + 1;
        final int _0_1 = left[0] + left[1] + 1;
        final int _1_2 = left[1] + left[2] + 1;
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        // t_a_b already holds a + b + 1, so one shift gives the rounded mean of two samples.
        values[0] = t_0_1 >> 1;
        values[1] = t_1_2 >> 1;
        values[2] = t_2_3 >> 1;
        values[3] = t_3_4 >> 1;
        values[4] = (_M_1 + t_0_1) >> 2;
        values[5] = (t_0_1 + t_1_2) >> 2;
        values[6] = (t_1_2 + t_2_3) >> 2;
        values[7] = (t_2_3 + t_3_4) >> 2;
        // values[8] = (corner + 2 * left[0] + left[1] + 2) >> 2, the filter centred on left[0].
        values[8] = (_0_1 + _M_1) >> 2;
        values[9] = values[0];
        values[10] = values[1];
        values[11] = values[2];
        values[12] = (_0_1 + _1_2) >> 2;
        values[13] = values[4];
        values[14] = values[5];
        values[15] = values[6];
    }

    /**
     * Horizontal-down, the transposed counterpart of vertical-right. Column 0 takes rounded means
     * of neighbouring left samples, starting with the corner and left[0], and column 1 takes the
     * three-tap filter between them. Each lower row repeats the row above shifted two columns
     * right.
     */
    public static void predictIntra4x4HorizontalDown(final int[] values, final int[] left, final int[] top) {
        final int _M_1 = top[0] + left[0] + 1;
        final int _0_1 = left[0] + left[1] + 1;
        final int _1_2 = left[1] + left[2] + 1;
        final int _2_3 = left[2] + left[3] + 1;
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        values[0] = _M_1 >> 1;
        values[1] = (_M_1 + t_0_1) >> 2;
        values[2] = (t_0_1 + t_1_2) >> 2;
        values[3] = (t_1_2 + t_2_3) >> 2;
        values[4] = _0_1 >> 1;
        values[5] = (_M_1 + _0_1) >> 2;
        values[6] = values[0];
        values[7] = values[1];
        values[8] = _1_2 >> 1;
        values[9] = (_0_1 + _1_2) >> 2;
        values[10] = values[4];
        values[11] = values[5];
        values[12] = _2_3 >> 1;
        values[13] = (_1_2 + _2_3) >> 2;
        values[14] = values[8];
        values[15] = values[9];
    }

    /**
     * Vertical-left from top[0..6]. Even rows take two-sample means and odd rows three-tap values,
     * and each row pair repeats the pair above shifted one column left. top[7] is not read.
     */
    public static void predictIntra4x4VerticalLeft(final int[] values, final int[] top) {
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        final int t_4_5 = top[4] + top[5] + 1;
        values[0] = t_0_1 >> 1;
        values[1] = t_1_2 >> 1;
        values[2] = t_2_3 >> 1;
        values[3] = t_3_4 >> 1;
        values[4] = (t_0_1 + t_1_2) >> 2;
        values[5] = (t_1_2 + t_2_3) >> 2;
        values[6] = (t_2_3 + t_3_4) >> 2;
        values[7] = (t_3_4 + t_4_5) >> 2;
        values[8] = values[1];
        values[9] = values[2];
        values[10] = values[3];
        values[11] = t_4_5 >> 1;
        values[12] = values[5];
        values[13] = values[6];
        values[14] = values[7];
        // Since t_4_5 = top[4] + top[5] + 1, this is (top[4] + 2 * top[5] + top[6] + 2) >> 2.
        values[15] = (t_4_5 + top[5] + top[6] + 1) >> 2;
    }

    /**
     * Horizontal-up from left[0..3]. Values run along row 0 and continue downward, each of rows 1
     * and 2 repeating the row above shifted two columns left. Every position past the last sample
     * pair holds left[3].
     */
    public static void predictIntra4x4HorizontalUp(final int[] values, final int[] left) {
        final int _3 = left[3];
        final int _0_1 = left[0] + left[1] + 1;
        final int _1_2 = left[1] + left[2] + 1;
        final int _2_3 = left[2] + _3 + 1;
        values[0] = _0_1 >> 1;
        values[1] = (_0_1 + _1_2) >> 2;
        values[2] = _1_2 >> 1;
        values[3] = (_1_2 + _2_3) >> 2;
        values[4] = values[2];
        values[5] = values[3];
        values[6] = _2_3 >> 1;
        // Equals (left[2] + 3 * left[3] + 2) >> 2, since there is no sample below left[3].
        values[7] = (_2_3 + (_3 << 1) + 1) >> 2;
        values[8] = values[6];
        values[9] = values[7];
        // values[10], values[11] and the whole last row take left[3] unchanged.
        values[10] = _3;
        values[11] = _3;
        values[12] = _3;
        values[13] = _3;
        values[14] = _3;
        values[15] = _3;
    }

    /**
     * Picks the bnbs entry that gates neighbour C for 8x8 block i. Block 0 looks at bnbs[3], block
     * 1 at bnbs[1] and block 2 at bnbs[0]. Block 3 and any other index count as available without
     * a lookup. A non-negative entry means available.
     */
    public static boolean neighbourCIsAvailable(final int i, final int[] bnbs) {
        switch (i) {
        case 0:
            return bnbs[3] >= 0;
        case 1:
            return bnbs[1] >= 0;
        case 2:
            return bnbs[0] >= 0;
        default:
            return true;
        }
    }

    /**
     * Gates neighbour D for 8x8 block i. Block 0 checks bnbs[1], block 1 checks bnbs[2] and block
     * 2 is available outright; any other index gives false. The result decides in filterTopSamples
     * whether top[8..15] are filtered or replaced by copies of top[7].
     */
    public static boolean neighbourDIsAvailable(final int i, final int[] bnbs) {
        switch (i) {
        case 0:
            return bnbs[1] >= 0;
        case 1:
            return bnbs[2] >= 0;
        case 2:
            return true;
        default:
            return false;
        }
    }

    /**
     * Derives the intra 8x8 prediction mode of block i and writes its
     * prediction into values, using the filtered neighbouring samples in luma.
     */
    public static void predictIntra8x8(// @formatter:off
            final int[] values,
            final SliceData slice,
            final H264DecoderContext ctx,
            final byte[] luma,
            final int address,
            final byte[] rem_pred_mode,
            final int i,
            final int bx, final int by,
            final int[] bnbs
            ) {// @formatter:on

        // The 2x2 tables give the left and upper 8x8 neighbour of block i. Indexes below 4 count
        // as available; from 4 upward, availability comes from bnbs[0] for the left and bnbs[1]
        // for the top.
        final int neighbourA = Configuration.LEFT_NEIGHBOUR_2x2[i];
        final int neighbourB = Configuration.TOP_NEIGHBOUR_2x2[i];

        final boolean bA = neighbourA < 4 || bnbs[0] >= 0; // LEFT A
        final boolean bB = neighbourB < 4 || bnbs[1] >= 0; // TOP B

        final boolean bC = neighbourCIsAvailable(i, bnbs);

        final boolean bD = neighbourDIsAvailable(i, bnbs);

        // As in the 4x4 path, the predicted mode is the smaller neighbour mode when both
        // neighbours exist and mode 2 otherwise. rem_pred_mode[i] is then replaced by the resolved
        // mode, and indexes from 4 up must exist in the array.
        final int predIntraPredMode = bA && bB ? Math.min(rem_pred_mode[neighbourA], rem_pred_mode[neighbourB]) : 2;
        rem_pred_mode[i] = deriveIntraPredMode(predIntraPredMode, rem_pred_mode[i]);

        switch (rem_pred_mode[i]) {
        case 0:
            // Sixteen samples are fetched so that filterTopSamples can use the above-right half
            // when bD is set. The filter writes its result back into ctx.top, which then feeds the
            // vertical predictor.
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);
            final int[] firstFly0 = ctx.top;
            // When bC is set, the sample above-left of the block is read from the picture as the
            // filter's corner; otherwise top[0] is passed as the corner.
            VideoPrediction.predictIntra8x8Vertical(//
                    values,
                    filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF
                                    : firstFly0[0], firstFly0, bD));
            break;
        case 1:
            // Horizontal mode filters the eight left samples in place with the same corner choice
            // as the vertical mode.
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            final int[] firstFly = ctx.left;
            VideoPrediction.predictIntra8x8Horizontal(//
                    values,
                    filterLeftSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF
                                    : firstFly[0], firstFly));
            break;
        case 2:
            // DC starts at 128, the value kept when neither side is available. With both sides,
            // the filtered top and left sums are averaged over 16 samples. With one side, that
            // side's eight samples are averaged.
            int v = 128;
            if (bB) {
                VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);
                if (bA) {
                    VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
                    final int[] firstFly2 = ctx.left;
                    final int[] cPredSamples_a = filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : ctx.top[0],
                            ctx.top, bD);
                    final int temp_values_top = cPredSamples_a[0] //
                            + cPredSamples_a[1] //
                            + cPredSamples_a[2] //
                            + cPredSamples_a[3] //
                            + cPredSamples_a[4] //
                            + cPredSamples_a[5] //
                            + cPredSamples_a[6] //
                            + cPredSamples_a[7];
                    final int[] cPredSamples_l = filterLeftSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF
                                    : firstFly2[0], firstFly2);
                    final int _bA_value = cPredSamples_l[0] //
                            + cPredSamples_l[1] //
                            + cPredSamples_l[2] //
                            + cPredSamples_l[3] //
                            + cPredSamples_l[4] //
                            + cPredSamples_l[5] //
                            + cPredSamples_l[6] //
                            + cPredSamples_l[7];
                    // Rounded mean of 16 filtered samples: with every sample at 100 this is (800 +
                    // 800 + 8) >> 4 = 100.
                    v = (_bA_value + temp_values_top + 8) >> 4;
                } else {
                    final int[] firstFly3 = ctx.top;
                    final int[] cPredSamples_a = filterTopSamples(bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1]
                            & 0xFF : firstFly3[0], ctx.top, bD);
                    final int temp_values_top = cPredSamples_a[0] //
                            + cPredSamples_a[1] //
                            + cPredSamples_a[2] //
                            + cPredSamples_a[3] //
                            + cPredSamples_a[4] //
                            + cPredSamples_a[5] //
                            + cPredSamples_a[6] //
                            + cPredSamples_a[7];
                    // Only the top row is used here, so its sum is rounded and divided by 8, e.g.
                    // (8 * 90 + 4) >> 3 = 90.
                    v = (temp_values_top + 4) >> 3;
                }
            } else if (bA) {
                VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
                final int[] firstFly4 = ctx.left;
                final int[] cPredSamples_a = filterLeftSamples(//
                        bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : firstFly4[0],
                        ctx.left);
                final int temp_values_left = cPredSamples_a[0] //
                        + cPredSamples_a[1] //
                        + cPredSamples_a[2] //
                        + cPredSamples_a[3] //
                        + cPredSamples_a[4] //
                        + cPredSamples_a[5] //
                        + cPredSamples_a[6] //
                        + cPredSamples_a[7];
                v = (temp_values_left + 4) >> 3;
            }
            // Every entry of values gets the same level, so the array length sets how many are
            // written.
            for (int j = 0; j < values.length; j++) {
                values[j] = v;
            }
            break;
        case 3:
            // Y_DIAG_DOWN_LEFT_PRED
            final int[] top3 = ctx.top;
            // When correctTopLeftPrediction8x8 reports true, only eight samples above are fetched
            // and top[7] fills slots 8 to 15. This keeps the 16-sample filter and the diagonal
            // predictor within fetched data.
            if (correctTopLeftPrediction8x8(address, i, bB, slice)) {
                VideoBlock.getTopNeighbours8(top3, luma, bx, by, ctx.picWidthInSamplesL);
                final int v_top3 = top3[7];
                top3[15] = v_top3;
                top3[14] = v_top3;
                top3[13] = v_top3;
                top3[12] = v_top3;
                top3[11] = v_top3;
                top3[10] = v_top3;
                top3[9] = v_top3;
                top3[8] = v_top3;
            } else {
                VideoBlock.getTopNeighbours16(top3, luma, bx, by, ctx.picWidthInSamplesL);
            }
            // top9 and top3 both name ctx.top; the corner follows the same bC rule as the other
            // modes.
            final int[] top9 = ctx.top;
            predictIntra8x8DiagonalDownLeft(//
                    values,
                    filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : top9[0], top3,
                            bD));
            return;

        case 4:
            // Modes 4 to 6 need both edges and the corner, so left, top and the above-left picture
            // sample are all read.
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);

            // value0 is the three-tap filtered corner, (top[0] + 2 * corner + left[0] + 2) >> 2;
            // top[0] 100, left[0] 80 and corner 90 give 90. It must be taken before the filter
            // calls below, which overwrite top[0] and left[0] in place.
            final int topleft = luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF;
            final int value0 = (ctx.top[0] + ctx.left[0] + (topleft << 1) + 2) >> 2;
            // Both filters receive the unfiltered corner, while the predictor receives value0 as
            // its topLeft.
            predictIntra8x8DiagonalDownRight(//
                    values,
                    filterLeftSamples(topleft, ctx.left),
                    filterTopSamples(topleft, ctx.top, bD),
                    value0);
            break;
        case 5:
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);

            final int topleft6 = luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF;
            // Same corner filtering as mode 4, taken before ctx.top and ctx.left are overwritten.
            final int value6 = (ctx.top[0] + ctx.left[0] + (topleft6 << 1) + 2) >> 2;
            predictIntra8x8VerticalRight(//
                    values,
                    filterLeftSamples(topleft6, ctx.left),
                    filterTopSamples(topleft6, ctx.top, bD),
                    value6);
            break;
        case 6:
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);

            final int topleft7 = luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF;
            // Same corner filtering again, before the in-place filters run.
            final int value7 = (ctx.top[0] + ctx.left[0] + (topleft7 << 1) + 2) >> 2;
            predictIntra8x8HorizontalDown(//
                    values,
                    filterLeftSamples(topleft7, ctx.left),
                    filterTopSamples(topleft7, ctx.top, bD),
                    value7);
            break;
        case 7:
            // Y_VERT_LEFT_PRED
            final int[] top12 = ctx.top;
            // Vertical-left also reads top[8..12], so the same upper-right copying as mode 3
            // applies.
            if (correctTopLeftPrediction8x8(address, i, bB, slice)) {
                VideoBlock.getTopNeighbours8(top12, luma, bx, by, ctx.picWidthInSamplesL);
                final int v_top = top12[7];
                top12[15] = v_top;
                top12[14] = v_top;
                top12[13] = v_top;
                top12[12] = v_top;
                top12[11] = v_top;
                top12[10] = v_top;
                top12[9] = v_top;
                top12[8] = v_top;
            } else {
                VideoBlock.getTopNeighbours16(top12, luma, bx, by, ctx.picWidthInSamplesL);
            }
            final int[] top11 = ctx.top;
            predictIntra8x8VerticalLeft(//
                    values,
                    filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : top11[0], top12,
                            bD));
            break;
        case 8:
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            final int[] left4 = ctx.left;
            // Horizontal-up reads only the left column; the corner affects only the filtered
            // left[0].
            predictIntra8x8HorizontalUp(//
                    values,
                    filterLeftSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : left4[0],
                            left4));
            return;

        default:
            break;
        }

    }

    /*
     * Filters the left samples in place and returns the same array.
     */
    public static int[] filterLeftSamples(final int topLeft, final int[] left) {
        // Applies the three-tap [1 2 1] filter to left[0..7] in place. All pair sums come from the
        // original values before any write, and left[0] and left[7] are saved, so no filtered
        // sample feeds a later output. left[0] uses topLeft as its upper neighbour: with left all
        // 50 and topLeft 90, left[0] becomes (90 + 100 + 50 + 2) >> 2 = 60.
        final int v_left0 = left[0];
        final int v_left7 = left[7];
        final int temp_values_left0 = v_left0 + left[1] + 1;
        final int temp_values_left1 = left[1] + left[2] + 1;
        final int temp_values_left2 = left[2] + left[3] + 1;
        final int temp_values_left3 = left[3] + left[4] + 1;
        final int temp_values_left4 = left[4] + left[5] + 1;
        final int temp_values_left5 = left[5] + left[6] + 1;
        final int temp_values_left6 = left[6] + v_left7 + 1;
        left[0] = (topLeft + v_left0 + temp_values_left0 + 1) >> 2;
        left[1] = (temp_values_left0 + temp_values_left1) >> 2;
        left[2] = (temp_values_left1 + temp_values_left2) >> 2;
        left[3] = (temp_values_left2 + temp_values_left3) >> 2;
        left[4] = (temp_values_left3 + temp_values_left4) >> 2;
        left[5] = (temp_values_left4 + temp_values_left5) >> 2;
        left[6] = (temp_values_left5 + temp_values_left6) >> 2;
        // (left[6] + 3 * left[7] + 2) >> 2 for the last sample, which has no neighbour below.
        left[7] = (temp_values_left6 + (v_left7 << 1) + 1) >> 2;
        return left;
    }


    // @formatter:on

    // Smooths the top neighbour samples in place with a [1 2 1] filter; without neighbour D, samples 8..15 repeat top[7].
    public static int[] filterTopSamples(final int topLeft, final int[] top, final boolean neightbourDIsAvailable) {
        // Every pair sum is formed from the incoming samples before the first write, so the
        // in-place update never reads a filtered value. top[0] takes topLeft as its left
        // neighbour.
        if (neightbourDIsAvailable) {

            final int t0 = top[0];
            final int t_0_1 = t0 + top[1] + 1;
            final int t_1_2 = top[1] + top[2] + 1;
            final int t_2_3 = top[2] + top[3] + 1;
            final int t_3_4 = top[3] + top[4] + 1;
            final int t_4_5 = top[4] + top[5] + 1;
            final int t_5_6 = top[5] + top[6] + 1;
            final int t_6_7 = top[6] + top[7] + 1;
            final int t_7_8 = top[7] + top[8] + 1;
            final int t_8_9 = top[8] + top[9] + 1;
            final int t_9_10 = top[9] + top[10] + 1;
            final int t_10_11 = top[10] + top[11] + 1;
            final int t_11_12 = top[11] + top[12] + 1;
            final int t_12_13 = top[12] + top[13] + 1;
            final int t_13_14 = top[13] + top[14] + 1;
            final int t_14_15 = top[14] + top[15] + 1;

            top[0] = (topLeft + t0 + t_0_1 + 1) >> 2;
            top[1] = (t_0_1 + t_1_2) >> 2;
            top[2] = (t_1_2 + t_2_3) >> 2;
            top[3] = (t_2_3 + t_3_4) >> 2;
            top[4] = (t_3_4 + t_4_5) >> 2;
            top[5] = (t_4_5 + t_5_6) >> 2;
            top[6] = (t_5_6 + t_6_7) >> 2;
            top[7] = (t_6_7 + t_7_8) >> 2;
            top[8] = (t_7_8 + t_8_9) >> 2;
            top[9] = (t_8_9 + t_9_10) >> 2;
            top[10] = (t_9_10 + t_10_11) >> 2;
            top[11] = (t_10_11 + t_11_12) >> 2;
            top[12] = (t_11_12 + t_12_13) >> 2;
            top[13] = (t_12_13 + t_13_14) >> 2;
            top[14] = (t_13_14 + t_14_15) >> 2;
            // top[15] on the right-hand side is still the original sample, so the result is
            // (top[14] + 3 * top[15] + 2) >> 2.
            top[15] = (t_14_15 + (top[15] << 1) + 1) >> 2;

        } else {

            final int t0 = top[0];
            final int t7 = top[7];
            final int t_0_1 = t0 + top[1] + 1;
            final int t_1_2 = top[1] + top[2] + 1;
            final int t_2_3 = top[2] + top[3] + 1;
            final int t_3_4 = top[3] + top[4] + 1;
            final int t_4_5 = top[4] + top[5] + 1;
            final int t_5_6 = top[5] + top[6] + 1;
            final int t_6_7 = top[6] + t7 + 1;

            top[0] = (topLeft + t0 + t_0_1 + 1) >> 2;
            top[1] = (t_0_1 + t_1_2) >> 2;
            top[2] = (t_1_2 + t_2_3) >> 2;
            top[3] = (t_2_3 + t_3_4) >> 2;
            top[4] = (t_3_4 + t_4_5) >> 2;
            top[5] = (t_4_5 + t_5_6) >> 2;
            top[6] = (t_5_6 + t_6_7) >> 2;
            top[7] = (t_6_7 + (t7 << 1) + 1) >> 2;

            // t7 was saved before top[7] was filtered, so slots 8 to 15 receive the unfiltered
            // sample.
            top[8] = t7;
            top[9] = t7;
            top[10] = t7;
            top[11] = t7;
            top[12] = t7;
            top[13] = t7;
            top[14] = t7;
            top[15] = t7;
        }

        return top;
    }

    /**
     * 8x8 diagonal-down-left from the sixteen filtered top samples. prediction[r * 8 + c] depends
     * only on r + c, so each d is written to every position of one anti-diagonal, from index 0 (r
     * + c = 0) to index 63 (r + c = 14). For r + c = 2, d lands at 2, 9 and 16.
     */
    public static void predictIntra8x8DiagonalDownLeft(final int[] prediction, final int[] top) {

        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        final int t_4_5 = top[4] + top[5] + 1;
        final int t_5_6 = top[5] + top[6] + 1;
        final int t_6_7 = top[6] + top[7] + 1;
        final int t_7_8 = top[7] + top[8] + 1;
        final int t_8_9 = top[8] + top[9] + 1;
        final int t_9_10 = top[9] + top[10] + 1;
        final int t_10_11 = top[10] + top[11] + 1;
        final int t_11_12 = top[11] + top[12] + 1;
        final int t_12_13 = top[12] + top[13] + 1;
        final int t_13_14 = top[13] + top[14] + 1;
        final int t_14_15 = top[14] + top[15] + 1;

        prediction[0] = (t_0_1 + t_1_2) >> 2;

        // Anti-diagonal 1 covers positions 1 (row 0, column 1) and 8 (row 1, column 0).
        prediction[8] = prediction[1] = (t_1_2 + t_2_3) >> 2;

        int d = (t_2_3 + t_3_4) >> 2;
        prediction[2] = d;
        prediction[9] = d;
        prediction[16] = d;

        d = (t_3_4 + t_4_5) >> 2;
        prediction[3] = d;
        prediction[10] = d;
        prediction[17] = d;
        prediction[24] = d;

        d = (t_4_5 + t_5_6) >> 2;
        prediction[4] = d;
        prediction[11] = d;
        prediction[18] = d;
        prediction[25] = d;
        prediction[32] = d;

        d = (t_5_6 + t_6_7) >> 2;
        prediction[5] = d;
        prediction[12] = d;
        prediction[19] = d;
        prediction[26] = d;
        prediction[33] = d;
        prediction[40] = d;

        d = (t_6_7 + t_7_8) >> 2;
        prediction[6] = d;
        prediction[13] = d;
        prediction[20] = d;
        prediction[27] = d;
        prediction[34] = d;
        prediction[41] = d;
        prediction[48] = d;

        d = (t_7_8 + t_8_9) >> 2;
        prediction[7] = d;
        prediction[14] = d;
        prediction[21] = d;
        prediction[28] = d;
        prediction[35] = d;
        prediction[42] = d;
        prediction[49] = d;
        prediction[56] = d;

        d = (t_8_9 + t_9_10) >> 2;
        prediction[15] = d;
        prediction[22] = d;
        prediction[29] = d;
        prediction[36] = d;
        prediction[43] = d;
        prediction[50] = d;
        prediction[57] = d;

        d = (t_9_10 + t_10_11) >> 2;
        prediction[23] = d;
        prediction[30] = d;
        prediction[37] = d;
        prediction[44] = d;
        prediction[51] = d;
        prediction[58] = d;

        d = (t_10_11 + t_11_12) >> 2;
        prediction[31] = d;
        prediction[38] = d;
        prediction[45] = d;
        prediction[52] = d;
        prediction[59] = d;

        d = (t_11_12 + t_12_13) >> 2;
        prediction[39] = d;
        prediction[46] = d;
        prediction[53] = d;
        prediction[60] = d;

        d = (t_12_13 + t_13_14) >> 2;
        prediction[47] = d;
        prediction[54] = d;
        prediction[61] = d;

        prediction[62] = prediction[55] = (t_13_14 + t_14_15) >> 2;

        // The last position uses top[15] with weight three: (top[14] + 3 * top[15] + 2) >> 2.
        prediction[63] = (t_14_15 + (top[15] << 1) + 1) >> 2;

    }

    // @formatter:off

    public static void predictIntra8x8DiagonalDownRight(final int[] prediction/*[64]*/, final int[] left, final int[] top, final int topLeft) {
        // 8x8 diagonal-down-right from filtered left, filtered top (top[0] above column 0) and the
        // filtered corner topLeft. Each sample depends on column minus row. The main diagonal gets
        // the corner filter, diagonals above it come from top sums and those below from left sums.
        // The top and left parts are written per position, so a change to one diagonal must reach
        // every index on it.
        final int l_0_1, l_1_2, l_2_3, l_3_4, l_4_5, l_5_6, l_6_7;

        l_0_1 = left[0] + left[1] + 1;
        l_1_2 = left[1] + left[2] + 1;
        l_2_3 = left[2] + left[3] + 1;
        l_3_4 = left[3] + left[4] + 1;
        l_4_5 = left[4] + left[5] + 1;
        l_5_6 = left[5] + left[6] + 1;
        l_6_7 = left[6] + left[7] + 1;

        final int t_0_1, t_1_2, t_2_3, t_3_4, t_4_5, t_5_6, t_6_7;

        t_0_1 = top[0] + top[1] + 1;
        t_1_2 = top[1] + top[2] + 1;
        t_2_3 = top[2] + top[3] + 1;
        t_3_4 = top[3] + top[4] + 1;
        t_4_5 = top[4] + top[5] + 1;
        t_5_6 = top[5] + top[6] + 1;
        t_6_7 = top[6] + top[7] + 1;

        int t;

        // Main diagonal (0, 9, ..., 63): (top[0] + 2 * topLeft + left[0] + 2) >> 2.
        t = (top[0] + (topLeft << 1) + left[0] + 2) >> 2;
        prediction[ 0] = t;
        prediction[ 9] = t;
        prediction[18] = t;
        prediction[27] = t;
        prediction[36] = t;
        prediction[45] = t;
        prediction[54] = t;
        prediction[63] = t;

        // First superdiagonal: the filter centred on top[0], with topLeft and top[1] as outer
        // taps.
        t = (topLeft + (top[0] << 1) + top[1] + 2) >> 2;
        prediction[ 1] = t;
        prediction[10] = t;
        prediction[19] = t;
        prediction[28] = t;
        prediction[37] = t;
        prediction[46] = t;
        prediction[55] = t;

        // For c - r >= 2, prediction[r * 8 + c] is the filter centred on top[c - r - 1]. For
        // example, positions 2, 11, 20, 29, 38 and 47 all use top[0..2].
        prediction[ 2] = (t_0_1 + t_1_2) >> 2;

        prediction[ 3] = (t_1_2 + t_2_3) >> 2;

        prediction[ 4] = (t_2_3 + t_3_4) >> 2;

        prediction[ 5] = (t_3_4 + t_4_5) >> 2;

        prediction[ 6] = (t_4_5 + t_5_6) >> 2;

        prediction[ 7] = (t_5_6 + t_6_7) >> 2;

        // First subdiagonal: the filter centred on left[0], with topLeft and left[1] as outer
        // taps.
        t = (topLeft + (left[0] << 1) + left[1] + 2) >> 2;
        prediction[ 8] = t;
        prediction[17] = t;
        prediction[26] = t;
        prediction[35] = t;
        prediction[44] = t;
        prediction[53] = t;
        prediction[62] = t;

        prediction[11] = (t_0_1 + t_1_2) >> 2;

        prediction[12] = (t_1_2 + t_2_3) >> 2;

        prediction[13] = (t_2_3 + t_3_4) >> 2;

        prediction[14] = (t_3_4 + t_4_5) >> 2;

        prediction[15] = (t_4_5 + t_5_6) >> 2;

        // For r - c >= 2, the filter centred on left[r - c - 1] is used. For example, positions
        // 16, 25, 34, 43, 52 and 61 all use left[0..2].
        prediction[16] = (l_0_1 + l_1_2) >> 2;

        prediction[20] = (t_0_1 + t_1_2) >> 2;

        prediction[21] = (t_1_2 + t_2_3) >> 2;

        prediction[22] = (t_2_3 + t_3_4) >> 2;

        prediction[23] = (t_3_4 + t_4_5) >> 2;

        prediction[24] = (l_1_2 + l_2_3) >> 2;

        prediction[25] = (l_0_1 + l_1_2) >> 2;

        prediction[29] = (t_0_1 + t_1_2) >> 2;

        prediction[30] = (t_1_2 + t_2_3) >> 2;

        prediction[31] = (t_2_3 + t_3_4) >> 2;

        prediction[32] = (l_2_3 + l_3_4) >> 2;

        prediction[33] = (l_1_2 + l_2_3) >> 2;

        prediction[34] = (l_0_1 + l_1_2) >> 2;

        prediction[38] = (t_0_1 + t_1_2) >> 2;

        prediction[39] = (t_1_2 + t_2_3) >> 2;

        prediction[40] = (l_3_4 + l_4_5) >> 2;

        prediction[41] = (l_2_3 + l_3_4) >> 2;

        prediction[42] = (l_1_2 + l_2_3) >> 2;

        prediction[43] = (l_0_1 + l_1_2) >> 2;

        prediction[47] = (t_0_1 + t_1_2) >> 2;

        prediction[48] = (l_4_5 + l_5_6) >> 2;

        prediction[49] = (l_3_4 + l_4_5) >> 2;

        prediction[50] = (l_2_3 + l_3_4) >> 2;

        prediction[51] = (l_1_2 + l_2_3) >> 2;

        prediction[52] = (l_0_1 + l_1_2) >> 2;

        prediction[56] = (l_5_6 + l_6_7) >> 2;

        prediction[57] = (l_4_5 + l_5_6) >> 2;

        prediction[58] = (l_3_4 + l_4_5) >> 2;

        prediction[59] = (l_2_3 + l_3_4) >> 2;

        prediction[60] = (l_1_2 + l_2_3) >> 2;

        prediction[61] = (l_0_1 + l_1_2) >> 2;
    }

    /**
     * 8x8 vertical-right with zVR = 2 * column - row. Even zVR takes two-sample means along the
     * top (topLeft with top[0] at 0), and odd zVR takes three-tap top filters. zVR = -1 takes the
     * corner filter, and zVR below -1 takes three-tap filters down the left column. Row r + 2
     * repeats row r shifted one column right; left[7] is not read.
     */
    public static void predictIntra8x8VerticalRight(final int[] prediction/*[64]*/, final int[] left, final int[] top, final int topLeft) {
        final int l_0_1, l_1_2, l_2_3, l_3_4, l_4_5, l_5_6;

        l_0_1 = left[0] + left[1] + 1;
        l_1_2 = left[1] + left[2] + 1;
        l_2_3 = left[2] + left[3] + 1;
        l_3_4 = left[3] + left[4] + 1;
        l_4_5 = left[4] + left[5] + 1;
        l_5_6 = left[5] + left[6] + 1;

        final int t_0_1, t_1_2, t_2_3, t_3_4, t_4_5, t_5_6, t_6_7;

        t_0_1 = top[0] + top[1] + 1;
        t_1_2 = top[1] + top[2] + 1;
        t_2_3 = top[2] + top[3] + 1;
        t_3_4 = top[3] + top[4] + 1;
        t_4_5 = top[4] + top[5] + 1;
        t_5_6 = top[5] + top[6] + 1;
        t_6_7 = top[6] + top[7] + 1;

        int t;

        // zVR = 0 positions (0, 17, 34, 51): mean of topLeft and top[0].
        t = (topLeft + top[0] + 1) >> 1;
        prediction[ 0] = t;
        prediction[17] = t;
        prediction[34] = t;
        prediction[51] = t;

        prediction[ 1] = (        t_0_1    ) >> 1;

        prediction[ 2] = (        t_1_2    ) >> 1;

        prediction[ 3] = (        t_2_3    ) >> 1;

        prediction[ 4] = (        t_3_4    ) >> 1;

        prediction[ 5] = (        t_4_5    ) >> 1;

        prediction[ 6] = (        t_5_6    ) >> 1;

        prediction[ 7] = (        t_6_7    ) >> 1;

        // zVR = -1 positions (8, 25, 42, 59): the corner-centred three-tap filter.
        t = (left[0] + (topLeft << 1) + top[0] + 2) >> 2;
        prediction[ 8] = t;
        prediction[25] = t;
        prediction[42] = t;
        prediction[59] = t;

        t = (topLeft + (top[0] << 1) + top[1] + 2) >> 2;
        prediction[ 9] = t;
        prediction[26] = t;
        prediction[43] = t;
        prediction[60] = t;

        prediction[10] = (t_0_1    + t_1_2   ) >> 2;

        prediction[11] = (t_1_2    + t_2_3   ) >> 2;

        prediction[12] = (t_2_3    + t_3_4   ) >> 2;

        prediction[13] = (t_3_4    + t_4_5   ) >> 2;

        prediction[14] = (t_4_5    + t_5_6   ) >> 2;

        prediction[15] = (t_5_6    + t_6_7   ) >> 2;

        // zVR = -2 positions (16, 33, 50): the filter centred on left[0].
        t = (topLeft + (left[0] << 1) + left[1] + 2) >> 2;
        prediction[16] = t;
        prediction[33] = t;
        prediction[50] = t;

        prediction[18] = (     t_0_1        ) >> 1;

        prediction[19] = (     t_1_2        ) >> 1;

        prediction[20] = (     t_2_3        ) >> 1;

        prediction[21] = (     t_3_4        ) >> 1;

        prediction[22] = (     t_4_5        ) >> 1;

        prediction[23] = (     t_5_6        ) >> 1;

        // From here on, zVR = -k for k >= 3 uses the filter centred on left[k - 2]. For example,
        // position 24 (row 3, column 0) is centred on left[1], and position 32 is centred on
        // left[2].
        prediction[24] = (  l_0_1  + l_1_2         ) >> 2;

        prediction[27] = (    t_0_1    + t_1_2  ) >> 2;

        prediction[28] = (    t_1_2    + t_2_3  ) >> 2;

        prediction[29] = (    t_2_3    + t_3_4  ) >> 2;

        prediction[30] = (    t_3_4    + t_4_5  ) >> 2;

        prediction[31] = (    t_4_5    + t_5_6  ) >> 2;

        prediction[32] = (       l_1_2  +  l_2_3 ) >> 2;

        prediction[35] = (     t_0_1        ) >> 1;

        prediction[36] = (     t_1_2        ) >> 1;

        prediction[37] = (     t_2_3        ) >> 1;

        prediction[38] = (     t_3_4        ) >> 1;

        prediction[39] = (     t_4_5        ) >> 1;

        prediction[40] = (  l_2_3  + l_3_4         ) >> 2;

        prediction[41] = (  l_0_1  + l_1_2         ) >> 2;

        prediction[44] = (     t_0_1    + t_1_2  ) >> 2;

        prediction[45] = (     t_1_2    + t_2_3  ) >> 2;

        prediction[46] = (     t_2_3    + t_3_4  ) >> 2;

        prediction[47] = (     t_3_4    + t_4_5  ) >> 2;

        prediction[48] = (       l_3_4  + l_4_5 ) >> 2;

        prediction[49] = (       l_1_2  + l_2_3 ) >> 2;

        prediction[52] = (     t_0_1        ) >> 1;

        prediction[53] = (     t_1_2        ) >> 1;

        prediction[54] = (     t_2_3        ) >> 1;

        prediction[55] = (     t_3_4        ) >> 1;

        prediction[56] = (  l_4_5  + l_5_6         ) >> 2;

        prediction[57] = (  l_2_3  + l_3_4         ) >> 2;

        prediction[58] = (  l_0_1  + l_1_2         ) >> 2;

        prediction[61] = (     t_0_1    + t_1_2  ) >> 2;

        prediction[62] = (     t_1_2    + t_2_3  ) >> 2;

        prediction[63] = (     t_2_3    + t_3_4  ) >> 2;

    }

    /**
     * 8x8 horizontal-down, the transpose of vertical-right, with zHD = 2 * row - column. Even zHD
     * takes means of left samples (topLeft with left[0] at 0), and odd zHD takes three-tap left
     * filters. zHD = -1 takes the corner filter, and zHD below -1 takes three-tap filters along
     * the top. Each row repeats the row above shifted two columns right; top[7] is not read.
     */
    public static void predictIntra8x8HorizontalDown(final int[] prediction/*[64]*/, final int[] left, final int[] top, final int topLeft) {
        final int l_0_1, l_1_2, l_2_3, l_3_4, l_4_5, l_5_6, l_6_7;

        l_0_1 = left[0] + left[1] + 1;
        l_1_2 = left[1] + left[2] + 1;
        l_2_3 = left[2] + left[3] + 1;
        l_3_4 = left[3] + left[4] + 1;
        l_4_5 = left[4] + left[5] + 1;
        l_5_6 = left[5] + left[6] + 1;
        l_6_7 = left[6] + left[7] + 1;

        final int t_0_1, t_1_2, t_2_3, t_3_4, t_4_5, t_5_6;

        t_0_1 = top[0] + top[1] + 1;
        t_1_2 = top[1] + top[2] + 1;
        t_2_3 = top[2] + top[3] + 1;
        t_3_4 = top[3] + top[4] + 1;
        t_4_5 = top[4] + top[5] + 1;
        t_5_6 = top[5] + top[6] + 1;

        int t;

        // zHD = 0 positions (0, 10, 20, 30): mean of topLeft and left[0].
        t = (topLeft + left[0] + 1) >> 1;
        prediction[ 0] = t;
        prediction[10] = t;
        prediction[20] = t;
        prediction[30] = t;

        t = (left[0] + (topLeft << 1) + top[0] + 2) >> 2;
        prediction[ 1] = t;
        prediction[11] = t;
        prediction[21] = t;
        prediction[31] = t;

        t = ( top[1] + (top[0] << 1) +  topLeft + 2) >> 2;
        prediction[ 2] = t;
        prediction[12] = t;
        prediction[22] = t;

        prediction[ 3] = (     t_0_1          + t_1_2                 ) >> 2;

        prediction[ 4] = (           t_1_2    + t_2_3               ) >> 2;

        prediction[ 5] = (                 t_2_3    + t_3_4             ) >> 2;

        prediction[ 6] = (                       t_3_4    + t_4_5           ) >> 2;

        prediction[ 7] = (                             t_4_5    + t_5_6         ) >> 2;

        // Position 8 (row 1, column 0, zHD = 2) starts the left-column means: the mean of left[0]
        // and left[1].
        prediction[ 8] = (  l_0_1  )                                               >> 1;

        t = (topLeft + (left[0] << 1) + left[1] + 2) >> 2;
        prediction[ 9] = t;
        prediction[19] = t;
        prediction[29] = t;
        prediction[39] = t;

        prediction[13] = (     t_0_1          + t_1_2                 ) >> 2;

        prediction[14] = (           t_1_2    + t_2_3               ) >> 2;

        prediction[15] = (                 t_2_3    + t_3_4             ) >> 2;

        prediction[16] = (  l_1_2  )               >> 1;

        prediction[17] = (  l_0_1  + l_1_2  )    >> 2;

        prediction[18] = (  l_0_1  )                     >> 1;

        prediction[23] = (     t_0_1          + t_1_2         ) >> 2;

        prediction[24] = (  l_2_3  )                     >> 1;

        prediction[25] = (  l_1_2  + l_2_3    ) >> 2;

        prediction[26] = (  l_1_2  )               >> 1;

        prediction[27] = (  l_0_1  + l_1_2  )    >> 2;

        prediction[28] = (  l_0_1  )                     >> 1;

        prediction[32] = (  l_3_4  )                    >> 1;

        prediction[33] = (  l_2_3  + l_3_4  )    >> 2;

        prediction[34] = (  l_2_3  )                     >> 1;

        prediction[35] = (  l_1_2  + l_2_3     ) >> 2;

        prediction[36] = (  l_1_2  )                    >> 1;

        prediction[37] = (  l_0_1  + l_1_2           ) >> 2;

        prediction[38] = (  l_0_1  )                     >> 1;

        prediction[40] = (  l_4_5  )                    >> 1;

        prediction[41] = (  l_3_4  + l_4_5  )    >> 2;

        prediction[42] = (  l_3_4  )                     >> 1;

        prediction[43] = (  l_2_3  + l_3_4     ) >> 2;

        prediction[44] = (  l_2_3  )                    >> 1;

        prediction[45] = (  l_1_2    + l_2_3       ) >> 2;

        prediction[46] = (  l_1_2  )                    >> 1;

        prediction[47] = (  l_0_1  + l_1_2           ) >> 2;

        prediction[48] = (  l_5_6  )                    >> 1;

        prediction[49] = (  l_4_5  + l_5_6  )    >> 2;

        prediction[50] = (  l_4_5  )                    >> 1;

        prediction[51] = (  l_3_4  + l_4_5     ) >> 2;

        prediction[52] = (  l_3_4  )                    >> 1;

        prediction[53] = (  l_2_3  + l_3_4     ) >> 2;

        prediction[54] = (  l_2_3  )                    >> 1;

        prediction[55] = (  l_1_2    + l_2_3       ) >> 2;

        prediction[56] = (  l_6_7  )                    >> 1;

        prediction[57] = (  l_5_6  + l_6_7  )    >> 2;

        prediction[58] = (  l_5_6  )                    >> 1;

        prediction[59] = (  l_4_5  + l_5_6     ) >> 2;

        prediction[60] = (  l_4_5  )                    >> 1;

        prediction[61] = (  l_3_4  + l_4_5     ) >> 2;

        prediction[62] = (  l_3_4  )                    >> 1;

        prediction[63] = (  l_2_3    + l_3_4       ) >> 2;

    }


    /**
     * Intra 8x8 Vertical_Left prediction mode.
     */
    public static void predictIntra8x8VerticalLeft(int[] prediction, int[] top) {
        // 8x8 vertical-left from filtered top[0..12]. Row 2k, column c is the mean of top[k + c]
        // and top[k + c + 1]. Row 2k + 1 is the three-tap filter centred on top[k + c + 1].
        // top[13..15] are not read, and row r + 2 is row r shifted one column left.
        final int
            t_0_1 = top[ 0] + top[ 1] + 1,
            t_1_2 = top[ 1] + top[ 2] + 1,
            t_2_3 = top[ 2] + top[ 3] + 1,
            t_3_4 = top[ 3] + top[ 4] + 1,
            t_4_5 = top[ 4] + top[ 5] + 1,
            t_5_6 = top[ 5] + top[ 6] + 1,
            t_6_7 = top[ 6] + top[ 7] + 1,
            t_7_8 = top[ 7] + top[ 8] + 1,
            t_8_9 = top[ 8] + top[ 9] + 1,
            t_9_10 = top[ 9] + top[10] + 1,
            t_10_11 = top[10] + top[11] + 1,
            t_11_12 = top[11] + top[12] + 1;

        prediction[ 0] =  t_0_1 >> 1; prediction[ 1] =  t_1_2 >> 1; prediction[ 2] =  t_2_3 >> 1; prediction[ 3] =  t_3_4 >> 1; prediction[ 4] =  t_4_5 >> 1; prediction[ 5] =  t_5_6 >> 1; prediction[ 6] =  t_6_7 >> 1; prediction[ 7] =  t_7_8 >> 1;
        prediction[16] =  t_1_2 >> 1; prediction[17] =  t_2_3 >> 1; prediction[18] =  t_3_4 >> 1; prediction[19] =  t_4_5 >> 1; prediction[20] =  t_5_6 >> 1; prediction[21] =  t_6_7 >> 1; prediction[22] =  t_7_8 >> 1; prediction[23] =  t_8_9 >> 1;
        prediction[32] =  t_2_3 >> 1; prediction[33] =  t_3_4 >> 1; prediction[34] =  t_4_5 >> 1; prediction[35] =  t_5_6 >> 1; prediction[36] =  t_6_7 >> 1; prediction[37] =  t_7_8 >> 1; prediction[38] =  t_8_9 >> 1; prediction[39] =  t_9_10 >> 1;
        prediction[48] =  t_3_4 >> 1; prediction[49] =  t_4_5 >> 1; prediction[50] =  t_5_6 >> 1; prediction[51] =  t_6_7 >> 1; prediction[52] =  t_7_8 >> 1; prediction[53] =  t_8_9 >> 1; prediction[54] =  t_9_10 >> 1; prediction[55] =  t_10_11 >> 1;

        prediction[ 8] =   (t_0_1 +  t_1_2) >> 2;
        // Chained assignments give one value to every odd-row position sharing k + c, e.g. 9 (row
        // 1, column 1) and 24 (row 3, column 0).
        prediction[ 9] = prediction[24] =  (t_1_2 +  t_2_3) >> 2;
        prediction[10] = prediction[25] = prediction[40] =  (t_2_3 +  t_3_4) >> 2;
        prediction[11] = prediction[26] = prediction[41] = prediction[56] =  (t_3_4 +  t_4_5) >> 2;
        prediction[12] = prediction[27] = prediction[42] = prediction[57] =  (t_4_5 +  t_5_6) >> 2;
        prediction[13] = prediction[28] = prediction[43] = prediction[58] =  (t_5_6 +  t_6_7) >> 2;
        prediction[14] = prediction[29] = prediction[44] = prediction[59] =  (t_6_7 +  t_7_8) >> 2;
        prediction[15] = prediction[30] = prediction[45] = prediction[60] =  (t_7_8 +  t_8_9) >> 2;
        prediction[31] = prediction[46] = prediction[61] =  (t_8_9 +  t_9_10) >> 2;
        prediction[62] = prediction[47] =  (t_9_10 +  t_10_11) >> 2;
        prediction[63] =  (t_10_11 +  t_11_12) >> 2;
    } // predictIntra8x8VerticalLeft

    /**
     * Intra 8x8 Horizontal_Up prediction mode.
     */
    public static void predictIntra8x8HorizontalUp(int[] prediction, int[] left) {
        // 8x8 horizontal-up from filtered left[0..7], with zHU = column + 2 * row. Even zHU up to
        // 12 takes the mean of left[zHU / 2] and the next sample, and odd zHU up to 11 takes the
        // three-tap filter centred on left[(zHU + 1) / 2]. zHU = 13 is (left[6] + 3 * left[7] + 2)
        // >> 2, and every larger zHU copies left[7].
        final int l7 = left[7];
        final int
            l_0_1 = left[0] + left[1] + 1,
            l_1_2 = left[1] + left[2] + 1,
            l_2_3 = left[2] + left[3] + 1,
            l_3_4 = left[3] + left[4] + 1,
            l_4_5 = left[4] + left[5] + 1,
            l_5_6 = left[5] + left[6] + 1,
            l_6_7 = left[6] + l7 + 1;

        prediction[ 0] =  l_0_1 >> 1; prediction[ 1] = (l_0_1 + l_1_2) >> 2; prediction[ 2] = prediction[ 8] =  l_1_2 >> 1; prediction[ 3] = prediction[ 9] = (l_1_2 + l_2_3) >> 2; prediction[ 4] = prediction[10] = prediction[16] =  l_2_3 >> 1; prediction[ 5] = prediction[11] = prediction[17] = (l_2_3 + l_3_4) >> 2;  prediction[ 6] = prediction[12] = prediction[18] = prediction[24] = l_3_4 >> 1; prediction[ 7] = prediction[13] = prediction[19] = prediction[25] = (l_3_4 + l_4_5) >> 2;
        prediction[14] = prediction[20] = prediction[26] = prediction[32] = l_4_5 >> 1; prediction[15] = prediction[21] = prediction[27] = prediction[33] = (l_4_5 + l_5_6) >> 2;  prediction[22] = prediction[28] = prediction[34] = prediction[40] = l_5_6 >> 1; prediction[23] = prediction[29] = prediction[35] = prediction[41] = (l_5_6 + l_6_7) >> 2;
        // From zHU = 14 onward, starting at positions 38 and 39, the block holds left[7]
        // unchanged.
        prediction[30] = prediction[36] = prediction[42] = prediction[48] = l_6_7 >> 1; prediction[31] = prediction[37] = prediction[43] = prediction[49] = (l_6_7 + (l7 << 1) + 1) >> 2; prediction[38] = prediction[39] = prediction[44] = prediction[45] = l7;
        prediction[46] = prediction[47] = prediction[50] = prediction[51] = l7; prediction[52] = prediction[53] = prediction[54] = prediction[55] = l7; prediction[56] = prediction[57] = prediction[58] = prediction[59] = l7; prediction[60] = prediction[61] = prediction[62] = prediction[63] = l7;
    } // predictIntra8x8HorizontalUp

    /**
     * Intra_16x16 prediction for luma samples.
     */
    public static void predictIntra16x16(int[] prediction, H264DecoderContext context, byte[] luma, int pred_mode, int x, int y, int neighbourMbA, int neighbourMbB) {
        // Mode 0 is vertical, 1 horizontal, 2 DC and 3 plane; any other mode leaves prediction
        // untouched. Neighbour availability is passed on only for DC.
        switch (pred_mode) {
            case 0:
                VideoPrediction.predictIntra16x16Vertical(prediction, VideoBlock.getTopNeighbours16(context.top, luma, x, y, context.picWidthInSamplesL));
                break;

            case 1:
                VideoPrediction.predictIntra16x16Horizontal(prediction, VideoBlock.getLeftNeighbours(context.left, luma, x, y, context.picWidthInSamplesL, 16));
                break;

            case 2:
                // DC receives whether macroblocks A and B exist.
                VideoPrediction.predictIntraDC(prediction, luma, x, y, context.picWidthInSamplesL, neighbourMbA >= 0, neighbourMbB >= 0, 16/*BlkWidth*/, 5);
                break;

            case 3:
            {
                // Plane reads 16 left samples and 17 top samples starting one column left, so
                // top[0] is the corner and top[1..16] lie above the macroblock.
                int[] left = VideoBlock.getLeftNeighbours(context.left, luma, x, y, context.picWidthInSamplesL, 16);
                int offX = x - 1;
                int[] top = VideoBlock.getTopNeighbours(context.top, luma, offX, y, context.picWidthInSamplesL, 17);
                predictIntra16x16Plane(prediction, left, top);
                break;
            }
        } // switch
    } // predictIntra16x16

    /**
     * Plane prediction over 16x16. H weights top[8 + k] - top[8 - k] by k for k = 1..8, and V
     * weights left[7 + k] - left[7 - k] the same way, its last term using the corner top[0]. Each
     * sample is clip((a + b * (x - 7) + c * (y - 7) + 16) >> 5). Flat neighbours of 100 give H = V
     * = 0, a = 3200 and samples (3200 + 16) >> 5 = 100.
     */
    public static void predictIntra16x16Plane(int[] prediction, int[] left, int[] top) {
        int H = -top[ 7] + top[ 9];
        int V = -left[ 6] + left[ 8];
        int i;

        H += 2 * (-top[ 6] + top[10]);
        H += 3 * (-top[ 5] + top[11]);
        H += 4 * (-top[ 4] + top[12]);
        H += 5 * (-top[ 3] + top[13]);
        H += 6 * (-top[ 2] + top[14]);
        H += 7 * (-top[ 1] + top[15]);
        H += 8 * (-top[ 0] + top[16]);

        V += 2 * (-left[ 5] + left[ 9]);
        V += 3 * (-left[ 4] + left[10]);
        V += 4 * (-left[ 3] + left[11]);
        V += 5 * (-left[ 2] + left[12]);
        V += 6 * (-left[ 1] + left[13]);
        V += 7 * (-left[ 0] + left[14]);
        V += 8 * (-top[  0] + left[15]);

        // a is 16 times the sum of the bottom-left and top-right neighbour samples.
        int a = (left[15] + top[16]) << 4;
        int b = (5*H + 32) >> 6;
        int c = (5*V + 32) >> 6;

        int offsetPrediction = 0;
        // pred is the unshifted value at x = y = 0; each column adds b and each row adds c.
        int pred  = a -7*(b+c) + 16;

        // With no horizontal gradient every row is constant, so one clipped value per row is
        // written 16 times.
        if (b == 0) {
            for (int y = 0; y < 16; y++) {
                int v = MathX.clip3_0_255(pred >> 5);
                for (i = 0; i < 16; i++, offsetPrediction++) {
                    prediction[offsetPrediction] = v;
                } // for i
                pred += c;
            } // for y
        } // if b
        else {
            for (int y = 0; y < 16; y++) {
                int pa = pred;
                for (i = 0; i < 16; i++, offsetPrediction++) {
                    int v = MathX.clip3_0_255(pa >> 5);
                    prediction[offsetPrediction] = v;
                    pa += b;
                } // for i
                pred += c;
            } // for y
        } // else b
    } // predictIntra16x16Plane

    /**
     * Intra prediction for chroma samples.
     */
    public static void predictIntraChroma(int[] prediction, H264DecoderContext context, byte[] chroma, int intra_chroma_pred_mode, int cx, int cy/* top-left sample of the 8x8 block*/, int neighbourMbA, int neighbourMbB) {
        // Chroma modes are 0 DC, 1 horizontal, 2 vertical and 3 plane. cx and cy address the
        // chroma plane, whose row stride is picWidthInSamplesC.
        switch (intra_chroma_pred_mode) {
            case 0:
                // A null array tells predictIntraChroma8x8DC that a side is missing, so each side
                // is fetched only when its neighbour address is non-negative.
                int[] l = null;
                int[] t = null;
                if (neighbourMbA >= 0) {
                    VideoBlock.getLeftNeighbours8(l = context.left, chroma, cx, cy, context.picWidthInSamplesC);
                }

                if (neighbourMbB >= 0) {
                    VideoBlock.getTopNeighbours8(t = context.top, chroma, cx, cy, context.picWidthInSamplesC);
                }

                // With bit depth 8, a block with no neighbours becomes 1 << 7 = 128.
                predictIntraChroma8x8DC(prediction, l, t, 8/*BitDepth*/);
                break;

            case 1:
                VideoPrediction.predictIntra8x8Horizontal(prediction, VideoBlock.getLeftNeighbours8(context.left, chroma, cx, cy, context.picWidthInSamplesC));
                break;

            case 2:
                VideoPrediction.predictIntra8x8Vertical(prediction, VideoBlock.getTopNeighbours8(context.top, chroma, cx, cy, context.picWidthInSamplesC));
                break;

            case 3:
            {
                int[] left = VideoBlock.getLeftNeighbours8(context.left, chroma, cx, cy, context.picWidthInSamplesC);
                int offX = cx - 1;
                // Nine top samples from cx - 1 put the corner at top[0], with top[1..8] above the
                // block.
                int[] top = VideoBlock.getTopNeighbours(context.top, chroma, offX, cy, context.picWidthInSamplesC, 9);
                predictIntraChroma8x8Plane(prediction, left, top);
                break;
            }
        } // switch
    } // predictIntraChroma

    /**
     * Intra chroma DC prediction.
     */
    // @left, @top: length is 8
    // @prediction: length is 8x8=64
    public static void predictIntraChroma8x8DC(int[] prediction, int[] left, int[] top, int bitDepth) {
        // Splits the 8x8 block into four 4x4 quadrants with their own levels: v0 top-left, v1
        // top-right, v2 bottom-left and v3 bottom-right. When both edges exist, the top-left and
        // bottom-right quadrants mix them, the top-right uses only the top edge and the
        // bottom-left only the left edge. With one edge, quadrants copy along it.
        int v0, v1, v2, v3;
        if (top == null) {
            if (left == null) {
                v0 = v1 = v2 = v3 = 1 << (bitDepth - 1); // use the mid-level predictor when no neighbours are available.
            } // if left
            else {
                v0 = (left[0] + left[1] + left[2] + left[3] + 2) >> 2;
                v1 = v0;
                v2 = (left[4] + left[5] + left[6] + left[7] + 2) >> 2;
                v3 = v2;
            } // else left
        } // if top
        else if (left == null) {
            v0 = (top[0] + top[1] + top[2] + top[3] + 2) >> 2;
            v1 = (top[4] + top[5] + top[6] + top[7] + 2) >> 2;
            v2 = v0;
            v3 = v1;
        } // else left
        else { // use the mean when both are available.
            final int l03, l47, t03, t47;
            // Each sum carries +2, so together they give the +4 rounding for eight samples. Left
            // rows 0..3 at 60 and top columns 0..3 at 100 give (242 + 402) >> 3 = 80.
            v0 = ((l03 = left[0] + left[1] + left[2] + left[3] + 2) + (t03 = top[0] + top[1] + top[2] + top[3] + 2)) >> 3;
            v1 = (t47 = top[4] + top[5] + top[6] + top[7] + 2) >> 2;
            v2 = (l47 = left[4] + left[5] + left[6] + left[7] + 2) >> 2;
            // l47 and t47 each carry +2, so v3 is the rounded mean of the lower four left samples
            // and the right four top samples.
            v3 = (l47 + t47) >> 3;
        } // else left
        final int
            v0_ = v0,
            v1_ = v1,
            v2_ = v2,
            v3_ = v3;
        // Rows are 8 wide: 0..3, 8..11, 16..19 and 24..27 form the top-left quadrant, and 4..7
        // onward the top-right. 32..35 onward form the bottom-left, and 36..39 onward the
        // bottom-right.
        prediction[ 0] = v0_; prediction[ 1] = v0_; prediction[ 2] = v0_; prediction[ 3] = v0_; prediction[ 8] = v0_; prediction[ 9] = v0_; prediction[10] = v0_; prediction[11] = v0_;
        prediction[16] = v0_; prediction[17] = v0_; prediction[18] = v0_; prediction[19] = v0_; prediction[24] = v0_; prediction[25] = v0_; prediction[26] = v0_; prediction[27] = v0_;
        prediction[ 4] = v1_; prediction[ 5] = v1_; prediction[ 6] = v1_; prediction[ 7] = v1_; prediction[12] = v1_; prediction[13] = v1_; prediction[14] = v1_; prediction[15] = v1_;
        prediction[20] = v1_; prediction[21] = v1_; prediction[22] = v1_; prediction[23] = v1_; prediction[28] = v1_; prediction[29] = v1_; prediction[30] = v1_; prediction[31] = v1_;
        prediction[32] = v2_; prediction[33] = v2_; prediction[34] = v2_; prediction[35] = v2_; prediction[40] = v2_; prediction[41] = v2_; prediction[42] = v2_; prediction[43] = v2_;
        prediction[48] = v2_; prediction[49] = v2_; prediction[50] = v2_; prediction[51] = v2_; prediction[56] = v2_; prediction[57] = v2_; prediction[58] = v2_; prediction[59] = v2_;
        prediction[36] = v3_; prediction[37] = v3_; prediction[38] = v3_; prediction[39] = v3_; prediction[44] = v3_; prediction[45] = v3_; prediction[46] = v3_; prediction[47] = v3_;
        prediction[52] = v3_; prediction[53] = v3_; prediction[54] = v3_; prediction[55] = v3_; prediction[60] = v3_; prediction[61] = v3_; prediction[62] = v3_; prediction[63] = v3_;
    } // predictIntraChroma8x8DC

    /**
     * Intra chroma plane prediction.
     */
    public static void predictIntraChroma8x8Plane(int[] prediction, int[] left, int[] top) {
        // Chroma plane over 8x8 with top[0] as the corner. H weights top[4 + k] - top[4 - k] by k
        // for k = 1..4, and V weights left[3 + k] - left[3 - k] the same way, its last term using
        // top[0]. Each sample is clip((a + b * (x - 3) + c * (y - 3) + 16) >> 5).
        int H = -top[3] + top[5];
        int V = -left[2] + left[4];

        H += 2 * (-top[2] + top[6]);
        H += 3 * (-top[1] + top[7]);
        H += 4 * (-top[0] + top[8]);

        V += 2 * (-left[1] + left[5]);
        V += 3 * (-left[0] + left[6]);
        V += 4 * (-top[0] + left[7]);

        int a = (left[7] + top[8]) << 4;
        int b = (34*H + 32) >> 6;
        int c = (34*V + 32) >> 6;

        int pred  = a -3*(b+c) + 16;
        int pred_ = pred;
        int v;

        // Starts at -1 because each store pre-increments the offset.
        int offsetPrediction = -1;
        int x;
        if (b == 0) {
            for (int y = 0; y < 8; y++) {
                v = MathX.clip3_0_255(pred_ >> 5);
                for (x = 0; x < 8; x++) {
                    prediction[++offsetPrediction] = v;
                } // for x
                pred_ += c;
            } // for y
        } // b == 0
        else {
            for (int y = 0; y < 8; y++) {
                int pa = pred_;
                for (x = 0; x < 8; x++) {
                    v = MathX.clip3_0_255(pa >> 5);
                    prediction[++offsetPrediction] = v;
                    pa += b;
                } // for x
                pred_ += c;
            } // for y
        } // b != 0
    } // predictIntraChroma8x8Plane

    /**
     * P_Skip motion vector prediction and inter prediction.
     */
    public static boolean predictP_Skip(final int x, final int y, final int[] nma, H264DecoderContext context) {
        // Returns false, leaving mvs0 and the prediction untouched, unless A and B both exist and
        // neither holds a zero vector with reference 0. Otherwise it derives the skip vector from
        // a zero difference, stores it for the whole macroblock and predicts 16x16.
        if (!(nma[0] >= 0 && nma[1] >= 0)) return false; // both A and B neighbours are required

        /*
        Neighbouring (nma)
        D B C
        A x -
        */
        boolean hasA = nma[0] >= 0;
        boolean hasB = nma[1] >= 0;
        boolean hasC = nma[2] >= 0;

        MotionVector[] mvs = context.mvs0;
        int mvw = context.mvw;
        // With x and y multiples of 4 and mvw the grid row stride, (y * mvw + x) >> 2 is the grid
        // index of the block at (x, y), and minus 1 is its left neighbour. mvw 80, x 32 and y 16
        // give (1280 + 32) >> 2 = 328, so aoff is 327.
        int aoff = (y * mvw + x >> 2) - 1;
        MotionVector a = hasA ? mvs[aoff] : null;

        // A left neighbour with reference 0 and a zero vector ends the derivation with false; B is
        // tested the same way below.
        if (a != null && a.ref == 0 && a.x == 0 && a.y == 0) return false;

        // boff = aoff - mvw + 1 is the block directly above (x, y): 327 - 79 = 248, one grid row
        // above 328. boff + 4 is then above-right of the 16-wide macroblock and boff - 1
        // above-left.
        int boff = aoff - (mvw - 1);
        MotionVector b = hasB ? mvs[boff] : null;

        if (b != null && b.ref == 0 && b.x == 0 && b.y == 0) return false;

        // With only A available, A's vector object is used as is. Otherwise a fresh zero
        // difference is combined with A, B and C, where C falls back to the above-left vector when
        // C is missing and nma[3] is non-negative.
        MotionVector mv00 = (hasA && !hasB && !hasC)
            ? a
            : calculateMotionVector(
                new MotionVector(0, 0),
                a,
                b,
                hasC
                    ? mvs[boff + 4]
                    : nma[3] >= 0
                        ? mvs[boff - 1]
                        : null
                );
        // All 16 grid entries receive the one vector, so later macroblocks can read it as a
        // neighbour.
        context.copyMotionVector4x4(mvs, x, y, mv00);

        predictInter(mv00, 16, 16, x, y, 0, 0, context);
        return true;
    } // predictP_Skip

    /**
     * Dispatches P macroblock types 0 to 4 to the partition handlers. Types 3 and 4 share the 8x8
     * path, and any other type does nothing.
     */
    public static void predictP_(int type, MotionVector[] mvd_l0, int sub_mb_type, int x, int y, boolean hasA, boolean hasB, boolean hasC, boolean hasD, H264DecoderContext context) {
        switch (type) {
            case 0: // P_L0_16x16
                predictP_L0_16x16(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
                break;

            case 1: // P_L0_L0_16x8
                predictP_L0_16x8(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
                break;

            case 2: // P_L0_L0_8x16
                predictP_L0_8x16(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
                break;

            case 3: // P_8x8
            case 4: // P_8x8ref0
                predictP_8x8(mvd_l0, sub_mb_type, x, y, hasA, hasB, hasC, hasD, context);
                break;

            default:
                break;
        } // switch
    } // predictP_

    /**
     * Single 16x16 partition: mvd_l0[0] is turned into the motion vector in place. With only A
     * present, A is added directly; otherwise the A/B/C rule of calculateMotionVector applies.
     */
    public static void predictP_L0_16x16(MotionVector[] mvd_l0, int x, int y, boolean hasA, boolean hasB, boolean hasC, boolean hasD, H264DecoderContext context) {
        MotionVector[] mvs = context.mvs0;
        int mvw = context.mvw;
        int aoff = (y * mvw + x >> 2) - 1;
        int boff = aoff - (mvw - 1);

        MotionVector a = hasA ? mvs[aoff] : null;
        MotionVector mv00 = null;
        if (hasA && !hasB && !hasC) {
            mv00 = calculateMotionVector3SimilarPredictors(mvd_l0[0], a);
        } // if !hasB && !hasC
        else {
            MotionVector b = hasB ? mvs[boff] : null;
            // C falls back to the above-left block when C is missing but D exists.
            MotionVector c = hasC ? mvs[boff + 4] : hasD ? mvs[boff - 1] : null;
            mv00 = calculateMotionVector(mvd_l0[0], a, b, c);
        } // else

        // The test compares identity, so only the shared MotionVector.ZERO object skips the store;
        // an equal but distinct zero vector is stored.
        if (mv00 != MotionVector.ZERO) context.copyMotionVector4x4(mvs, x, y, mv00);
        predictInter(mv00, 16, 16, x, y, 0, 0, context);
    } // predictP_L0_16x16


    /**
     * Two 16x8 partitions. The upper one takes B directly when B has the same reference. The lower
     * one takes the left block of its own row, two grid rows down, under the same condition.
     * Otherwise each falls back to median prediction. mvd_l0[0] and mvd_l0[1] are modified in
     * place and become the stored vectors.
     */
    public static void predictP_L0_16x8(final MotionVector[] mvd_l0, final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        final MotionVector[] mvs = context.mvs0;
        final int width          = context.mvw;

        int aoff = (y * width + x >> 2) - 1;
        int boff = aoff - (width - 1);

        MotionVector a = hasA ? mvs[aoff] : null;
        MotionVector b = hasB ? mvs[boff] : null;

        {
            MotionVector mv00 = mvd_l0[0];
            MotionVector mv01 = mvd_l0[1];

            // B is tested first for the upper partition; the hasB test also guards a null b.
            if (hasB && b != null && mv00.ref == b.ref) {
                mv00.x += b.x; mv00.y += b.y;
            } else {
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    mv00 = calculateMotionVector(mv00, a, b, hasC ? mvs[boff + 4] : hasD ? mvs[boff - 1] : null);
                }
            }

            // left neighbour of the lower partition
            if (hasA) {
                a = mvs[aoff + (width << 1)];
            }

            if (hasA && a != null && mv01.ref == a.ref) {
                mv01.x += a.x; mv01.y += a.y;
            } else {
                if (hasA) {
                    // Median fallback for the lower partition: A from its own row, the finished
                    // upper vector as B, and the left block of grid row 1 (aoff + width) as C.
                    mv01 = calculateMotionVectorWithoutNullPredictor(mv01, a, mv00, mvs[aoff + width]);
                } else {
                    // Without A, the upper vector is added only when the references match;
                    // otherwise mv01 keeps the bare difference.
                    if (mv00.ref == mv01.ref) {
                        mv01.x += mv00.x; mv01.y += mv00.y;
                    }
                }
            }

            // Both vectors go into the grid, then the two 16x8 halves are predicted, the second 8
            // rows down.
            context.copyMotionVector4x2(mvs, x, y, mv00, mv01);
            predictInter(mv00, 16, 8, x, y, 0, 0, context);
            predictInter(mv01, 16, 8, x, y, 0, 8, context);
        }
    }

    /**
     * Two 8x16 partitions. The left one takes A directly when A has the same reference, and the
     * right one takes C (above-right of the macroblock) under the same condition. Otherwise they
     * use median prediction, with the blocks above grid columns 1 and 2 as candidates.
     */
    public static void predictP_L0_8x16(final MotionVector[] mvd_l0, final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        final MotionVector[] mvs = context.mvs0;
        final int width          = context.mvw;

        int aoff = (y * width + x >> 2) - 1;
        int boff = aoff - (width - 1);

        MotionVector a = hasA ? mvs[aoff] : null;
        MotionVector b = hasB ? mvs[boff] : null;
        MotionVector c = null;

        {
            MotionVector mv00 = mvd_l0[0];
            MotionVector mv10 = mvd_l0[1];

            if (hasA && a != null && mv00.ref == a.ref) {
                mv00.x += a.x; mv00.y += a.y;
            } else {
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    // For the left partition, C is the block above grid column 2, just right of
                    // the 8-wide partition.
                    mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : null);
                }
            }

            if (hasC) {
                c = mvs[boff + 4];
            }
            if (hasC && c != null && mv10.ref == c.ref) {
                mv10.x += c.x; mv10.y += c.y;
            } else if (!hasC && hasB) {
                c = mvs[boff + 1];
                if (c != null && mv10.ref == c.ref) {
                    mv10.x += c.x; mv10.y += c.y;
                } else {
                    mv10 = calculateMotionVectorWithoutNullPredictor(mv10, mv00, mvs[boff + 2], c);
                }
            } else if (!hasB && !hasC) {
                // With neither B nor C, the left partition's vector is added regardless of
                // reference.
                mv10.x += mv00.x; mv10.y += mv00.y;
            } else {
                mv10 = calculateMotionVector(mv10, mv00, hasB ? mvs[boff + 2] : null, c);
            }

            // Stores both vectors, then predicts the left half at offset 0 and the right half at
            // column offset 8.
            context.copyMotionVector2x4(mvs, x, y, mv00, mv10);
            predictInter(mv00, 8, 16, x, y, 0, 0, context);
            predictInter(mv10, 8, 16, x, y, 8, 0, context);
        }
    }

    /**
     * P_8x8: each 8x8 block is split by its two-bit field of sub_mb_type into 8x8, 8x4, 4x8 or 4x4
     * parts. Bits 0-1 cover the top-left block, 2-3 the top-right, 4-5 the bottom-left and 6-7 the
     * bottom-right. mvd_l0 holds indexes 4n to 4n + 3 for block n, modified in place. sub_mb_type
     * 0xE4 gives types 0, 1, 2 and 3 for blocks 0 to 3.
     */
    public static void predictP_8x8(final MotionVector[] mvd_l0, final int sub_mb_type, final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        final MotionVector[] mvs = context.mvs0;
        final int width          = context.mvw;

        int aoff = (y * width + x >> 2) - 1;
        int boff = aoff - (width - 1);

        MotionVector a = hasA ? mvs[aoff] : null;
        MotionVector b = hasB ? mvs[boff] : null;
        MotionVector c = null;

        MotionVector mv00 = mvd_l0[0];
        MotionVector mv01 = mvd_l0[1];
        MotionVector mv02 = null;
        MotionVector mv03 = null;

        // mvNM is sub-block M (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) of 8x8
        // block N, matching the grid written at the end. Partitions larger than 4x4 share one
        // object across their sub-blocks.
        MotionVector mv10 = null;
        MotionVector mv11 = null;
        MotionVector mv12 = null;
        MotionVector mv13 = null;

        MotionVector mv20 = null;
        MotionVector mv21 = null;
        MotionVector mv22 = null;
        MotionVector mv23 = null;

        MotionVector mv30 = null;
        MotionVector mv31 = null;
        MotionVector mv32 = null;
        MotionVector mv33 = null;

        {
            // Block 0 is resolved first because blocks 1 to 3 read its vectors as neighbours.
            switch ((sub_mb_type >> 0) & 3) {
            case 0:
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : hasD ? mvs[boff - 1] : null);
                }

                // One 8x8 partition: the same vector object fills all four sub-blocks.
                mv01 = mv00;
                mv02 = mv00;
                mv03 = mv00;

                predictInter(mv00, 8, 8, x, y, 0, 0, context);
                break;
            case 1:
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : hasD ? mvs[boff - 1] : null);
                }

                // Lower 8x4 half: median of the left block in grid row 1 as A, the upper half as B
                // and the row-0 left block as C.
                if (hasA) {
                    mv02 = calculateMotionVectorWithoutNullPredictor(mvd_l0[2], mvs[aoff + width], mv00, mvs[aoff]);
                } else {
                    mv02 = mvd_l0[2];
                    if (mv02.ref == mv00.ref) {
                        mv02.x += mv00.x; mv02.y += mv00.y;
                    }
                }

                // Each 8x4 vector serves both sub-blocks of its row.
                mv01 = mv00;
                mv03 = mv02;

                predictInter(mv00, 8, 4, x, y, 0, 0, context);
                predictInter(mv02, 8, 4, x, y, 0, 4, context);
                break;
            case 2:
                // 4x8 with B: the left part uses the block above column 1 as C. The right part
                // uses the left part's vector with the blocks above columns 1 and 2.
                if (hasB) {
                    mv00 = calculateMotionVector(mv00, a, b, mvs[boff + 1]);
                    mv01 = calculateMotionVectorWithoutNullPredictor(mv01, mv00, mvs[boff + 1], mvs[boff + 2]);
                } else if (hasA && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                    mv01 = calculateMotionVector3SimilarPredictors(mv01, mv00);
                } else {
                    // Otherwise (no B, and C present or A missing), the above-left block serves as
                    // C when D exists. The right part adds the left part's vector only on a
                    // reference match.
                    mv00 = hasD ? calculateMotionVectorWithoutNullPredictor(mv00, a, b, mvs[boff - 1]) : calculateMotionVector(mv00, a, b, null);
                    if (mv01.ref == mv00.ref) {
                        mv01.x += mv00.x; mv01.y += mv00.y;
                    }
                }

                mv02 = mv00;
                mv03 = mv01;

                predictInter(mv00, 4, 8, x, y, 0, 0, context);
                predictInter(mv01, 4, 8, x, y, 4, 0, context);
                break;
            case 3:
                if (hasB) {
                    mv00 = calculateMotionVector(mv00, a, b, mvs[boff + 1]);
                    mv01 = calculateMotionVectorWithoutNullPredictor(mv01, mv00, mvs[boff + 1], mvs[boff + 2]);
                } else if (hasA && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                    mv01 = calculateMotionVector3SimilarPredictors(mv01, mv00);
                } else {
                    mv00 = hasD ? calculateMotionVectorWithoutNullPredictor(mv00, a, b, mvs[boff - 1]) : calculateMotionVector(mv00, a, b, null);
                    if (mv01.ref == mv00.ref) {
                        mv01.x += mv00.x; mv01.y += mv00.y;
                    }
                }

                // 4x4: the lower-left sub-block uses the left block of grid row 1, the upper-left
                // vector as B and the upper-right as C. Without A, the left predictor is null.
                mv02 =  hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[2], mvs[aoff + width], mv00, mv01) :
                            calculateMotionVector(mvd_l0[2], null, mv00, mv01);
                // The lower-right sub-block has all three neighbours inside the block: lower-left,
                // upper-right and upper-left.
                mv03 = calculateMotionVectorWithoutNullPredictor(mvd_l0[3], mv02, mv01, mv00);

                predictInter(mv00, 4, 4, x, y, 0, 0, context);
                predictInter(mv01, 4, 4, x, y, 4, 0, context);
                predictInter(mv02, 4, 4, x, y, 0, 4, context);
                predictInter(mv03, 4, 4, x, y, 4, 4, context);
                break;
            default:
                break;
            }
        }

        {
            // Block 1 (top-right): its left neighbour is block 0's upper-right vector mv01, and
            // the blocks above come from grid columns 2 to 4 of the row above.
            switch ((sub_mb_type >> 2) & 3) {
            case 0:
                if (!hasB && !hasC) {
                    // Without B and C, only mv01 predicts, added without a reference check.
                    mv10 = calculateMotionVector3SimilarPredictors(mvd_l0[4], mv01);
                } else {
                    b = hasB ? mvs[boff + 2] : null;
                    // C is the block above column 4 when available, else the block above column 1.
                    c = hasC ? mvs[boff + 4] : hasB ? mvs[boff + 1] : null;

                    mv10 = calculateMotionVector(mvd_l0[4], mv01, b, c);
                }

                mv11 = mv10;
                mv12 = mv10;
                mv13 = mv10;

                predictInter(mv10, 8, 8, x, y, 8, 0, context);
                break;
            case 1:
                if (!hasB && !hasC) {
                    mv10 = calculateMotionVector3SimilarPredictors(mvd_l0[4], mv01);
                } else {
                    b = hasB ? mvs[boff + 2] : null;
                    c = hasC ? mvs[boff + 4] : hasB ? mvs[boff + 1] : null;

                    mv10 = calculateMotionVector(mvd_l0[4], mv01, b, c);
                }

                mv11 = mv10;
                // Lower 8x4 half of block 1: A is block 0's lower-right mv03, B the upper half and
                // C block 0's upper-right mv01.
                mv12 = calculateMotionVectorWithoutNullPredictor(mvd_l0[6], mv03, mv10, mv01);
                mv13 = mv12;

                predictInter(mv10, 8, 4, x, y, 8, 0, context);
                predictInter(mv12, 8, 4, x, y, 8, 4, context);
                break;
            case 2:
                if (hasB) {
                    // 4x8 with B: the left part uses the blocks above columns 2 and 3. The right
                    // part uses the left part, the block above column 3 and, as C, column 4 when C
                    // exists or column 2 otherwise.
                    mv10 = calculateMotionVectorWithoutNullPredictor(mvd_l0[4], mv01, mvs[boff + 2], mvs[boff + 3]);
                    mv11 = calculateMotionVectorWithoutNullPredictor(mvd_l0[5], mv10, mvs[boff + 3], hasC ? mvs[boff + 4] : mvs[boff + 2]);
                } else {
                    // Without B the above predictors are null, so calculateMotionVector relies on
                    // the left vector and C.
                    mv10 = calculateMotionVector(mvd_l0[4], mv01, null, null);
                    mv11 = calculateMotionVector(mvd_l0[5], mv10, null, hasC ? mvs[boff + 4] : null);
                }

                mv12 = mv10;
                mv13 = mv11;

                predictInter(mv10, 4, 8, x, y, 8, 0, context);
                predictInter(mv11, 4, 8, x, y, 12, 0, context);
                break;
            case 3:
                if (hasB) {
                    mv10 = calculateMotionVectorWithoutNullPredictor(mvd_l0[4], mv01, mvs[boff + 2], mvs[boff + 3]);
                    mv11 = calculateMotionVectorWithoutNullPredictor(mvd_l0[5], mv10, mvs[boff + 3], hasC ? mvs[boff + 4] : mvs[boff + 2]);
                } else {
                    mv10 = calculateMotionVector(mvd_l0[4], mv01, null, null);
                    mv11 = calculateMotionVector(mvd_l0[5], mv10, null, hasC ? mvs[boff + 4] : null);
                }

                // The lower row of block 1 takes its neighbours from mv03, mv10, mv11 and mv12,
                // all computed above.
                mv12 = calculateMotionVectorWithoutNullPredictor(mvd_l0[6], mv03, mv10, mv11);
                mv13 = calculateMotionVectorWithoutNullPredictor(mvd_l0[7], mv12, mv11, mv10);

                predictInter(mv10, 4, 4, x, y, 8, 0, context);
                predictInter(mv11, 4, 4, x, y, 12, 0, context);
                predictInter(mv12, 4, 4, x, y, 8, 4, context);
                predictInter(mv13, 4, 4, x, y, 12, 4, context);
                break;
            default:
                break;
            }
        }

        // For the bottom blocks, the left neighbour is grid row 2 (aoff + 2 * width), the row
        // where block 2 starts.
        a = hasA ? mvs[aoff + (width << 1)] : null;

        {
            // Block 2 (bottom-left) uses block 0's lower vectors mv02 and mv03 as upper neighbours
            // and block 1's lower-left mv12 as above-right.
            switch ((sub_mb_type >> 4) & 3) {
            case 0:
                mv20 = hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[8], a, mv02, mv12) :
                            calculateMotionVector(mvd_l0[8], null, mv02, mv12);

                mv21 = mv20;
                mv22 = mv20;
                mv23 = mv20;

                predictInter(mv20, 8, 8, x, y, 0, 8, context);
                break;
            case 1:
                // 8x4: the upper half uses A, mv02 and mv12. The lower half uses the left block of
                // grid row 3, the upper half as B, and the row-2 left block saved in c as C.
                mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv12);

                mv21 = mv20;
                c = a;
                if (hasA) {
                    a = mvs[aoff + 3 * width];
                }
                mv22 = calculateMotionVector(mvd_l0[10], a, mv20, c);
                mv23 = mv22;

                predictInter(mv20, 8, 4, x, y, 0, 8, context);
                predictInter(mv22, 8, 4, x, y, 0, 12, context);
                break;
            case 2:
                // 4x8: the left part takes mv02 above and mv03 as C. The right part uses the left
                // part, mv03 and mv12.
                mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv03);
                mv21 = calculateMotionVectorWithoutNullPredictor(mvd_l0[9], mv20, mv03, mv12);
                mv22 = mv20;
                mv23 = mv21;

                predictInter(mv20, 4, 8, x, y, 0, 8, context);
                predictInter(mv21, 4, 8, x, y, 4, 8, context);
                break;
            case 3:
                mv20 = hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[8], a, mv02, mv03) :
                                calculateMotionVector(mvd_l0[8], null, mv02, mv03);
                mv21 = calculateMotionVectorWithoutNullPredictor(mvd_l0[9], mv20, mv03, mv12);
                mv22 = hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[10], mvs[aoff + 3 * width], mv20, mv21) :
                                calculateMotionVector(mvd_l0[10], null, mv20, mv21);
                mv23 = calculateMotionVectorWithoutNullPredictor(mvd_l0[11], mv22, mv21, mv20);

                predictInter(mv20, 4, 4, x, y, 0, 8, context);
                predictInter(mv21, 4, 4, x, y, 4, 8, context);
                predictInter(mv22, 4, 4, x, y, 0, 12, context);
                predictInter(mv23, 4, 4, x, y, 4, 12, context);
                break;
            default:
                break;
            }
        }

        {
            // Block 3 (bottom-right) draws every predictor from blocks 0 to 2 and its own earlier
            // parts.
            switch ((sub_mb_type >> 6) & 3) {
            case 0:
                // A is mv21 on the left, B is mv12 above, and mv03, the vector above-left, fills
                // the C slot.
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);

                mv31 = mv30;
                mv32 = mv30;
                mv33 = mv30;

                predictInter(mv30, 8, 8, x, y, 8, 8, context);
                break;
            case 1:
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);

                mv31 = mv30;
                mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv21);
                mv33 = mv32;

                predictInter(mv30, 8, 4, x, y, 8, 8, context);
                predictInter(mv32, 8, 4, x, y, 8, 12, context);
                break;
            case 2:
                // For 4x8, the left part uses mv13 above-right, and the right part uses mv12, the
                // above-left, as C.
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
                mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);

                mv32 = mv30;
                mv33 = mv31;

                predictInter(mv30, 4, 8, x, y, 8, 8, context);
                predictInter(mv31, 4, 8, x, y, 12, 8, context);
                break;
            case 3:
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
                mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);
                mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv31);
                mv33 = calculateMotionVectorWithoutNullPredictor(mvd_l0[15], mv32, mv31, mv30);

                predictInter(mv30, 4, 4, x, y, 8, 8, context);
                predictInter(mv31, 4, 4, x, y, 12, 8, context);
                predictInter(mv32, 4, 4, x, y, 8, 12, context);
                predictInter(mv33, 4, 4, x, y, 12, 12, context);
                break;
            default:
                break;
            }
        }

        // store the 4x4 grid of motion vectors of this macroblock
        {
            // Writes this macroblock's 4x4 grid in raster order from aoff + 1, the block at (x,
            // y), stepping width per row; each 8x8 block's vectors fill a 2x2 corner.
            int mvoff = aoff + 1;

            mvs[mvoff +  0] = mv00;
            mvs[mvoff +  1] = mv01;
            mvs[mvoff +  2] = mv10;
            mvs[mvoff +  3] = mv11;
            mvoff += width;
            mvs[mvoff +  0] = mv02;
            mvs[mvoff +  1] = mv03;
            mvs[mvoff +  2] = mv12;
            mvs[mvoff +  3] = mv13;
            mvoff += width;
            mvs[mvoff +  0] = mv20;
            mvs[mvoff +  1] = mv21;
            mvs[mvoff +  2] = mv30;
            mvs[mvoff +  3] = mv31;
            mvoff += width;
            mvs[mvoff +  0] = mv22;
            mvs[mvoff +  1] = mv23;
            mvs[mvoff +  2] = mv32;
            mvs[mvoff +  3] = mv33;
        }
    }

    public static boolean predictB_Skip(final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        System.out.println("predictB_Skip");

        final DecodedPictureBuffer.Ref ref = context.ref1.refs[0];
        final H264DecoderContext.RefInfo ri = (H264DecoderContext.RefInfo)ref.tag;

        for (int block = 0; block < 4; block++) {
            final int mvoff = y * context.mvw + x >> 2;
            MotionVector mvCol = ri.mvs0[mvoff];
            if (mvCol.ref < 0) {
                mvCol = ri.mvs1[mvoff];
                if (mvCol.ref < 0) {
                }
            }

            final int refIdxL0 = mvCol.ref < 0 ? 0 : ArrayUtils.findEqual(context.ref0.refs, null);
            System.out.println("mvL : " + mvCol);
        }

        return true;
    }

    public static int getRefIndex(final DecodedPictureBuffer.Ref ref, final DecodedPictureBuffer.Ref[] refs) {
        return 0;
    }

    public static void predictB_(final int type, final MotionVector[] mvd_l0, final int[] sub_mb_type, final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        System.out.println("predictB_: " + type);

        switch (type) {
        case 0:
            break;
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
            break;
        case 5:
            break;
        case 6:
            break;
        case 7:
            break;
        case 8:
            break;
        case 9:
            break;
        case 10:
            break;
        case 11:
            break;
        case 12:
            break;
        case 13:
            break;
        case 14:
            break;
        case 15:
            break;
        case 16:
            break;
        case 17:
            break;
        case 18:
            break;
        case 20:
            break;
        case 21:
            break;
        case 22:
            break;
        default:
            break;
        }
    }

    /**
     * Adds a predictor to dmv in place and returns dmv; a null neighbour counts as unavailable.
     * Only A present: A is added whatever its reference. Only B or only C: it is added when the
     * reference matches. Two present: a sole match is used alone, otherwise MathX.median_0_
     * combines the pair. None present: dmv is returned unchanged.
     */
    public static MotionVector calculateMotionVector(final MotionVector dmv, final MotionVector a, final MotionVector b, final MotionVector c) {
        if (a == null) {
            if (b == null) {
                if (c != null) {
                    if (dmv.ref == c.ref) {
                        dmv.x += c.x; dmv.y += c.y;
                    }
                }
            } else {
                if (c == null) {
                    if (b.ref == dmv.ref) {
                        dmv.x += b.x; dmv.y += b.y;
                    }
                } else {
                    if (c.ref != dmv.ref && b.ref == dmv.ref) {
                        dmv.x += b.x; dmv.y += b.y;
                    } else if (b.ref != dmv.ref && c.ref == dmv.ref) {
                        dmv.x += c.x; dmv.y += c.y;
                    } else {
                        // Neither B nor C matches alone, so the two are combined through
                        // MathX.median_0_.
                        dmv.x += MathX.median_0_(b.x, c.x); dmv.y += MathX.median_0_(b.y, c.y);
                    }
                }
            }
        } else {
            if (b == null) {
                if (c == null) {
                    // With only A present, its vector is added without a reference check.
                    dmv.x += a.x; dmv.y += a.y;
                } else {
                    if (c.ref != dmv.ref && a.ref == dmv.ref) {
                        dmv.x += a.x; dmv.y += a.y;
                    } else if (a.ref != dmv.ref && c.ref == dmv.ref) {
                        dmv.x += c.x; dmv.y += c.y;
                    } else {
                        dmv.x += MathX.median_0_(a.x, c.x); dmv.y += MathX.median_0_(a.y, c.y);
                    }
                }
            } else {
                if (c != null) {
                    // All three present: the three-neighbour rule decides.
                    return calculateMotionVectorWithoutNullPredictor(dmv, a, b, c);
                }

                if (b.ref != dmv.ref && a.ref == dmv.ref) {
                    dmv.x += a.x; dmv.y += a.y;
                } else if (a.ref != dmv.ref && b.ref == dmv.ref) {
                    dmv.x += b.x; dmv.y += b.y;
                } else {
                    dmv.x += MathX.median_0_(a.x, b.x); dmv.y += MathX.median_0_(a.y, b.y);
                }
            }
        }
        return dmv;
    }

    /**
     * Mirrors calculateMotionVector for a zero difference targeting reference 0. It returns a new
     * MotionVector and leaves its arguments unchanged. Where that method would add nothing, this
     * one returns a fresh zero vector.
     */
    public static MotionVector calculateMotionVectorDmvZero(final MotionVector a, final MotionVector b, final MotionVector c) {
        if (a == null) {
            if (b == null) {
                if (c != null) {
                    if (c.ref == 0) {
                        return new MotionVector(c.x, c.y);
                    }
                }
            } else {
                if (c != null) {
                    if (c.ref != 0 && b.ref == 0) {
                        return new MotionVector(b.x, b.y);
                    } else if (b.ref != 0 && c.ref == 0) {
                        return new MotionVector(c.x, c.y);
                    } else {
                        return new MotionVector(MathX.median_0_(b.x, c.x), MathX.median_0_(b.y, c.y));
                    }
                } else {
                    if (b.ref == 0) {
                        return new MotionVector(b.x, b.y);
                    }
                }
            }
        } else {
            if (b == null) {
                if (c == null) {
                    return new MotionVector(a.x, a.y);
                } else {
                    if (c.ref != 0 && a.ref == 0) {
                        return new MotionVector(a.x, a.y);
                    } else if (a.ref != 0 && c.ref == 0) {
                        return new MotionVector(c.x, c.y);
                    } else {
                        return new MotionVector(MathX.median_0_(a.x, c.x), MathX.median_0_(a.y, c.y));
                    }
                }
            } else {
                if (c != null) {
                    // All three present: delegates with a fresh zero difference object.
                    return calculateMotionVectorWithoutNullPredictor(new MotionVector(0, 0), a, b, c);
                }

                if (b.ref != 0 && a.ref == 0) {
                    return new MotionVector(a.x, a.y);
                } else if (a.ref != 0 && b.ref == 0) {
                    return new MotionVector(b.x, b.y);
                } else {
                    return new MotionVector(MathX.median_0_(a.x, b.x), MathX.median_0_(a.y, b.y));
                }
            }
        }
        return new MotionVector(0, 0);
    }


    /**
     * Adds the motion vector predictor derived from the neighbours A, B and C
     * to the given motion vector difference.
     * 
     * @param mv
     * 
     * @param A
     * @param B
     * @param C
     * 
     * @return motion vector
     */
    public static MotionVector calculateMotionVectorWithoutNullPredictor(
            final MotionVector mv,
            final MotionVector A, final MotionVector B, final MotionVector C
            ) {
        // A sole neighbour whose reference equals mv.ref is used alone. With none, two or three
        // matching, the component-wise median of A, B and C is added, and all three must be
        // non-null. Example: mv (1, -2) with equal references, A (2, 4), B (8, 0) and C (-2, 6)
        // give medians 2 and 4, so mv becomes (3, 2).
        if ((B.ref != mv.ref) && (C.ref != mv.ref) && (A.ref == mv.ref)) {
            mv.x += A.x;
            mv.y += A.y;
        } else if ((A.ref != mv.ref) && (C.ref != mv.ref) && (B.ref == mv.ref)) {
            mv.x += B.x;
            mv.y += B.y;
        } else if ((A.ref != mv.ref) && (B.ref != mv.ref) && (C.ref == mv.ref)) {
            mv.x += C.x;
            mv.y += C.y;
        }
        else {
            mv.x += MathX.median(A.x, B.x, C.x);
            mv.y += MathX.median(A.y, B.y, C.y);
        }
        return mv;
    }

    /**
     * Adds the predictor nA to the given motion vector difference.
     * 
     * @param mv
     * @param nA
     * 
     * @return motion vector
     */
    public static final MotionVector calculateMotionVector3SimilarPredictors(
            final MotionVector mv, final MotionVector nA
            ) {
        // Adds nA without any reference check and returns the same mv object; nA must be non-null.
        mv.x += nA.x;
        mv.y += nA.y;
        return mv;
    }

    public static void predictInter(
            final MotionVector mv, final int pw, final int ph,
            final int x0, final int y0,
            final int dx, final int dy,
            final H264DecoderContext context
            ) {
        // x and y are the luma picture position of the partition, and dx, dy its offset in the
        // 16x16 prediction buffer. Chroma sizes and positions are half of these, so an 8x4
        // partition at offset (8, 4) maps to 4x2 at (4, 2).
        final int x = x0 + dx;
        final int y = y0 + dy;
        // The reference index picks the list-0 picture; its planes 0, 1 and 2 feed the y, cb and
        // cr predictions.
        final byte[][] pref =
            context.ref0.getPicture(mv.ref);
        // chroma dimensions and positions
        final int pw_d2 = pw >> 1,
                  ph_d2 = ph >> 1,
                  dx_d2 = dx >> 1,
                  dy_d2 = dy >> 1,
                  x_d2 = x >> 1,
                  y_d2 = y >> 1;
        // A zero vector is copied directly. The trailing 4 and 3 match the 16-wide luma and 8-wide
        // chroma prediction rows, which the routines below address with << 4 and << 3.
        if (mv.isZero()) {
            VideoPrediction.predictInterNoMotion(
                context.prediction.y, pw, ph, dx, dy,
                pref[0], context.picWidthInSamplesL, x, y, 4);
            VideoPrediction.predictInterNoMotion(
                context.prediction.cb, pw_d2, ph_d2, dx_d2, dy_d2,
                pref[1], context.picWidthInSamplesC, x_d2, y_d2, 3);
            VideoPrediction.predictInterNoMotion(
                context.prediction.cr, pw_d2, ph_d2, dx_d2, dy_d2,
                pref[2], context.picWidthInSamplesC, x_d2, y_d2, 3);
        } else {
            predictInterWxH(
                context.prediction.y, pw, ph, dx, dy,
                pref[0], context.picWidthInSamplesL, context.picHeightInSamplesL,
                x, y, mv.x, mv.y);
            // The chroma routine gets the luma vector unchanged and reads it in eighth-sample
            // units (>> 3, & 7), which at half resolution is the same displacement.
            predictInterChromasWxH(
                context.prediction, pw_d2, ph_d2, dx_d2, dy_d2, pref,
                context.picWidthInSamplesC, context.picHeightInSamplesC,
                x_d2, y_d2, mv.x, mv.y);
        }
    }

    /**
     * Copies the Cb and Cr planes at (x0, y0) into the prediction buffers without interpolation,
     * with row stride 1 << z. Both offsets start one below their targets because they are
     * pre-incremented.
     */
    protected static void predictNoMotion2(
            final Macroblock16Prediction prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[][] ref,
            final int w0,
            final int x0, final int y0,
            final int z // log2 of the prediction row stride
            ) {
        final int[] prediction1 = prediction.cb,
                    prediction2 = prediction.cr;
        final byte[] ref1 = ref[1], // [cb]
                     ref2 = ref[2]; // [cr]
        for (int iy = 0; iy < ph; ++iy) {
            int poff = ((py + iy) << z) + px - 1;
            int gw0  = (y0 + iy) * w0 + x0 - 1;
            for (int ix = 0; ix < pw; ++ix) {
                ++poff; ++gw0;
                prediction1[poff] =
                    ref1[gw0] & 0xff;
                prediction2[poff] =
                    ref2[gw0] & 0xff;
            }
        }
    }

    /**
     * Splits the quarter-sample vector into an integer offset and a 0..3 fraction per axis. The
     * arithmetic shift floors, so mvx -5 gives x0 - 2 with fraction 3, i.e. -1.25 samples. The
     * case number is 4 * yFrac + xFrac, and each routine receives h0 - 1, the last valid row, as
     * its row bound.
     */
    public static void predictInterWxH(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int h0,
            final int x0, final int y0,
            final int mvx, final int mvy
            ) {
        final int xf = mvx & 3, yf = mvy & 3,
                   x = x0 + (mvx >> 2),
                   y = y0 + (mvy >> 2);
        switch ((yf << 2) + xf) {
            // the quarter-sample fractional position selects the interpolation
             case  0: predictInterWxH_0(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  1: predictInterWxH_1(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  2: predictInterWxH_2(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  3: predictInterWxH_3(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  4: predictInterWxH_4(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  5: predictInterWxH_5(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  6: predictInterWxH_6(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  7: predictInterWxH_7(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  8: predictInterWxH_8(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case  9: predictInterWxH_9(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 10: predictInterWxH_10(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 11: predictInterWxH_11(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 12: predictInterWxH_12(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 13: predictInterWxH_13(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 14: predictInterWxH_14(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
             case 15: predictInterWxH_15(prediction, pw, ph, px, py,
                        ref, w0, h0 - 1, x, y); break;
        }
    }

    /*
     * Full-sample position: plain copy, with coordinates clipped at the
     * picture borders where needed.
     */
    public static void predictInterWxH_0(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int he,
            final int x0, final int y0
            ) {
        // Full-sample copy. When the block crosses a side edge, columns and rows are clamped per
        // sample. When only rows leave the picture, each row is clamped once and copied straight.
        // Inside the picture, the plain copy is used. he is the last valid row index.
        if ((x0 < 0) || (x0 + pw >= w0)) {
            final int we = w0 - 1;
            for (int iy = 0; iy < ph; ++iy) {
                int poff = ((py + iy) << 4) + px;
                // Row and column indexes are passed through clip3_0_ with he and we as the upper
                // bounds.
                final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                for (int ix = 0; ix < pw; ++ix) {
                    prediction[poff + ix] =
                        ref[gw0 + MathX.clip3_0_(we, x0 + ix)] & 0xff;
                }
            }
        } else if ((y0 < 0) || (y0 + ph > he)) {
            for (int iy = 0; iy < ph; ++iy) {
                int poff = ((py + iy) << 4) + px - 1;
                int gw0  = MathX.clip3_0_(he, y0 + iy) * w0 + x0 - 1;
                for (int ix = 0; ix < pw; ++ix) {
                    ++poff; ++gw0;
                    prediction[poff] = ref[gw0] & 0xff;
                }
            }
        } else {
            VideoPrediction.predictInterNoMotion(
                prediction, pw, ph, px, py, ref, w0, x0, y0, 4);
        }
    }

    /*
     * Horizontal quarter-sample position left of the half sample:
     * average of G and the 6-tap (1, -5, 20, 20, -5, 1) half sample b.
     */
    public static void predictInterWxH_1(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int he,
            final int x0, final int y0
            ) {
        // Horizontal quarter position left of b. The fast path needs columns x0 - 2 through x0 +
        // pw + 3 inside the row, which this test ensures; rows are checked separately.
        if ((x0 >= 2) && (x0 + pw + 4 < w0)) {
            final int gx_2 = x0 - 2,
                      gx_1 = x0 - 1,
                      gx0 = x0,
                      gx1 = x0 + 1,
                      gx2 = x0 + 2,
                      gx3 = x0 + 3;
            // Rows are in range too, so row offsets need no clamping.
            if ((y0 >= 0) && (y0 + ph <= he)) {
                for (int iy = 0; iy < ph; ++iy) {
                    final int gw0 = (y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    // E to J are the taps at x0 - 2 to x0 + 3 of the current row. After each
                    // output they slide one column and J loads the next sample, so each output
                    // costs one read. gwx4 starts one short because it is pre-incremented.
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        // b = (E - 5F + 20G + 20H - 5I + J + 16) >> 5, clipped to 0..255; flat 100
                        // gives (3200 + 16) >> 5 = 100. The output is the rounded mean of G and b.
                        final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        ++poff;
                        prediction[poff] = (G + b + 1) >> 1;
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            } else {
                for (int iy = 0; iy < ph; ++iy) {
                    // Rows outside the picture are clamped; the columns are known to be inside.
                    final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        ++poff;
                        prediction[poff] = (G + b + 1) >> 1;
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            }
        } else {
            // Near a side edge every tap column is clamped, including the incoming J at each step.
            final int we = w0 - 1;
            final int gx_2 = MathX.clip3_0_(we, x0 - 2),
                      gx_1 = MathX.clip3_0_(we, x0 - 1),
                      gx0 = MathX.clip3_0_(we, x0),
                      gx1 = MathX.clip3_0_(we, x0 + 1),
                      gx2 = MathX.clip3_0_(we, x0 + 2),
                      gx3 = MathX.clip3_0_(we, x0 + 3);
            for (int iy = 0; iy < ph; ++iy) {
                final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                int E  = ref[gw0 + gx_2] & 0xff,
                    F  = ref[gw0 + gx_1] & 0xff,
                    G  = ref[gw0 + gx0] & 0xff,
                    H  = ref[gw0 + gx1] & 0xff,
                    I1 = ref[gw0 + gx2] & 0xff,
                    J  = ref[gw0 + gx3] & 0xff;
                int poff = ((py + iy) << 4) + px - 1;
                for (int ix = 0; ix < pw; ++ix) {
                    final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                    ++poff;
                    prediction[poff] = (G + b + 1) >> 1;
                    E = F; F = G; G = H; H = I1; I1 = J;
                    J = ref[gw0 + MathX.clip3_0_(we, x0 + ix + 4)] & 0xff;
                }
            }
        }
    }

    /*
     * Horizontal half-sample position: 6-tap (1, -5, 20, 20, -5, 1) filter.
     */
    public static void predictInterWxH_2(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int he,
            final int x0, final int y0
            ) {
        // Half position b: same tap window and edge handling as predictInterWxH_1, storing the
        // clipped six-tap result itself.
        if ((x0 >= 2) && (x0 + pw + 4 < w0)) {
            final int gx_2 = x0 - 2,
                      gx_1 = x0 - 1,
                      gx0 = x0,
                      gx1 = x0 + 1,
                      gx2 = x0 + 2,
                      gx3 = x0 + 3;
            if ((y0 >= 0) && (y0 + ph <= he)) {
                for (int iy = 0; iy < ph; ++iy) {
                    final int gw0 = (y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        ++poff;
                        prediction[poff] = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            } else {
                for (int iy = 0; iy < ph; ++iy) {
                    final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        ++poff;
                        prediction[poff] = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            }
        } else {
            final int we = w0 - 1;
            final int gx_2 = MathX.clip3_0_(we, x0 - 2),
                      gx_1 = MathX.clip3_0_(we, x0 - 1),
                      gx0 = MathX.clip3_0_(we, x0),
                      gx1 = MathX.clip3_0_(we, x0 + 1),
                      gx2 = MathX.clip3_0_(we, x0 + 2),
                      gx3 = MathX.clip3_0_(we, x0 + 3);
            for (int iy = 0; iy < ph; ++iy) {
                final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                int E  = ref[gw0 + gx_2] & 0xff,
                    F  = ref[gw0 + gx_1] & 0xff,
                    G  = ref[gw0 + gx0] & 0xff,
                    H  = ref[gw0 + gx1] & 0xff,
                    I1 = ref[gw0 + gx2] & 0xff,
                    J  = ref[gw0 + gx3] & 0xff;
                int poff = ((py + iy) << 4) + px - 1;
                for (int ix = 0; ix < pw; ++ix) {
                    ++poff;
                    prediction[poff] = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                    E = F; F = G; G = H; H = I1; I1 = J;
                    J = ref[gw0 + MathX.clip3_0_(we, x0 + ix + 4)] & 0xff;
                }
            }
        }
    }

    /*
     * Horizontal quarter-sample position right of the half sample:
     * average of H and the 6-tap (1, -5, 20, 20, -5, 1) half sample b.
     */
    public static void predictInterWxH_3(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int he,
            final int x0, final int y0
            ) {
        // Like predictInterWxH_1, but b is averaged with H, the full sample right of G.
        if ((x0 >= 2) && (x0 + pw + 4 < w0)) {
            final int gx_2 = x0 - 2,
                      gx_1 = x0 - 1,
                      gx0 = x0,
                      gx1 = x0 + 1,
                      gx2 = x0 + 2,
                      gx3 = x0 + 3;
            if ((y0 >= 0) && (y0 + ph <= he)) {
                for (int iy = 0; iy < ph; ++iy) {
                    final int gw0 = (y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        ++poff;
                        prediction[poff] = (H + b + 1) >> 1;
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            } else {
                for (int iy = 0; iy < ph; ++iy) {
                    final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                    int gwx4 = gw0 + x0 + 4 - 1;
                    int E  = ref[gw0 + gx_2] & 0xff,
                        F  = ref[gw0 + gx_1] & 0xff,
                        G  = ref[gw0 + gx0] & 0xff,
                        H  = ref[gw0 + gx1] & 0xff,
                        I1 = ref[gw0 + gx2] & 0xff,
                        J  = ref[gw0 + gx3] & 0xff;
                    int poff = ((py + iy) << 4) + px - 1;
                    for (int ix = 0; ix < pw; ++ix) {
                        final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        ++poff;
                        prediction[poff] = (H + b + 1) >> 1;
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        J = ref[gwx4] & 0xff;
                    }
                }
            }
        } else {
            final int we = w0 - 1;
            final int gx_2 = MathX.clip3_0_(we, x0 - 2),
                      gx_1 = MathX.clip3_0_(we, x0 - 1),
                      gx0 = MathX.clip3_0_(we, x0),
                      gx1 = MathX.clip3_0_(we, x0 + 1),
                      gx2 = MathX.clip3_0_(we, x0 + 2),
                      gx3 = MathX.clip3_0_(we, x0 + 3);
            for (int iy = 0; iy < ph; ++iy) {
                final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                int E  = ref[gw0 + gx_2] & 0xff,
                    F  = ref[gw0 + gx_1] & 0xff,
                    G  = ref[gw0 + gx0] & 0xff,
                    H  = ref[gw0 + gx1] & 0xff,
                    I1 = ref[gw0 + gx2] & 0xff,
                    J  = ref[gw0 + gx3] & 0xff;
                int poff = ((py + iy) << 4) + px - 1;
                for (int ix = 0; ix < pw; ++ix) {
                    final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                    ++poff;
                    prediction[poff] = (H + b + 1) >> 1;
                    E = F; F = G; G = H; H = I1; I1 = J;
                    J = ref[gw0 + MathX.clip3_0_(we, x0 + ix + 4)] & 0xff;
                }
            }
        }
    }

    
    /*
     * Averages the vertical half-sample with the full sample at the same position.
     */
    
    public static void predictInterWxH_4(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        // The six-tap filter runs down column x over rows y - 2 to y + 3, and the clipped half
        // sample is averaged with G at row y. Each output reads only its own column, so the
        // horizontal test needs no margin beyond the block.
        int gdy_2;
        int gdy_1;
        int gdy0;
        int gdy1;
        int gdy2;
        int gdy3;
        if (x >= 0 && (x + w < refPicWidth)) {
            if (y >= 2 && (y + h + 4 <= refPicHeight)) {
                // Row offsets for the six taps; after each output row they slide down one row and
                // gdy3 moves to the next row.
                gdy_2 = (y - 2) * refPicWidth; // fast path
                gdy_1 = gdy_2 + refPicWidth;
                gdy0  = gdy_1 + refPicWidth;
                gdy1  = gdy0  + refPicWidth;
                gdy2  = gdy1  + refPicWidth;
                gdy3  = gdy2  + refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfV"
                        final int G = refPic[gdy0 + gx] & 0xFF;
                        // iv = p(y-2) - 5 p(y-1) + 20 G + 20 p(y+1) - 5 p(y+2) + p(y+3), the same
                        // kernel as the horizontal one.
                        final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3 += refPicWidth;
                }
            } else {
                // Rows are clamped individually near the top or bottom; refPicHeight is the last
                // valid row index passed in from predictInterWxH.
                gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
                gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
                gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
                gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
                gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
                gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfV"
                        final int G = refPic[gdy0 + gx] & 0xFF;
                        final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                }
            }
        } else {
            // Near a side edge the column is clamped per sample as well.
            final int refPicWidth1 = refPicWidth - 1;
            gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
            gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
            gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
            gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
            gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
            gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
            for (int dy = 0; dy < h; ++dy) {
                int poff = ((pY + dy) << 4) + pX - 1;
                for (int dx = 0; dx < w; ++dx) {
                    final int gx = MathX.clip3_0_(refPicWidth1, x + dx);
                    // "halfV"
                    final int G = refPic[gdy0  + gx] & 0xFF;
                    final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                    final int halfV = (iv + 16) >> 5;
                    // End of "halfV"
                    ++poff;
                    prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                }
                gdy_2 = gdy_1;
                gdy_1 = gdy0;
                gdy0  = gdy1;
                gdy1  = gdy2;
                gdy2  = gdy3;
                gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
            }
        }
    }
    
    /*
     * Averages the horizontal and the vertical half-samples next to the full sample.
     */
    
    public static void predictInterWxH_5(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        // Mean of the horizontal half sample on row y and the vertical half sample in column x,
        // both clipped. G, the centre tap shared by both filters, comes from the sliding
        // horizontal window.
        int gdy_2;
        int gdy_1;
        int gdy0;
        int gdy1;
        int gdy2;
        int gdy3;
        // The horizontal window needs columns x - 2 to x + w + 3, and the vertical filter rows y -
        // 2 to y + h + 2.
        if (x >= 2 && (x + w + 4 < refPicWidth)) {
            if (y >= 2 && (y + h + 4 <= refPicHeight)) {
                gdy_2 = (y - 2) * refPicWidth;
                gdy_1 = gdy_2 + refPicWidth;
                gdy0  = gdy_1 + refPicWidth;
                gdy1  = gdy0  + refPicWidth;
                gdy2  = gdy1  + refPicWidth;
                gdy3  = gdy2  + refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    // six horizontal taps around x, no clamping needed
                    final int gdyx0 = gdy0 + x; // position of x in the source row
                    final int gdyx4 = gdyx0 + 4 - 1; // position of the last tap (J)
                    int E = refPic[gdyx0 - 2] & 0xFF;
                    int F = refPic[gdyx0 - 1] & 0xFF;
                    int G = refPic[gdyx0]     & 0xFF;
                    int H = refPic[gdyx0 + 1] & 0xFF;
                    int I = refPic[gdyx0 + 2] & 0xFF;
                    int J = refPic[gdyx0 + 3] & 0xFF;
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfH"
                        final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                        final int halfH = (ih + 16) >> 5;
                        // End of "halfH"
                        // "halfV"
                        final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                        E = F;
                        F = G;
                        G = H;
                        H = I;
                        I = J;
                        // gdyx4 + dx + 1 is column x + dx + 4 of row y, the tap entering the
                        // window for the next output.
                        J = refPic[gdyx4 + dx + 1] & 0xFF;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3 += refPicWidth;
                }
            } else {
                gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
                gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
                gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
                gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
                gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
                gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    // six horizontal taps around x, no clamping needed
                    final int gdyx0 = gdy0 + x; // position of x in the source row
                    final int gdyx4 = gdyx0 + 4 - 1; // position of the last tap (J)
                    int E = refPic[gdyx0 - 2] & 0xFF;
                    int F = refPic[gdyx0 - 1] & 0xFF;
                    int G = refPic[gdyx0]     & 0xFF;
                    int H = refPic[gdyx0 + 1] & 0xFF;
                    int I = refPic[gdyx0 + 2] & 0xFF;
                    int J = refPic[gdyx0 + 3] & 0xFF;
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfH"
                        final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                        final int halfH = (ih + 16) >> 5;
                        // End of "halfH"
                        // "halfV"
                        final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                        E = F;
                        F = G;
                        G = H;
                        H = I;
                        I = J;
                        J = refPic[gdyx4 + dx + 1] & 0xFF;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                }
            }
        } else {
            final int refPicWidth1 = refPicWidth - 1;
            gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
            gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
            gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
            gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
            gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
            gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
            for (int dy = 0; dy < h; ++dy) {
                // gx tracks the clamped current column for the vertical filter and advances with
                // the window.
                int gx = MathX.clip3_0_(refPicWidth1, x);
                // six horizontal taps, clamped to the picture width
                int E = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x-2)] & 0xFF;
                int F = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x-1)] & 0xFF;
                int G = refPic[gdy0 + gx]                                & 0xFF;
                int H = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+1)] & 0xFF;
                int I = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+2)] & 0xFF;
                int J = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+3)] & 0xFF;
                int poff = ((pY + dy) << 4) + pX - 1;
                for (int dx = 0; dx < w; ++dx) {
                    // "halfH"
                    final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                    final int halfH = (ih + 16) >> 5;
                    // End of "halfH"
                    // "halfV"
                    final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                    final int halfV = (iv + 16) >> 5;
                    // End of "halfV"
                    ++poff;
                    prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                    gx = MathX.clip3_0_(refPicWidth1, x + dx + 1);
                    E = F;
                    F = G;
                    G = H;
                    H = I;
                    I = J;
                    J = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x + dx + 4)] & 0xFF;
                }
                gdy_2 = gdy_1;
                gdy_1 = gdy0;
                gdy0  = gdy1;
                gdy1  = gdy2;
                gdy2  = gdy3;
                gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
            }
        }
    }
    
    /*
     * Averages the centre half-sample "j" with the horizontal half-sample of the
     * same row; works column by column over intermediate horizontal filter sums.
     */
    
    public static void predictInterWxH_6(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        // Works one output column at a time. xa_2 to xa3 are unscaled horizontal six-tap sums on
        // rows y - 2 to y + 3. j filters them vertically with +512 >> 10, and xa0 alone gives the
        // row-y horizontal half sample with +16 >> 5. The six tap columns are clamped once and
        // slide right after each column.
        final int refPicWidth1 = refPicWidth - 1;
        int gx_2 = MathX.clip3_0_(refPicWidth1, x - 2);
        int gx_1 = MathX.clip3_0_(refPicWidth1, x - 1);
        int gx0  = MathX.clip3_0_(refPicWidth1, x    );
        int gx1  = MathX.clip3_0_(refPicWidth1, x + 1);
        int gx2  = MathX.clip3_0_(refPicWidth1, x + 2);
        int gx3  = MathX.clip3_0_(refPicWidth1, x + 3);
        // Only the row range is tested, since the tap columns are already clamped.
        if (y >= 2 && (y + h + 4 <= refPicHeight)) {
            for (int dx = 0; dx < w; ++dx) {
                int gdy = (y - 2) * refPicWidth;
                int xa_2 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa_1 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa0  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa1  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa2  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                // Output walks down a column, so poff steps by 16, the prediction row width.
                int poff = pY*16 + pX + dx;
                for (int dy = 0; dy < h; ++dy) {
                    // "j"
                    final int ij = xa_2 - 5 * ((xa_1 + xa2) - ((xa0 + xa1) << 2)) + xa3 + 512;
                    final int j = MathX.clip3_0_255(ij >> 10);
                    // End of "j"
                    final int ih = xa0 + 16;
                    final int halfH = MathX.clip3_0_255(ih >> 5);
                    prediction[poff] = (halfH + j + 1) >> 1;
                    xa_2 = xa_1;
                    xa_1 = xa0;
                    xa0  = xa1;
                    xa1  = xa2;
                    xa2  = xa3;
                    gdy += refPicWidth;
                    xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0  = gx1;
                gx1  = gx2;
                gx2  = gx3;
                gx3  = MathX.clip3_0_(refPicWidth1, x + dx + 4);
            }
        } else {
            for (int dx = 0; dx < w; ++dx) {
                int gdy = (MathX.clip3_0_(refPicHeight, y - 2)) * refPicWidth;
                int xa_2 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y - 1)) * refPicWidth;
                int xa_1 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y    )) * refPicWidth;
                int xa0  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 1)) * refPicWidth;
                int xa1  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 2)) * refPicWidth;
                int xa2  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 3)) * refPicWidth;
                int xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                int poff = pY*16 + pX + dx;
                for (int dy = 0; dy < h; ++dy) {
                    // "j"
                    final int ij = xa_2 - 5 * ((xa_1 + xa2) - ((xa0 + xa1) << 2)) + xa3 + 512;
                    final int j = MathX.clip3_0_255(ij >> 10);
                    // End of "j"
                    final int ih = xa0 + 16;
                    final int halfH = MathX.clip3_0_255(ih >> 5);
                    prediction[poff] = (halfH + j + 1) >> 1;
                    xa_2 = xa_1;
                    xa_1 = xa0;
                    xa0  = xa1;
                    xa1  = xa2;
                    xa2  = xa3;
                    gdy = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                    xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0  = gx1;
                gx1  = gx2;
                gx2  = gx3;
                gx3  = MathX.clip3_0_(refPicWidth1, x + dx + 4);
            }
        }
    }


    /**
     * Mean of the horizontal half sample on row y and the vertical half sample in column x + 1.
     * Rows are always clamped; the column test only chooses between the sliding window and
     * per-sample clamping.
     */
    public static void predictInterWxH_7( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        if ( x >= 2 && x + pw + 4 < width ) {
            int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
            int row0 = MathX.clip3_0_( height, y ) * width;
            int row1 = MathX.clip3_0_( height, y + 1 ) * width;
            int row2 = MathX.clip3_0_( height, y + 2 ) * width;
            int row3 = MathX.clip3_0_( height, y + 3 ) * width;

            int poff, sx, b, m;
            int b0, b1, b2, b3, b4, b5, m4;

            for ( int iy = 0; iy < ph; iy++ ) {
                poff = ( ( py + iy ) << 4 ) + px - 1;

                b = row0 + x;
                // index of the next sample entering the horizontal 6-tap window
                m4 = b + 4;
                b0 = ref[ b - 2 ] & 0xff;
                b1 = ref[ b - 1 ] & 0xff;
                b2 = ref[ b ] & 0xff;
                b3 = ref[ b + 1 ] & 0xff;
                b4 = ref[ b + 2 ] & 0xff;
                b5 = ref[ b + 3 ] & 0xff;

                for ( int ix = 0; ix < pw; ix++ ) {
                    sx = x + ix + 1;

                    b = b0 + 5 * ( ( b2 + b3 << 2 ) - ( b1 + b4 ) ) + b5 + 16 >> 5;
                    b = MathX.clip3_0_255( b );
                    // The window slides before m is computed, so b2 already holds row y at column
                    // x + ix + 1, the centre tap m needs.
                    b0 = b1;
                    b1 = b2;
                    b2 = b3;
                    b3 = b4;
                    b4 = b5;
                    b5 = ref[ m4++ ] & 0xff;

                    m = ( ref[ rowM2 + sx ] & 0xff ) - 5 * ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) + 20 * ( b2 + ( ref[ row1 + sx ] & 0xff ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5;
                    m = MathX.clip3_0_255( m );

                    prediction[++poff] = b + m + 1 >> 1;
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        } else {
            int maxX = width - 1;

            final int ch = height;
            int rowM2 = MathX.clip3_0_( ch, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( ch, y - 1 ) * width;
            int row0 = MathX.clip3_0_( ch, y ) * width;
            int row1 = MathX.clip3_0_( ch, y + 1 ) * width;
            int row2 = MathX.clip3_0_( ch, y + 2 ) * width;
            int row3 = MathX.clip3_0_( ch, y + 3 ) * width;

            int poff, sx, b, m;
            int b0, b1, b2, b3, b4, b5;

            for ( int iy = 0; iy < ph; iy++ ) {
                sx = MathX.clip3_0_( maxX, x + 1 );
                poff = ( ( py + iy ) << 4 ) + px - 1;

                b0 = ref[ row0 + MathX.clip3_0_( maxX, x - 2 ) ] & 0xff;
                b1 = ref[ row0 + MathX.clip3_0_( maxX, x - 1 ) ] & 0xff;
                b2 = ref[ row0 + MathX.clip3_0_( maxX, x ) ] & 0xff;
                b3 = ref[ row0 + sx ] & 0xff;
                b4 = ref[ row0 + MathX.clip3_0_( maxX, x + 2 ) ] & 0xff;
                b5 = ref[ row0 + MathX.clip3_0_( maxX, x + 3 ) ] & 0xff;

                for ( int ix = 0; ix < pw; ix++ ) {
                    b = b0 + 5 * ( ( b2 + b3 << 2 ) - ( b1 + b4 ) ) + b5 + 16 >> 5;
                    b = MathX.clip3_0_255( b );

                    // Here the window slides after m, so b3 is the row-y sample at column x + ix +
                    // 1.
                    m = ( ref[ rowM2 + sx ] & 0xff ) - 5 * ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) + 20 * ( b3 + ( ref[ row1 + sx ] & 0xff ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5;
                    m = MathX.clip3_0_255( m );

                    prediction[++poff] = b + m + 1 >> 1;

                    sx = MathX.clip3_0_( maxX, x + ix + 2 );
                    b0 = b1;
                    b1 = b2;
                    b2 = b3;
                    b3 = b4;
                    b4 = b5;
                    b5 = ref[ row0 + MathX.clip3_0_( maxX, x + ix + 4 ) ] & 0xff;
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( ch, y + iy + 4 ) * width;
            }
        }
    }

    /**
     * Vertical six-tap filter in column x over rows y - 2 to y + 3, clipped. The fast path applies
     * when both column and row ranges fit; otherwise rows, or both axes, are clamped.
     */
    public static void predictInterWxH_8( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        if ( x >= 0 && x + pw < width ) {
            if ( y >= 2 && y + ph + 4 <= height ) {
                int rowM2 = ( y - 2 ) * width;
                int rowM1 = rowM2 + width;
                int row0 = rowM1 + width;
                int row1 = row0 + width;
                int row2 = row1 + width;
                int row3 = row2 + width;

                int poff, sx;

                for ( int iy = 0; iy < ph; iy++ ) {
                    poff = ( ( py + iy ) << 4 ) + px - 1;
                    for ( int ix = 0; ix < pw; ix++ ) {
                        sx = x + ix;

                        prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                    }
                    rowM2 = rowM1;
                    rowM1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;
                    row3 += width;
                }
            } else {
                int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
                int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
                int row0 = MathX.clip3_0_( height, y ) * width;
                int row1 = MathX.clip3_0_( height, y + 1 ) * width;
                int row2 = MathX.clip3_0_( height, y + 2 ) * width;
                int row3 = MathX.clip3_0_( height, y + 3 ) * width;

                int poff, sx;

                for ( int iy = 0; iy < ph; iy++ ) {
                    poff = ( ( py + iy ) << 4 ) + px - 1;
                    for ( int ix = 0; ix < pw; ix++ ) {
                        sx = x + ix;

                        prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                    }
                    rowM2 = rowM1;
                    rowM1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;
                    row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
                }
            }
        } else {
            int maxX = width - 1;

            final int ch = height;
            int rowM2 = MathX.clip3_0_( ch, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( ch, y - 1 ) * width;
            int row0 = MathX.clip3_0_( ch, y ) * width;
            int row1 = MathX.clip3_0_( ch, y + 1 ) * width;
            int row2 = MathX.clip3_0_( ch, y + 2 ) * width;
            int row3 = MathX.clip3_0_( ch, y + 3 ) * width;

            int poff, sx;

            for ( int iy = 0; iy < ph; iy++ ) {
                poff = ( ( py + iy ) << 4 ) + px - 1;
                for ( int ix = 0; ix < pw; ix++ ) {
                    sx = MathX.clip3_0_( maxX, x + ix );

                    prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( ch, y + iy + 4 ) * width;
            }
        }
    }

    /**
     * Mean of the vertical half sample in column x and the centre half sample. vM2 to v3 are
     * unscaled vertical six-tap sums for columns x - 2 to x + 3. j filters them horizontally with
     * +512 >> 10, and v0 alone gives the vertical half sample.
     */
    public static void predictInterWxH_9( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
        int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
        int row0 = MathX.clip3_0_( height, y ) * width;
        int row1 = MathX.clip3_0_( height, y + 1 ) * width;
        int row2 = MathX.clip3_0_( height, y + 2 ) * width;
        int row3 = MathX.clip3_0_( height, y + 3 ) * width;

        int poff, h, j;

        // unscaled vertical 6-tap sums of the columns x-2 .. x+3 around the current sample
        int vM2, vM1, v0, v1, v2, v3;

        int c;

        // Rows are clamped up front; the column test picks sliding columns or per-column clamping.
        if ( x >= 2 && x + pw + 4 < width ) {
            for ( int iy = 0; iy < ph; iy++ ) {
                c = x - 2;
                vM2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                vM1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v0 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );

                // In this branch poff is used before it is incremented, so it starts at the first
                // output, unlike the branch below.
                poff = ( ( py + iy ) << 4 ) + px;
                final int poffEnd = poff + pw;

                for ( ; poff < poffEnd; poff++ ) {
                    j = MathX.clip3_0_255( vM2 + 5 * ( ( v0 + v1 << 2 ) - ( vM1 + v2 ) ) + v3 + 512 >> 10 );
                    h = MathX.clip3_0_255( v0 + 16 >> 5 );
                    prediction[ poff ] = h + j + 1 >> 1;

                    vM2 = vM1;
                    vM1 = v0;
                    v0 = v1;
                    v1 = v2;
                    v2 = v3;
                    // c reaches x + ix + 4, the column entering the window.
                    c++;
                    v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        } else {
            int maxX = width - 1;

            for ( int iy = 0; iy < ph; iy++ ) {
                c = MathX.clip3_0_( maxX, x - 2 );
                vM2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x - 1 );
                vM1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x );
                v0 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 1 );
                v1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 2 );
                v2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 3 );
                v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );

                poff = ( ( py + iy ) << 4 ) + px - 1;

                for ( int ix = 0; ix < pw; ix++ ) {
                    j = MathX.clip3_0_255( vM2 + 5 * ( ( v0 + v1 << 2 ) - ( vM1 + v2 ) ) + v3 + 512 >> 10 );
                    h = MathX.clip3_0_255( v0 + 16 >> 5 );
                    poff++;
                    prediction[ poff ] = h + j + 1 >> 1;

                    vM2 = vM1;
                    vM1 = v0;
                    v0 = v1;
                    v1 = v2;
                    v2 = v3;
                    c = MathX.clip3_0_( maxX, x + ix + 4 );
                    v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        }
    }


    /**
     * Centre half sample: vertical 6-tap intermediates filtered horizontally.
     */
    public static void predictInterWxH_10(
            final int[] prediction, final int width, final int height, final int partitionX, final int partitionY, final byte[] reference, final int referenceWidth, final int referenceHeight, final int x0, final int y0
    ) {
        // Vertical six-tap sums for columns x0 - 2 to x0 + 3 are filtered horizontally, and both
        // passes are normalised together by +512 >> 10. Row offsets are clamped up front and slide
        // down after each output row.
        int y0m2 = MathX.clip3_0_(referenceHeight, y0 - 2) * referenceWidth;
        int y0m1 = MathX.clip3_0_(referenceHeight, y0 - 1) * referenceWidth;
        int y0p0 = MathX.clip3_0_(referenceHeight, y0) * referenceWidth;
        int y0p1 = MathX.clip3_0_(referenceHeight, y0 + 1) * referenceWidth;
        int y0p2 = MathX.clip3_0_(referenceHeight, y0 + 2) * referenceWidth;
        int y0p3 = MathX.clip3_0_(referenceHeight, y0 + 3) * referenceWidth;

        if (x0 >= 2 && x0 + width + 4 < referenceWidth) {
            for (int y = 0; y < height; ++y) {
                // vertical filter for columns x = -2 .. 3
                int x = x0 - 2;
                int colM2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int colM1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col0 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);

                int p = (partitionY + y << 4) + partitionX;
                int pn = p + width;

                for (; p < pn; ++p) {
                    // filter parts x = -2 .. 3
                    prediction[p] = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);

                    colM2 = colM1;
                    colM1 = col0;
                    col0 = col1;
                    col1 = col2;
                    col2 = col3;
                    ++x;
                    col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                            - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                }

                y0m2 = y0m1;
                y0m1 = y0p0;
                y0p0 = y0p1;
                y0p1 = y0p2;
                y0p2 = y0p3;
                y0p3 = MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth;
            }
        } else {
            int x0p = referenceWidth - 1;

            for (int y = 0; y < height; ++y) {
                // vertical filter for columns x = -2 .. 3, clipped to the picture
                int x = MathX.clip3_0_(x0p, x0 - 2);
                int colM2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 - 1);
                int colM1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0);
                int col0 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 1);
                int col1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 2);
                int col2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 3);
                int col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);

                int p = (partitionY + y << 4) + partitionX;

                for (int i = 0; i < width; ++i) {
                    // filter parts x = -2 .. 3
                    prediction[p + i] = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);

                    colM2 = colM1;
                    colM1 = col0;
                    col0 = col1;
                    col1 = col2;
                    col2 = col3;
                    x = MathX.clip3_0_(x0p, x0 + i + 4);
                    col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                            - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                }

                y0m2 = y0m1;
                y0m1 = y0p0;
                y0p0 = y0p1;
                y0p1 = y0p2;
                y0p2 = y0p3;
                y0p3 = MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth;
            }
        }
    }

    /**
     * Average of the centre half sample and the vertical half sample of the next column.
     */
    public static void predictInterWxH_11(
            final int[] prediction, final int width, final int height, final int partitionX, final int partitionY, final byte[] reference, final int referenceWidth, final int referenceHeight, final int x0, final int y0
    ) {
        // The centre half sample is averaged with the vertical half sample in column x0 + 1.
        int y0m2 = MathX.clip3_0_(referenceHeight, y0 - 2) * referenceWidth;
        int y0m1 = MathX.clip3_0_(referenceHeight, y0 - 1) * referenceWidth;
        int y0p0 = MathX.clip3_0_(referenceHeight, y0) * referenceWidth;
        int y0p1 = MathX.clip3_0_(referenceHeight, y0 + 1) * referenceWidth;
        int y0p2 = MathX.clip3_0_(referenceHeight, y0 + 2) * referenceWidth;
        int y0p3 = MathX.clip3_0_(referenceHeight, y0 + 3) * referenceWidth;

        if (x0 >= 2 && x0 + width + 4 < referenceWidth) {
            for (int y = 0; y < height; ++y) {
                // vertical filter for columns x = -2 .. 3
                int x = x0 - 2;
                int colM2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int colM1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col0 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                ++x;
                int col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);

                int p = (partitionY + y << 4) + partitionX;
                int pn = p + width;

                for (; p < pn; ++p) {
                    int j = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);
                    // col1 holds the vertical sum at column x0 + 1 for this output, so +16 >> 5
                    // gives that column's half sample.
                    int h = MathX.clip3_0_255(col1 + 16 >> 5);

                    prediction[p] = h + j + 1 >> 1;

                    colM2 = colM1;
                    colM1 = col0;
                    col0 = col1;
                    col1 = col2;
                    col2 = col3;
                    ++x;
                    col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                            - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                }

                y0m2 = y0m1;
                y0m1 = y0p0;
                y0p0 = y0p1;
                y0p1 = y0p2;
                y0p2 = y0p3;
                y0p3 = MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth;
            }
        } else {
            int x0p = referenceWidth - 1;

            for (int y = 0; y < height; ++y) {
                // vertical filter for columns x = -2 .. 3, clipped to the picture
                int x = MathX.clip3_0_(x0p, x0 - 2);
                int colM2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 - 1);
                int colM1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0);
                int col0 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 1);
                int col1 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 2);
                int col2 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                x = MathX.clip3_0_(x0p, x0 + 3);
                int col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                        - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);

                int p = (partitionY + y << 4) + partitionX;

                for (int i = 0; i < width; ++i) {
                    int j = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);
                    int h = MathX.clip3_0_255(col1 + 16 >> 5);

                    prediction[p + i] = h + j + 1 >> 1;

                    colM2 = colM1;
                    colM1 = col0;
                    col0 = col1;
                    col1 = col2;
                    col2 = col3;
                    x = MathX.clip3_0_(x0p, x0 + i + 4);
                    col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                            - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                }

                y0m2 = y0m1;
                y0m1 = y0p0;
                y0p0 = y0p1;
                y0p1 = y0p2;
                y0p2 = y0p3;
                y0p3 = MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth;
            }
        }
    }

    /**
     * Average of the vertical half sample and the full sample below it.
     */
    public static void predictInterWxH_12(
            final int[] prediction, final int width, final int height, final int partitionX, final int partitionY, final byte[] reference, final int referenceWidth, final int referenceHeight, final int x0, final int y0
    ) {
        // Column by column: b, h, m, s, g and q hold rows y0 - 2 to y0 + 3 and slide down one row
        // per output. The clipped vertical half sample is averaged with s, the full sample one row
        // below.
        if (y0 >= 2 && y0 + height + 4 <= referenceHeight) {
            if (x0 >= 0 && x0 + width < referenceWidth) {
                for (int x = 0; x < width; ++x) {
                    int pix0 = (y0 - 2) * referenceWidth + x0 + x;
                    int b = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int h = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int m = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int s = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int g = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int q = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int p = (partitionY << 4) + partitionX + x;
                    int pn = p + (height << 4);

                    for (; p < pn; p += 16) {
                        // filter parts y = -2 .. 3
                        int a = MathX.clip3_0_255(b + 5 * ((m + s << 2) - (h + g)) + q + 16 >> 5);

                        // s is the sample at the row after the current output row.
                        prediction[p] = a + s + 1 >> 1;

                        b = h;
                        h = m;
                        m = s;
                        s = g;
                        g = q;

                        q = (reference[pix0] & 0xff); pix0 += referenceWidth;
                    }
                }
            } else {
                // Rows fit, so only the column is clamped, once per output column.
                int x0p = referenceWidth - 1;

                for (int x = 0; x < width; ++x) {
                    int pix0 = (y0 - 2) * referenceWidth + MathX.clip3_0_(x0p, x0 + x);
                    int b = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int h = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int m = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int s = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int g = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int q = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int p = partitionY * 16 + partitionX + x;

                    for (int y = 0; y < height; ++y, p += 16) {
                        // filter parts y = -2 .. 3
                        int a = MathX.clip3_0_255(b + 5 * ((m + s << 2) - (h + g)) + q + 16 >> 5);

                        prediction[p] = a + s + 1 >> 1;

                        b = h;
                        h = m;
                        m = s;
                        s = g;
                        g = q;

                        q = (reference[pix0] & 0xff); pix0 += referenceWidth;
                    }
                }
            }
        } else {
            // Rows leave the picture, so each tap row is clamped separately, as is the column.
            int x0p = referenceWidth - 1;

            for (int x = 0; x < width; ++x) {
                int pix0 = MathX.clip3_0_(x0p, x0 + x);
                int b = (reference[MathX.clip3_0_(referenceHeight, y0 - 2) * referenceWidth + pix0] & 0xff);

                int h = (reference[MathX.clip3_0_(referenceHeight, y0 - 1) * referenceWidth + pix0] & 0xff);

                int m = (reference[MathX.clip3_0_(referenceHeight, y0) * referenceWidth + pix0] & 0xff);

                int s = (reference[MathX.clip3_0_(referenceHeight, y0 + 1) * referenceWidth + pix0] & 0xff);

                int g = (reference[MathX.clip3_0_(referenceHeight, y0 + 2) * referenceWidth + pix0] & 0xff);

                int q = (reference[MathX.clip3_0_(referenceHeight, y0 + 3) * referenceWidth + pix0] & 0xff);

                int p = partitionY * 16 + partitionX + x;

                for (int y = 0; y < height; ++y, p += 16) {
                    // filter parts y = -2 .. 3
                    int a = MathX.clip3_0_255(b + 5 * ((m + s << 2) - (h + g)) + q + 16 >> 5);

                    prediction[p] = a + s + 1 >> 1;

                    b = h;
                    h = m;
                    m = s;
                    s = g;
                    g = q;

                    q = (reference[MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth + pix0] & 0xff);
                }
            }
        }
    }


    /**
     * Quarter-sample luma prediction: average of the horizontal half-sample on
     * row y0 + 1 and the vertical half-sample in the current column.
     */
    public static void predictInterWxH_13(final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] source, final int sw, final int sh, final int x0, final int y0) {
        /**
         * rows
         */
        int gw_2 = MathX.clip3_0_(sh, y0 - 2) * sw; /* aka row 0 */
        int gw_1 = MathX.clip3_0_(sh, y0 - 1) * sw; /* aka row 1 */
        int gw0 = MathX.clip3_0_(sh, y0 + 0) * sw; /* aka row 2*/
        int gw1 = MathX.clip3_0_(sh, y0 + 1) * sw; /* aka row 3*/
        int gw2 = MathX.clip3_0_(sh, y0 + 2) * sw; /* aka row 4*/
        int gw3 = MathX.clip3_0_(sh, y0 + 3) * sw; /* aka row 5 */

        // The horizontal window runs along row y0 + 1 (gw1). M, its centre, doubles as the row-(y0
        // + 1) tap of the vertical filter in the current column.
        if (x0 >= 2 && x0 + pw + 4 < sw) {
            for (int iy = 0; iy < ph; ++iy) {
                int gwx0 = gw1 + x0;
                int gwx4 = gwx0 + 4 - 1;

                int K = source[gwx0 - 2] & 0xff;
                int L = source[gwx0 - 1] & 0xff;
                int M = source[gwx0 + 0] & 0xff;
                int N = source[gwx0 + 1] & 0xff;
                int P = source[gwx0 + 2] & 0xff;
                int Q = source[gwx0 + 3] & 0xff;
                int poff = (((py + iy) << 4) + px) - 1; // incremented before each store
                for (int ix = 0; ix < pw; ++ix) {
                    final int gx0 = x0 + ix;

                    final int s = MathX.clip3_0_255(K + 5 * ((M + N << 2) - (L + P)) + Q + 16 >> 5);
                    // h_1_0 reads M for row y0 + 1 before the window slides, keeping the vertical
                    // filter on column x0 + ix.
                    final int h_1_0 = MathX.clip3_0_255(
                            (source[gw_2 + gx0] & 0xff) + 5 * ((M + (source[gw0 + gx0] & 0xff) << 2) - ((source[gw_1 + gx0] & 0xff) + (source[gw2 + gx0] & 0xff))) + (source[gw3 + gx0] & 0xff) + 16 >> 5);

                    prediction[++poff] = h_1_0 + s + 1 >> 1;

                    K = L;
                    L = M;
                    M = N;
                    N = P;
                    P = Q;
                    Q = source[++gwx4] & 0xff;
                }
                gw_2 = gw_1; // 0<--1
                gw_1 = gw0; // 1<--2
                gw0 = gw1; // 2<--3
                gw1 = gw2; // 3<--4
                gw2 = gw3; // 4<--5
                gw3 = MathX.clip3_0_(sh, y0 + iy + 4) * sw; // 5
            }
        } else {
            final int maxX = sw - 1;

            for (int iy = 0; iy < ph; ++iy) {
                // Near a side edge every tap is clamped, and gx0 advances with the window so the
                // vertical filter stays on the current column.
                int gx0 = MathX.clip3_0_(maxX, x0);
                int K = source[gw1 + MathX.clip3_0_(maxX, x0 - 2)] & 0xff;
                int L = source[gw1 + MathX.clip3_0_(maxX, x0 - 1)] & 0xff;
                int M = source[gw1 + gx0] & 0xff;
                int N = source[gw1 + MathX.clip3_0_(maxX, x0 + 1)] & 0xff;
                int P = source[gw1 + MathX.clip3_0_(maxX, x0 + 2)] & 0xff;
                int Q = source[gw1 + MathX.clip3_0_(maxX, x0 + 3)] & 0xff;
                int poff = (((py + iy) << 4) + px) - 1; // incremented before each store
                for (int ix = 0; ix < pw; ++ix) {
                    final int s = MathX.clip3_0_255(K + 5 * ((M + N << 2) - (L + P)) + Q + 16 >> 5);
                    final int h_1_0 = MathX.clip3_0_255(
                            (source[gw_2 + gx0] & 0xff) + 5 * ((M + (source[gw0 + gx0] & 0xff) << 2) - ((source[gw_1 + gx0] & 0xff) + (source[gw2 + gx0] & 0xff))) + (source[gw3 + gx0] & 0xff) + 16 >> 5);

                    prediction[++poff] = h_1_0 + s + 1 >> 1;

                    gx0 = MathX.clip3_0_(maxX, x0 + ix + 1);
                    K = L;
                    L = M;
                    M = N;
                    N = P;
                    P = Q;
                    Q = source[gw1 + MathX.clip3_0_(maxX, x0 + ix + 4)] & 0xff;
                }
                gw_2 = gw_1; // 0<--1
                gw_1 = gw0; // 1<--2
                gw0 = gw1; // 2<--3
                gw1 = gw2; // 3<--4
                gw2 = gw3; // 4<--5
                gw3 = MathX.clip3_0_(sh, y0 + iy + 4) * sw; // 5
            }
        }
    }

    /**
     * Quarter-sample luma prediction: average of the centre half-sample and
     * the horizontal half-sample on row y0 + 1.
     */
    public static void predictInterWxH_14(final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] source, final int sw, final int sh, final int x0, final int y0) {
        /*
         * columns
         */
        final int maxX = sw - 1;
        // Column by column like predictInterWxH_6, but the horizontal half sample comes from row
        // y0 + 1 (row1) instead of row y0.
        int gx_2 = MathX.clip3_0_(maxX, x0 - 2); // col 0
        int gx_1 = MathX.clip3_0_(maxX, x0 - 1); // col 1
        int gx0 = MathX.clip3_0_(maxX, x0 + 0); // col 2
        int gx1 = MathX.clip3_0_(maxX, x0 + 1); // col 3
        int gx2 = MathX.clip3_0_(maxX, x0 + 2); // col 4
        int gx3 = MathX.clip3_0_(maxX, x0 + 3); // col 5

        if (y0 >= 2 && y0 + ph + 4 <= sh) {
            for (int ix = 0; ix < pw; ++ix) {
                int rowOffset = (y0 - 2) * sw;
                int row_2 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);
                rowOffset += sw;
                int row_1 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);
                rowOffset += sw;
                int row0 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);
                rowOffset += sw;
                int row1 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);
                rowOffset += sw;
                int row2 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);
                rowOffset += sw;
                int row3 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);

                int poff = (py * 16 + px) + ix;
                for (int iy = 0; iy < ph; ++iy) {
                    // j_2_1 filters the six horizontal sums vertically with +512 >> 10; h_2_1
                    // scales row1 alone with +16 >> 5.
                    final int j_2_1 = MathX.clip3_0_255(row_2 + 5 * ((row0 + row1 << 2) - (row_1 + row2)) + row3 + 512 >> 10);
                    final int h_2_1 = MathX.clip3_0_255(row1 + 16 >> 5);

                    prediction[poff] = h_2_1 + j_2_1 + 1 >> 1;

                    row_2 = row_1;
                    row_1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;
                    rowOffset += sw;
                    row3 = (source[rowOffset + gx_2] & 0xff) - 5 * ((source[rowOffset + gx_1] & 0xff) + (source[rowOffset + gx2] & 0xff)) + 20 * ((source[rowOffset + gx0] & 0xff) + (source[rowOffset + gx1] & 0xff)) + (source[rowOffset + gx3] & 0xff);

                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0 = gx1;
                gx1 = gx2;
                gx2 = gx3;
                gx3 = MathX.clip3_0_(maxX, x0 + ix + 4);
            }
        } else {
            for (int ix = 0; ix < pw; ++ix) {
                int gy = MathX.clip3_0_(sh, y0 - 2) * sw;
                int row_2 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                gy = MathX.clip3_0_(sh, y0 - 1) * sw;
                int row_1 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                gy = MathX.clip3_0_(sh, y0 + 0) * sw;
                int row0 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                gy = MathX.clip3_0_(sh, y0 + 1) * sw;
                int row1 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                gy = MathX.clip3_0_(sh, y0 + 2) * sw;
                int row2 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                gy = MathX.clip3_0_(sh, y0 + 3) * sw;
                int row3 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);

                int poff = (py * 16 + px) + ix;
                for (int iy = 0; iy < ph; ++iy) {
                    final int j_2_1 = MathX.clip3_0_255(row_2 + 5 * ((row0 + row1 << 2) - (row_1 + row2)) + row3 + 512 >> 10);
                    final int h_2_1 = MathX.clip3_0_255(row1 + 16 >> 5);

                    prediction[poff] = h_2_1 + j_2_1 + 1 >> 1;

                    row_2 = row_1;
                    row_1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;

                    gy = MathX.clip3_0_(sh, (y0 + iy + 4)) * sw;
                    row3 = (source[gy + gx_2] & 0xff) - 5 * ((source[gy + gx_1] & 0xff) + (source[gy + gx2] & 0xff)) + 20 * ((source[gy + gx0] & 0xff) + (source[gy + gx1] & 0xff)) + (source[gy + gx3] & 0xff);
                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0 = gx1;
                gx1 = gx2;
                gx2 = gx3;
                gx3 = MathX.clip3_0_(maxX, x0 + ix + 4);
            }
        }
    }

    /**
     * Quarter-sample luma prediction: average of the horizontal half-sample on
     * row y0 + 1 and the vertical half-sample in the next column.
     */
    public static void predictInterWxH_15(final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] source, final int sw, final int sh, final int x0, final int y0) {
        /*
         * rows
         */
        int gw_2 = MathX.clip3_0_(sh, y0 - 2) * sw; /* aka row 0 */
        int gw_1 = MathX.clip3_0_(sh, y0 - 1) * sw; /* aka row 1 */
        int gw0 = MathX.clip3_0_(sh, y0 + 0) * sw; /* aka row 2*/
        int gw1 = MathX.clip3_0_(sh, y0 + 1) * sw; /* aka row 3*/
        int gw2 = MathX.clip3_0_(sh, y0 + 2) * sw; /* aka row 4*/
        int gw3 = MathX.clip3_0_(sh, y0 + 3) * sw; /* aka row 5 */

        // Same row-(y0 + 1) window as predictInterWxH_13, but the vertical filter runs in column
        // x0 + ix + 1, whose row-(y0 + 1) sample is N.
        if (x0 >= 2 && x0 + pw + 4 < sw) {
            for (int iy = 0; iy < ph; ++iy) {
                int gwx0 = gw1 + x0;
                int gwx4 = gwx0 + 4 - 1;

                int K = source[gwx0 - 2] & 0xff;
                int L = source[gwx0 - 1] & 0xff;
                int M = source[gwx0 + 0] & 0xff;
                int N = source[gwx0 + 1] & 0xff;
                int P = source[gwx0 + 2] & 0xff;
                int Q = source[gwx0 + 3] & 0xff;
                int poff = (((py + iy) << 4) + px) - 1; // incremented before each store

                for (int ix = 0; ix < pw; ++ix) {
                    final int gx1 = x0 + ix + 1;

                    final int s = MathX.clip3_0_255(K + 5 * ((M + N << 2) - (L + P)) + Q + 16 >> 5);
                    // m uses N as the row-(y0 + 1) tap, so it must be computed before N shifts
                    // into M.
                    final int m = MathX.clip3_0_255((source[gw_2 + gx1] & 0xff) - 5 * ((source[gw_1 + gx1] & 0xff) + (source[gw2 + gx1] & 0xff)) + 20 * ((source[gw0 + gx1] & 0xff) + N) + (source[gw3 + gx1] & 0xff) + 16 >> 5);

                    prediction[++poff] = m + s + 1 >> 1;

                    K = L;
                    L = M;
                    M = N;
                    N = P;
                    P = Q;
                    Q = source[++gwx4] & 0xff;
                }
                gw_2 = gw_1; // 0<--1
                gw_1 = gw0; // 1<--2
                gw0 = gw1; // 2<--3
                gw1 = gw2; // 3<--4
                gw2 = gw3; // 4<--5
                gw3 = MathX.clip3_0_(sh, y0 + iy + 4) * sw; // 5
            }
        } else {
            final int maxX = sw - 1;

            for (int iy = 0; iy < ph; ++iy) {
                // gx1 is clamped and advanced per output so it stays one column right of the
                // current sample.
                int gx1 = MathX.clip3_0_(maxX, x0 + 1);
                int K = source[gw1 + MathX.clip3_0_(maxX, x0 - 2)] & 0xff;
                int L = source[gw1 + MathX.clip3_0_(maxX, x0 - 1)] & 0xff;
                int M = source[gw1 + MathX.clip3_0_(maxX, x0)] & 0xff;
                int N = source[gw1 + gx1] & 0xff;
                int P = source[gw1 + MathX.clip3_0_(maxX, x0 + 2)] & 0xff;
                int Q = source[gw1 + MathX.clip3_0_(maxX, x0 + 3)] & 0xff;
                int poff = (((py + iy) << 4) + px) - 1; // incremented before each store
                for (int ix = 0; ix < pw; ++ix) {
                    final int s = MathX.clip3_0_255(K + 5 * ((M + N << 2) - (L + P)) + Q + 16 >> 5);
                    final int m = MathX.clip3_0_255((source[gw_2 + gx1] & 0xff) - 5 * ((source[gw_1 + gx1] & 0xff) + (source[gw2 + gx1] & 0xff)) + 20 * ((source[gw0 + gx1] & 0xff) + N) + (source[gw3 + gx1] & 0xff) + 16 >> 5);

                    prediction[++poff] = m + s + 1 >> 1;

                    gx1 = MathX.clip3_0_(maxX, (x0 + ix + 1) + 1);
                    K = L;
                    L = M;
                    M = N;
                    N = P;
                    P = Q;
                    Q = source[gw1 + MathX.clip3_0_(maxX, x0 + ix + 4)] & 0xff;
                }
                gw_2 = gw_1; // 0<--1
                gw_1 = gw0; // 1<--2
                gw0 = gw1; // 2<--3
                gw1 = gw2; // 3<--4
                gw2 = gw3; // 4<--5
                gw3 = MathX.clip3_0_(sh, y0 + iy + 4) * sw; // 5
            }
        }
    }

    /**
     * Bilinear prediction of the Cb and Cr planes from an eighth-sample motion
     * vector.
     */
    public static void predictInterChromasWxH(final Macroblock16Prediction mbp, final int pw, final int ph, final int px, final int py, final byte[][] reference, final int width, final int height, final int x0, final int y0, final int mvX, final int mvY) {
        // >> 3 floors the vector and & 7 gives the eighth-sample fraction, so mvX -3 means one
        // sample left plus 5/8. Four weights summing to 64 blend the sample at the integer
        // position with the samples right, below and below-right. xFrac 2 and yFrac 4 give weights
        // 24, 8, 24 and 8.
        final int xInt = mvX >> 3;
        final int yInt = mvY >> 3;
        final int xFrac = mvX & 7;
        final int yFrac = mvY & 7;

        final int maxX = width - 1;
        final int maxY = height - 1;

        // ax, bx and the row offsets aw and cw are clamped, so the first 2x2 window of each row is
        // valid even at edges.
        int ax = MathX.clip3_0_(maxX, x0 + xInt + 0);
        int bx = MathX.clip3_0_(maxX, x0 + xInt + 1);
        int aw = MathX.clip3_0_(maxY, y0 + yInt + 0) * width;
        int cw = MathX.clip3_0_(maxY, y0 + yInt + 1) * width;

        final int da = (8 - xFrac) * (8 - yFrac);
        final int db = xFrac * (8 - yFrac);
        final int dc = (8 - xFrac) * yFrac;
        final int dd = xFrac * yFrac;

        // xx and yy are the column and row just past the first window, the first new samples read
        // as it slides.
        final int xx = x0 + xInt + 2;
        final int yy = y0 + yInt + 2;

        final int[] cbPrediction = mbp.cb;
        final int[] crPrediction = mbp.cr;

        final byte[] cbRef = reference[1];
        final byte[] crRef = reference[2];

        // Fast path when all later columns fit; rows are clamped only when the row test fails.
        if (xx >= 0 && xx + pw < width) {
            if (yy >= 0 && yy + ph < height) {
                for (int iy = 0; iy < ph; ++iy) {
                    int a1 = cbRef[aw + ax] & 0xff;
                    int b1 = cbRef[aw + bx] & 0xff;
                    int c1 = cbRef[cw + ax] & 0xff;
                    int d1 = cbRef[cw + bx] & 0xff;

                    int a2 = crRef[aw + ax] & 0xff;
                    int b2 = crRef[aw + bx] & 0xff;
                    int c2 = crRef[cw + ax] & 0xff;
                    int d2 = crRef[cw + bx] & 0xff;

                    int poff = ((py + iy) << 3) + px;
                    // After each output, the right column becomes the left one and _bx loads the
                    // next column for both planes.
                    for (int poffn = poff + pw, _bx = xx; poff < poffn; ++_bx) {
                        // Rounded weighted sum: flat 100 gives (64 * 100 + 32) >> 6 = 100.
                        cbPrediction[poff] = da * a1 + db * b1 + dc * c1 + dd * d1 + 32 >> 6;
                        crPrediction[poff] = da * a2 + db * b2 + dc * c2 + dd * d2 + 32 >> 6;

                        a1 = b1;
                        c1 = d1;
                        a2 = b2;
                        c2 = d2;

                        b1 = cbRef[aw + _bx] & 0xff;
                        d1 = cbRef[cw + _bx] & 0xff;
                        b2 = crRef[aw + _bx] & 0xff;
                        d2 = crRef[cw + _bx] & 0xff;

                        ++poff;
                    }
                    // The lower row becomes the next upper row, and cw moves to row yy + iy, one
                    // below it.
                    aw = cw;
                    cw = (yy + iy) * width;
                }
            } else {
                for (int iy = 0; iy < ph; ++iy) {
                    int a1 = cbRef[aw + ax] & 0xff;
                    int b1 = cbRef[aw + bx] & 0xff;
                    int c1 = cbRef[cw + ax] & 0xff;
                    int d1 = cbRef[cw + bx] & 0xff;

                    int a2 = crRef[aw + ax] & 0xff;
                    int b2 = crRef[aw + bx] & 0xff;
                    int c2 = crRef[cw + ax] & 0xff;
                    int d2 = crRef[cw + bx] & 0xff;

                    int poff = ((py + iy) << 3) + px;
                    for (int poffn = poff + pw, _bx = xx; poff < poffn; ++_bx) {
                        cbPrediction[poff] = da * a1 + db * b1 + dc * c1 + dd * d1 + 32 >> 6;
                        crPrediction[poff] = da * a2 + db * b2 + dc * c2 + dd * d2 + 32 >> 6;

                        a1 = b1;
                        c1 = d1;
                        a2 = b2;
                        c2 = d2;

                        b1 = cbRef[aw + _bx] & 0xff;
                        d1 = cbRef[cw + _bx] & 0xff;
                        b2 = crRef[aw + _bx] & 0xff;
                        d2 = crRef[cw + _bx] & 0xff;

                        ++poff;
                    }
                    aw = cw;
                    cw = MathX.clip3_0_(maxY, yy + iy) * width;
                }
            }
        } else {
            // Near a side edge the incoming column is clamped per sample; rows are clamped in
            // every case here.
            for (int iy = 0; iy < ph; ++iy) {
                int a1 = cbRef[aw + ax] & 0xff;
                int b1 = cbRef[aw + bx] & 0xff;
                int c1 = cbRef[cw + ax] & 0xff;
                int d1 = cbRef[cw + bx] & 0xff;

                int a2 = crRef[aw + ax] & 0xff;
                int b2 = crRef[aw + bx] & 0xff;
                int c2 = crRef[cw + ax] & 0xff;
                int d2 = crRef[cw + bx] & 0xff;

                final int poff = ((py + iy) << 3) + px;
                for (int ix = 0; ix < pw; ++ix) {
                    cbPrediction[poff + ix] = da * a1 + db * b1 + dc * c1 + dd * d1 + 32 >> 6;
                    crPrediction[poff + ix] = da * a2 + db * b2 + dc * c2 + dd * d2 + 32 >> 6;

                    a1 = b1;
                    c1 = d1;
                    a2 = b2;
                    c2 = d2;

                    // xx + ix is the column just right of the current window.
                    final int _bx = MathX.clip3_0_(maxX, xx + ix);
                    b1 = cbRef[aw + _bx] & 0xff;
                    d1 = cbRef[cw + _bx] & 0xff;
                    b2 = crRef[aw + _bx] & 0xff;
                    d2 = crRef[cw + _bx] & 0xff;
                }
                aw = cw;
                cw = MathX.clip3_0_(maxY, yy + iy) * width;
            }
        }
    }

    /*
     * block maps
     */
    /**
     * Specifies the map of 4x4 block indexes in the given 8x8 block scanned in
     * raster order.
     */
    public static final int[][] MAP_4x4_IN_8x8 =
            VideoPrediction.MAP_4x4_IN_8x8_IN_RASTER_ORDER;

    /**
     * Specifies the map of 4x4 block indexes in the given 16x16 block scanned
     * in raster order.
     */
    public static final int[][] MAP_4x4_IN_16x16 =
            VideoPrediction.create(
            VideoPrediction.MAP_4x4_IN_16x16_IN_RASTER_ORDER,
            Configuration.MAP_BLOCK_4x4_IN_16x16
            );

    /**
     * Specifies the map of 8x8 block indexes in the given 16x16 block scanned
     * in raster order.
     */
    public static final int[][] MAP_8x8_IN_16x16 = VideoPrediction.MAP_8x8_IN_16x16_IN_RASTER_ORDER;

    /**
     * Specifies the map of 4x4 block indexes in the given 4x4 block.
     */
    public static final int[] MAP_4x4_IN_4x4 = VideoPrediction.MAP_4x4_IN_4x4_IN_RASTER_ORDER;

    /**
     * Specifies the map of 8x8 block indexes in the given 8x8 block.
     */
    public static final int[] MAP_8x8_IN_8x8 = VideoPrediction.MAP_8x8_IN_8x8_IN_RASTER_ORDER;

    /**
     * The private constructor keeps the class, which has only static members, from being
     * instantiated.
     */
    private H264Prediction() {
    }

}
