/*
 * Checks the intra 8x8 luma prediction routines of H264Prediction against a per-sample restatement
 * of the standard's formulas. Each round draws random neighbour samples, passes them to
 * filterTopSamples and filterLeftSamples, and checks the result against the three-tap filter. The
 * filtered samples are stored in top, left and corner, which p() and expected() read, so those
 * fields must be set before expected() runs. Each predict method then fills a 64-sample block that
 * is compared sample by sample.
 */
package com.quanoria.codec.h264.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Intra 8x8 luma prediction (High profile), which the Baseline and Main test streams never use,
 * against the formulas of ITU-T H.264 8.3.2.2.
 */
@Timeout(10)
class H264PredictionTest {

    private int[] top;      // p'[x,-1], x = 0..15
    private int[] left;     // p'[-1,y], y = 0..7
    private int corner;     // p'[-1,-1]

    /** p'[x,y] for a neighbour: y == -1 is the row above, x == -1 the column left. */
    private int p(final int x, final int y) {
        // Only x < 0 together with y < 0 reaches the corner. Any other row-above case indexes top
        // by x, and the left column ignores x and indexes left by y.
        return y < 0 ? (x < 0 ? corner : top[x]) : left[y];
    }

    /**
     * x and y run 0..7, and the mode numbers equal the indices of the predictions array in the
     * test.
     */
    private int expected(final int mode, final int x, final int y) {
        switch (mode) {
        case 3: // Diagonal_Down_Left
            // At x = y = 7 the general formula would read p(16,-1), past the 16 top samples, so
            // only samples 14 and 15 are used.
            return x == 7 && y == 7 ? (p(14, -1) + 3 * p(15, -1) + 2) >> 2
                : (p(x + y, -1) + 2 * p(x + y + 1, -1) + p(x + y + 2, -1) + 2) >> 2;
        case 4: // Diagonal_Down_Right
            // x - y - 2 can be -1 (for example at x = 1, y = 0), and p() maps that to the corner
            // sample.
            return x > y ? (p(x - y - 2, -1) + 2 * p(x - y - 1, -1) + p(x - y, -1) + 2) >> 2
                : x < y ? (p(-1, y - x - 2) + 2 * p(-1, y - x - 1) + p(-1, y - x) + 2) >> 2
                : (p(0, -1) + 2 * p(-1, -1) + p(-1, 0) + 2) >> 2;
        case 5: { // Vertical_Right
            // z = 2x - y picks the zone: even and non-negative is a two-tap average, odd is
            // three-tap, and -1 is the corner. For x = 0, y = 2, z = -2 reads the left column down
            // to p(-1,-1), which is the corner.
            final int z = 2 * x - y, k = x - (y >> 1);
            return z >= 0 && (z & 1) == 0 ? (p(k - 1, -1) + p(k, -1) + 1) >> 1
                : z > 0 ? (p(k - 2, -1) + 2 * p(k - 1, -1) + p(k, -1) + 2) >> 2
                : z == -1 ? (p(-1, 0) + 2 * p(-1, -1) + p(0, -1) + 2) >> 2
                : (p(-1, y - 2 * x - 1) + 2 * p(-1, y - 2 * x - 2) + p(-1, y - 2 * x - 3) + 2) >> 2;
        }
        case 6: { // Horizontal_Down
            // Same zones as Vertical_Right with the roles of the row above and the left column
            // swapped.
            final int z = 2 * y - x, k = y - (x >> 1);
            return z >= 0 && (z & 1) == 0 ? (p(-1, k - 1) + p(-1, k) + 1) >> 1
                : z > 0 ? (p(-1, k - 2) + 2 * p(-1, k - 1) + p(-1, k) + 2) >> 2
                : z == -1 ? (p(-1, 0) + 2 * p(-1, -1) + p(0, -1) + 2) >> 2
                : (p(x - 2 * y - 1, -1) + 2 * p(x - 2 * y - 2, -1) + p(x - 2 * y - 3, -1) + 2) >> 2;
        }
        case 7: { // Vertical_Left
            // k = x + (y >> 1) reaches at most 10 at x = y = 7, so k + 2 = 12 stays inside the 16
            // top samples.
            final int k = x + (y >> 1);
            return (y & 1) == 0 ? (p(k, -1) + p(k + 1, -1) + 1) >> 1
                : (p(k, -1) + 2 * p(k + 1, -1) + p(k + 2, -1) + 2) >> 2;
        }
        default: { // 8, Horizontal_Up
            // z = x + 2y runs past the left column when it is above 13: x = 7, y = 4 gives 15 and
            // just repeats p(-1,7). z = 13, as at x = 1, y = 6, blends samples 6 and 7.
            final int z = x + 2 * y, k = y + (x >> 1);
            return z > 13 ? p(-1, 7)
                : z == 13 ? (p(-1, 6) + 3 * p(-1, 7) + 2) >> 2
                : (z & 1) == 0 ? (p(-1, k) + p(-1, k + 1) + 1) >> 1
                : (p(-1, k) + 2 * p(-1, k + 1) + p(-1, k + 2) + 2) >> 2;
        }
        }
    }

    /**
     * Reference sample filtering (8.3.2.2.1) with and without the samples above right, then the
     * six directional modes 3..8 on the filtered samples.
     */
    @Test
    void intra8x8FilterAndDirectionalModesFollowTheStandard() {
        // A fixed seed keeps the 20 rounds repeatable.
        final Random random = new Random(8);
        for (int round = 0; round < 20; round++) {
            final int[] t = new int[16], l = new int[8];
            for (int i = 0; i < 16; i++) t[i] = random.nextInt(256);
            for (int i = 0; i < 8; i++) l[i] = random.nextInt(256);
            final int c = random.nextInt(256);
            // Even rounds have the samples above right, and odd rounds must do without them.
            final boolean aboveRight = (round & 1) == 0;

            final int[] raw = t.clone();
            if (!aboveRight) {
                // Without above-right samples, the expected filter input repeats sample 7 in
                // positions 8..15. The routine still gets the random originals, so it has to
                // substitute them itself.
                for (int i = 8; i < 16; i++) raw[i] = raw[7];
            }
            top = H264Prediction.filterTopSamples(c, t.clone(), aboveRight);
            left = H264Prediction.filterLeftSamples(c, l.clone());
            for (int x = 0; x < 16; x++) {
                // The row ends use the corner on the left and repeat sample 15 on the right.
                final int a = x == 0 ? c : raw[x - 1], b = x == 15 ? raw[15] : raw[x + 1];
                assertEquals((a + 2 * raw[x] + b + 2) >> 2, top[x], "p'[" + x + ",-1]");
            }
            for (int y = 0; y < 8; y++) {
                final int a = y == 0 ? c : l[y - 1], b = y == 7 ? l[7] : l[y + 1];
                assertEquals((a + 2 * l[y] + b + 2) >> 2, left[y], "p'[-1," + y + "]");
            }
            // The corner is filtered here from unfiltered t[0], c and l[0] and passed to the
            // predictors.
            corner = (t[0] + 2 * c + l[0] + 2) >> 2;

            // Rows 0..2 stay unused so that the row index equals the mode number.
            final int[][] predictions = new int[9][64];
            // Each predictor gets its own copies, so one that writes to its inputs cannot change
            // what the next one sees.
            H264Prediction.predictIntra8x8DiagonalDownLeft(predictions[3], top.clone());
            H264Prediction.predictIntra8x8DiagonalDownRight(predictions[4], left.clone(), top.clone(), corner);
            H264Prediction.predictIntra8x8VerticalRight(predictions[5], left.clone(), top.clone(), corner);
            H264Prediction.predictIntra8x8HorizontalDown(predictions[6], left.clone(), top.clone(), corner);
            H264Prediction.predictIntra8x8VerticalLeft(predictions[7], top.clone());
            H264Prediction.predictIntra8x8HorizontalUp(predictions[8], left.clone());
            for (int mode = 3; mode <= 8; mode++) {
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        assertEquals(expected(mode, x, y), predictions[mode][y * 8 + x], "mode " + mode + " at " + x + "," + y);
                    }
                }
            }
        }
    }
}
