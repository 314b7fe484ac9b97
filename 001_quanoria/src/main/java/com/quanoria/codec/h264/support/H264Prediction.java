package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.SliceData;

/**
 * Static intra luma prediction helpers. Each values array is a row-major block, so in a 4x4 block
 * index 4 is row 1, column 0. The ctx.top and ctx.left buffers are shared scratch space that every
 * call overwrites.
 */
public final class H264Prediction {

    /**
     * With constrained intra prediction on, a neighbour whose type value is below mbType is
     * reported as unavailable (-1). Negative addresses pass through unchanged, and so does
     * everything when the flag is 0.
     */
    public static int correctNeighbourMacroblockAddress(final SliceData slice, final int neighbourMbAddress, final int mbType) {
        if (neighbourMbAddress < 0) {
            return neighbourMbAddress; // not available
        }

        if (slice.header.pps.constrained_intra_pred_flag == 0) {
            return neighbourMbAddress;
        }

        final Macroblock nmb = slice.macroblocks[neighbourMbAddress];
        // A neighbour slot with no macroblock object keeps its address, so it counts as available.
        if ((nmb != null) && (nmb.type < mbType)) {
            return -1;
        }

        return neighbourMbAddress;
    }

    /**
     * Returns true when the four samples past the block's top-right corner must be replaced by
     * copies of top[3]. For blocks 0, 1 and 4 those samples lie in the macroblock above, so this
     * follows bAvailable. For 3, 7, 11, 13 and 15 they are always replaced. For block 5 the answer
     * depends on the neighbour looked up with index 2. All other blocks read them from luma.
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
                return slice.getNeighbourMacroblockAddress(2, address) < 0;
            } else {
                return true;
            }
        default:
            return false;
        }
    }

    /**
     * The 8x8 counterpart of correctTopLeftPrediction4x4. It works on blocks 0..3, and a true
     * result means top[8..15] get copies of top[7].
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
     * Maps a coded remainder to a mode. A negative remainder means the predicted mode is used as
     * is. Otherwise the predicted mode is skipped, so remainders 0..7 cover the eight other modes
     * of 0..8. With a predicted mode of 2, a remainder of 1 gives 1 and a remainder of 2 gives 3.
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

        final int neighbourA = Configuration.LEFT_NEIGHBOUR_4x4[i];
        final int neighbourB = Configuration.TOP_NEIGHBOUR_4x4[i];

        // Neighbour indices below 16 lie inside the current macroblock and are always available.
        // Higher indices depend on the neighbour macroblock address being non-negative.
        final boolean bA = neighbourA < 16 || nmbA >= 0; // is available?
        final boolean bB = neighbourB < 16 || nmbB >= 0;

        // rem_pred_mode is indexed with neighbour indices of 16 or more, so it must hold entries
        // for neighbouring macroblocks beyond the first 16. If either neighbour is missing, the
        // predicted mode falls back to 2.
        final int predIntraPredMode = bA && bB ? Math.min(rem_pred_mode[neighbourA], rem_pred_mode[neighbourB]) : 2;
        // The final mode is written back over the coded value in place. Later blocks read this
        // entry as a neighbour's mode, so blocks must be processed in index order.
        rem_pred_mode[i] = deriveIntraPredMode(predIntraPredMode, rem_pred_mode[i]);

        // This switch has no default branch, so a mode outside 0..8 leaves values as it was.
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
            VideoPrediction.predictIntraDC(//
                    values,
                    luma, bx, by, ctx.picWidthInSamplesL,
                    bA, bB, 4, 3);
            break;
        // When the upper-right samples are unavailable, top[4..7] repeat top[3], because diagonal
        // down-left reads all eight top entries.
        case 3: {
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
            predictIntra4x4DiagonalDownLeft(//
                    values,
                    top);
            break;
        }
        case 4:
            // Reading from bx - 1 makes top[0] the top-left corner sample and top[1..4] the four
            // samples above the block.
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
            // Only the corner and three samples above are needed here, so four entries are read,
            // starting at bx - 1.
            predictIntra4x4HorizontalDown(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL),
                    VideoBlock.getTopNeighbours4(ctx.top, luma, bx - 1, by, ctx.picWidthInSamplesL));
            break;
        case 7:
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
            predictIntra4x4HorizontalUp(//
                    values,
                    VideoBlock.getLeftNeighbours4(ctx.left, luma, bx, by, ctx.picWidthInSamplesL));
            break;
        }

    }

    /**
     * Each anti-diagonal, where column plus row is constant, shares one value, hence the copies.
     * Every entry applies the three-tap filter (a + 2b + c + 2) >> 2, written as two rounded pair
     * sums. For top samples 10, 20 and 30 this gives (31 + 51) >> 2 = 20.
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
        // The last entry has no top[8], so top[7] is weighted three times: (top[6] + 3*top[7] + 2)
        // >> 2.
        values[15] = (t_6_7 + (t_07 << 1) + 1) >> 2;
    }

    /**
     * top[0] is the corner sample, so _M_1 pairs the corner with left[0]. Entries on the same
     * diagonal, where column minus row is constant, are copies.
     */
    public static void predictIntra4x4DiagonalDownRight(final int[] values, final int[] left, final int[] top) {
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
     * Rows 2 and 3 repeat rows 0 and 1 shifted right by one column. Only their first column is
     * computed from the left samples.
     */
    public static void predictIntra4x4VerticalRight(final int[] values, final int[] left, final int[] top) {
        final int _M_1 = top[0] + left[0] + 1;
        final int _0_1 = left[0] + left[1] + 1;
        final int _1_2 = left[1] + left[2] + 1;
        final int t_0_1 = top[0] + top[1] + 1;
        final int t_1_2 = top[1] + top[2] + 1;
        final int t_2_3 = top[2] + top[3] + 1;
        final int t_3_4 = top[3] + top[4] + 1;
        values[0] = t_0_1 >> 1;
        values[1] = t_1_2 >> 1;
        values[2] = t_2_3 >> 1;
        values[3] = t_3_4 >> 1;
        values[4] = (_M_1 + t_0_1) >> 2;
        values[5] = (t_0_1 + t_1_2) >> 2;
        values[6] = (t_1_2 + t_2_3) >> 2;
        values[7] = (t_2_3 + t_3_4) >> 2;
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
     * Each row repeats the row above it shifted right by two columns. Only the first two columns
     * of each row are computed.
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
     * Row 2 is row 0 shifted left by one, and row 3 is row 1 shifted left by one. top must hold at
     * least seven entries.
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
        values[15] = (t_4_5 + top[5] + top[6] + 1) >> 2;
    }

    /**
     * Positions past the last left sample are filled with left[3] itself. Entry 7 weights left[3]
     * three times.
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
        values[7] = (_2_3 + (_3 << 1) + 1) >> 2;
        values[8] = values[6];
        values[9] = values[7];
        values[10] = _3;
        values[11] = _3;
        values[12] = _3;
        values[13] = _3;
        values[14] = _3;
        values[15] = _3;
    }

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

        // Indices below 4 lie inside the current macroblock, and anything else depends on the bnbs
        // entries.
        final int neighbourA = Configuration.LEFT_NEIGHBOUR_2x2[i];
        final int neighbourB = Configuration.TOP_NEIGHBOUR_2x2[i];

        final boolean bA = neighbourA < 4 || bnbs[0] >= 0; // LEFT A
        final boolean bB = neighbourB < 4 || bnbs[1] >= 0; // TOP B

        final boolean bC = neighbourCIsAvailable(i, bnbs);

        final boolean bD = neighbourDIsAvailable(i, bnbs);

        final int predIntraPredMode = bA && bB ? Math.min(rem_pred_mode[neighbourA], rem_pred_mode[neighbourB]) : 2;
        rem_pred_mode[i] = deriveIntraPredMode(predIntraPredMode, rem_pred_mode[i]);

        switch (rem_pred_mode[i]) {
        case 0:
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);
            final int[] firstFly0 = ctx.top;
            // When bC is false, the corner value fed to the filter is replaced by the first
            // neighbour sample. The same fallback is used throughout this method.
            VideoPrediction.predictIntra8x8Vertical(//
                    values,
                    filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF
                                    : firstFly0[0], firstFly0, bD));
            break;
        case 1:
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            final int[] firstFly = ctx.left;
            VideoPrediction.predictIntra8x8Horizontal(//
                    values,
                    filterLeftSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF
                                    : firstFly[0], firstFly));
            break;
        case 2:
            // Stays 128 when neither neighbour is available. With all sixteen filtered neighbours
            // at 100, the average is (1600 + 8) >> 4 = 100.
            int v = 128;
            if (bB) {
                VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);
                if (bA) {
                    VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
                    final int[] firstFly2 = ctx.left;
                    final int[] cPredSamples_a = filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : firstFly2[0],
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
                    // Only the eight top samples count here: (800 + 4) >> 3 = 100 for all samples
                    // at 100.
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
            for (int j = 0; j < values.length; j++) {
                values[j] = v;
            }
            break;
        case 3:
            // Y_DIAG_DOWN_LEFT_PRED
            final int[] top3 = ctx.top;
            if (correctTopLeftPrediction8x8(address, i, bB, slice)) {
                VideoBlock.getTopNeighbours8(top3, luma, bx, by, ctx.picWidthInSamplesL);
                // When the upper-right samples are replaced, top[8..15] repeat top[7].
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
            final int[] top9 = ctx.top;
            predictIntra8x8DiagonalDownLeft(//
                    values,
                    filterTopSamples(//
                            bC ? luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF : top9[0], top3,
                            bD));
            return;

        case 4:
            VideoBlock.getLeftNeighbours8(ctx.left, luma, bx, by, ctx.picWidthInSamplesL);
            VideoBlock.getTopNeighbours16(ctx.top, luma, bx, by, ctx.picWidthInSamplesL);

            // These three modes always read the corner sample from luma, with no bC fallback.
            final int topleft = luma[(by - 1) * ctx.picWidthInSamplesL + bx - 1] & 0xFF;
            // Must be computed before the filter calls, because filterLeftSamples overwrites
            // ctx.left in place. This is the filtered corner, (top[0] + 2*corner + left[0] + 2) >>
            // 2.
            final int value0 = (ctx.top[0] + ctx.left[0] + (topleft << 1) + 2) >> 2;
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
        // The filter runs in place, so every pair sum is taken from the original samples before
        // any entry is overwritten. Writing left[0] first would otherwise corrupt the sum for
        // left[1].
        final int v_left0 = left[0];
        final int v_left7 = left[7];
        final int temp_values_left0 = v_left0 + left[1] + 1;
        final int temp_values_left1 = left[1] + left[2] + 1;
        final int temp_values_left2 = left[2] + left[3] + 1;
        final int temp_values_left3 = left[3] + left[4] + 1;
        final int temp_values_left4 = left[4] + left[5] + 1;
        final int temp_values_left5 = left[5] + left[6] + 1;
        final int temp_values_left6 = left[6] + v_left7 + 1;
        // The first sample uses topLeft as its upper tap: (topLeft + 2*left[0] + left[1] + 2) >>
        // 2.
        left[0] = (topLeft + v_left0 + temp_values_left0 + 1) >> 2;
        left[1] = (temp_values_left0 + temp_values_left1) >> 2;
        left[2] = (temp_values_left1 + temp_values_left2) >> 2;
        left[3] = (temp_values_left2 + temp_values_left3) >> 2;
        left[4] = (temp_values_left3 + temp_values_left4) >> 2;
        left[5] = (temp_values_left4 + temp_values_left5) >> 2;
        left[6] = (temp_values_left5 + temp_values_left6) >> 2;
        // With no sample below left[7], it is weighted three times: (left[6] + 3*left[7] + 2) >>
        // 2.
        left[7] = (temp_values_left6 + (v_left7 << 1) + 1) >> 2;
        return left;
    }

}
