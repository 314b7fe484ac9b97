package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.Macroblock16Prediction;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.MathX;

/**
 * H.264 prediction routines and block-map tables.
 */
public final class H264Prediction {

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

        // Horizontal taps reach from x0 - 2 to x0 + pw + 3, because Q is loaded once more after
        // the last pixel. This bound keeps every tap inside the row, so no per-sample clipping is
        // needed. Rows are clipped above.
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
                // The prediction buffer has a stride of 16 samples. For example, py = 4 and px = 8
                // give a row start of 72. The pre-increment makes the first store land there.
                int poff = (((py + iy) << 4) + px) - 1; // incremented before each store
                for (int ix = 0; ix < pw; ++ix) {
                    final int gx0 = x0 + ix;

                    // Horizontal 6-tap on row y0 + 1 with taps at x0 + ix - 2 .. x0 + ix + 3: K +
                    // 20(M + N) - 5(L + P) + Q, rounded by +16, divided by 32 and clipped to
                    // 0..255.
                    final int s = MathX.clip3_0_255(K + 5 * ((M + N << 2) - (L + P)) + Q + 16 >> 5);
                    // M is already the row y0 + 1 sample in column gx0, so it serves as that row's
                    // tap of the vertical filter. "a + b << 2" is (a + b) * 4, and "... + 16 >> 5"
                    // adds before shifting, which gives weights 1, -5, 20, 20, -5, 1.
                    final int h_1_0 = MathX.clip3_0_255(
                            (source[gw_2 + gx0] & 0xff) + 5 * ((M + (source[gw0 + gx0] & 0xff) << 2) - ((source[gw_1 + gx0] & 0xff) + (source[gw2 + gx0] & 0xff))) + (source[gw3 + gx0] & 0xff) + 16 >> 5);

                    // (a + b + 1) >> 1 averages the two half-samples and rounds up on ties. For
                    // example, 100 and 103 give 102.
                    prediction[++poff] = h_1_0 + s + 1 >> 1;

                    // Slide the six-tap window one column right so each source byte on the row is
                    // read once.
                    K = L;
                    L = M;
                    M = N;
                    N = P;
                    P = Q;
                    Q = source[++gwx4] & 0xff;
                }
                // Slide the row window down. The new bottom row y0 + iy + 4 is the last vertical
                // tap for output row iy + 1.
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
                // Every column index is clipped to 0..maxX, so edge samples are repeated when the
                // block reaches past the left or right border.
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

                    // Column for the next pixel's vertical taps. The Q read below is that pixel's
                    // +3 horizontal tap.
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
        // Column taps for output column 0. They slide right after each column, the same way the
        // row window slides in the other routines.
        int gx_2 = MathX.clip3_0_(maxX, x0 - 2); // col 0
        int gx_1 = MathX.clip3_0_(maxX, x0 - 1); // col 1
        int gx0 = MathX.clip3_0_(maxX, x0 + 0); // col 2
        int gx1 = MathX.clip3_0_(maxX, x0 + 1); // col 3
        int gx2 = MathX.clip3_0_(maxX, x0 + 2); // col 4
        int gx3 = MathX.clip3_0_(maxX, x0 + 3); // col 5

        // The fast path reads rows y0 - 2 through y0 + ph + 3 unclipped. The last inner iteration
        // still loads one row it never uses, hence + 4 and <= sh. Columns are clipped above in
        // both paths.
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

                // Output is written column by column, so poff steps by the 16-sample stride for
                // each row.
                int poff = (py * 16 + px) + ix;
                for (int iy = 0; iy < ph; ++iy) {
                    // row_2..row3 are horizontal 6-tap sums that have not been rounded or shifted.
                    // The vertical pass therefore divides by 32 twice in one step: +512 >> 10
                    // rounds by 1024 = 32 * 32. Clipping or shifting the row sums earlier would
                    // change the centre sample.
                    final int j_2_1 = MathX.clip3_0_255(row_2 + 5 * ((row0 + row1 << 2) - (row_1 + row2)) + row3 + 512 >> 10);
                    // row1 is the unrounded horizontal sum on row y0 + 1. Rounding it alone (+16
                    // >> 5) gives the horizontal half-sample, so no extra source reads are needed.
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
                // Shift the column taps. The new rightmost tap x0 + ix + 4 is the +3 tap of the
                // next column.
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0 = gx1;
                gx1 = gx2;
                gx2 = gx3;
                gx3 = MathX.clip3_0_(maxX, x0 + ix + 4);
            }
        } else {
            for (int ix = 0; ix < pw; ++ix) {
                // Rows are clipped as well, since this path is taken when the vertical window may
                // cross the top or bottom edge.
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

                    // This is the row rowOffset would reach in the fast path, clipped here.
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

        // Same bound as the other quarter-sample routine: taps reach x0 - 2 to x0 + pw + 3, and
        // the vertical column x0 + ix + 1 stays below x0 + pw + 1.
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
                    // N is the row y0 + 1 sample in column gx1, so it serves as that row's tap of
                    // the vertical filter at column x0 + ix + 1.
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
        // The motion vector is in eighth samples. The arithmetic shift floors and the mask keeps
        // the fraction non-negative. For example, mvX = -3 gives xInt = -1 and xFrac = 5.
        final int xInt = mvX >> 3;
        final int yInt = mvY >> 3;
        final int xFrac = mvX & 7;
        final int yFrac = mvY & 7;

        final int maxX = width - 1;
        final int maxY = height - 1;

        int ax = MathX.clip3_0_(maxX, x0 + xInt + 0);
        int bx = MathX.clip3_0_(maxX, x0 + xInt + 1);
        int aw = MathX.clip3_0_(maxY, y0 + yInt + 0) * width;
        int cw = MathX.clip3_0_(maxY, y0 + yInt + 1) * width;

        // The four weights always sum to 64. For example, xFrac = 2 and yFrac = 3 give 30 + 10 +
        // 18 + 6. That is why +32 >> 6 below rounds to nearest.
        final int da = (8 - xFrac) * (8 - yFrac);
        final int db = xFrac * (8 - yFrac);
        final int dc = (8 - xFrac) * yFrac;
        final int dd = xFrac * yFrac;

        // xx and yy are the first column and row not yet loaded. After each pixel the right pair
        // comes from column xx + ix, and after each row the lower row is yy + iy.
        final int xx = x0 + xInt + 2;
        final int yy = y0 + yInt + 2;

        final int[] cbPrediction = mbp.cb;
        final int[] crPrediction = mbp.cr;

        // Cb and Cr are read with the same offsets, so both planes must have the same width and
        // height.
        final byte[] cbRef = reference[1];
        final byte[] crRef = reference[2];

        // Unclipped column reads run from xx to xx + pw - 1, and this check keeps them inside the
        // plane. ax and bx for the first pixel are clipped in every path.
        if (xx >= 0 && xx + pw < width) {
            // This inner check decides only whether the next lower row needs clipping.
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

                    // The chroma prediction buffers have a stride of 8 samples.
                    int poff = ((py + iy) << 3) + px;
                    for (int poffn = poff + pw, _bx = xx; poff < poffn; ++_bx) {
                        cbPrediction[poff] = da * a1 + db * b1 + dc * c1 + dd * d1 + 32 >> 6;
                        crPrediction[poff] = da * a2 + db * b2 + dc * c2 + dd * d2 + 32 >> 6;

                        // The left pair takes the previous right pair, so each reference sample is
                        // read once per row.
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
                    // The lower row of this output row becomes the upper row of the next.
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
            // The block crosses a left or right border here, so every new column and row is
            // clipped.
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
     * Holds only static routines and tables and is not instantiable.
     */
    private H264Prediction() {
    }
}
