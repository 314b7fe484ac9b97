package com.quanoria.codec.h264.support;
import com.quanoria.codec.h264.core.MathX;

/**
 * H.264 prediction tools.
 */
public final class H264Prediction {

    /**
     * Centre half sample: vertical 6-tap intermediates filtered horizontally.
     */
    public static void predictInterWxH_10(
            final int[] prediction, final int width, final int height, final int partitionX, final int partitionY, final byte[] reference, final int referenceWidth, final int referenceHeight, final int x0, final int y0
    ) {
        // The six offsets hold output row 0's filter window, rows y0-2 .. y0+3. Each row is
        // clamped through MathX.clip3_0_ and multiplied by referenceWidth, so reference[row + x]
        // addresses one sample.
        int y0m2 = MathX.clip3_0_(referenceHeight, y0 - 2) * referenceWidth;
        int y0m1 = MathX.clip3_0_(referenceHeight, y0 - 1) * referenceWidth;
        int y0p0 = MathX.clip3_0_(referenceHeight, y0) * referenceWidth;
        int y0p1 = MathX.clip3_0_(referenceHeight, y0 + 1) * referenceWidth;
        int y0p2 = MathX.clip3_0_(referenceHeight, y0 + 2) * referenceWidth;
        int y0p3 = MathX.clip3_0_(referenceHeight, y0 + 3) * referenceWidth;

        // The unclamped path must also cover the col3 read made after the last output, at column
        // x0+width+3. Blocks nearer a left or right edge take the clamped branch below.
        if (x0 >= 2 && x0 + width + 4 < referenceWidth) {
            for (int y = 0; y < height; ++y) {
                // vertical filter for columns x = -2 .. 3
                int x = x0 - 2;
                // Vertical 6-tap (1, -5, 20, 20, -5, 1) on one column. '+' binds tighter than
                // '<<', so (p0 + p1 << 2) is (p0 + p1) * 4. The sum is left unrounded at 32 times
                // sample scale, so a flat area of 100 gives 3200. The range is -2550 .. 10710.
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

                // prediction rows are 16 samples wide: shifting the row left by 4 multiplies it by
                // 16. partitionX + width is expected not to exceed 16.
                int p = (partitionY + y << 4) + partitionX;
                int pn = p + width;

                // Horizontal 6-tap over the six vertical sums, with a total scale of 32 * 32 =
                // 1024, so +512 rounds and >>10 divides. For flat 100: 3200 + 5 * (25600 - 6400) +
                // 3200 = 102400, and (102400 + 512) >> 10 = 100.
                for (; p < pn; ++p) {
                    // filter parts x = -2 .. 3
                    prediction[p] = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);

                    // Slide the window one column right, so each output needs only one new
                    // vertical sum.
                    colM2 = colM1;
                    colM1 = col0;
                    col0 = col1;
                    col1 = col2;
                    col2 = col3;
                    ++x;
                    col3 = (reference[y0m2 + x] & 0xff) + 5 * (((reference[y0p0 + x] & 0xff) + (reference[y0p1 + x] & 0xff) << 2)
                            - ((reference[y0m1 + x] & 0xff) + (reference[y0p2 + x] & 0xff))) + (reference[y0p3 + x] & 0xff);
                }

                // Move the row window down one. The new bottom row, y0+y+4, is the last row of
                // output row y+1's window. On the final row it is computed but never read.
                y0m2 = y0m1;
                y0m1 = y0p0;
                y0p0 = y0p1;
                y0p1 = y0p2;
                y0p2 = y0p3;
                y0p3 = MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth;
            }
        } else {
            // Rightmost valid column. Every column index is clamped to 0 .. x0p, which repeats
            // edge samples for positions outside the picture.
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
                    // Column x0+i+4 is the rightmost tap for output i+1.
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
                    // j is the centre half sample, filtered exactly as in predictInterWxH_10.
                    int j = MathX.clip3_0_255(colM2 + 5 * ((col0 + col1 << 2) - (colM1 + col2)) + col3 + 512 >> 10);
                    // col0 is the output's own column and col1 the column to its right. So h is
                    // the vertical half sample of the next column: one filter stage at scale 32,
                    // where +16 rounds and >>5 divides.
                    int h = MathX.clip3_0_255(col1 + 16 >> 5);

                    // Average of the two clamped half samples, rounding halves up: h = 10 and j =
                    // 13 give 12.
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
                    // Same arithmetic as the unclamped branch; only the column indices are
                    // clamped.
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
        // The fast path needs rows y0-2 .. y0+height+3 inside the picture. That last row is one
        // beyond the window of the final output, because the loop reads the next row ahead.
        if (y0 >= 2 && y0 + height + 4 <= referenceHeight) {
            // Columns x0 .. x0+width-1 must all lie inside the picture for unclamped access.
            if (x0 >= 0 && x0 + width < referenceWidth) {
                for (int x = 0; x < width; ++x) {
                    // pix0 walks down column x0+x one row per read, and the six reads fill the
                    // window with rows y0-2 .. y0+3.
                    int pix0 = (y0 - 2) * referenceWidth + x0 + x;
                    int b = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int h = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int m = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int s = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int g = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    int q = (reference[pix0] & 0xff); pix0 += referenceWidth;

                    // Output runs down a column, so p steps by 16, the prediction stride.
                    int p = (partitionY << 4) + partitionX + x;
                    int pn = p + (height << 4);

                    // Single-stage vertical 6-tap on full samples at scale 32: +16 rounds, >>5
                    // divides. m and s are rows y0+y and y0+y+1, so the result lies halfway
                    // between them.
                    for (; p < pn; p += 16) {
                        // filter parts y = -2 .. 3
                        int a = MathX.clip3_0_255(b + 5 * ((m + s << 2) - (h + g)) + q + 16 >> 5);

                        // Average with s, the full sample below the half sample, rounding halves
                        // up.
                        prediction[p] = a + s + 1 >> 1;

                        b = h;
                        h = m;
                        m = s;
                        s = g;
                        g = q;

                        // Fetches the bottom row of the next output's window. On the last
                        // iteration this row is read but unused, which is why the row check above
                        // includes it.
                        q = (reference[pix0] & 0xff); pix0 += referenceWidth;
                    }
                }
            } else {
                // Rows are all inside the picture, so only the column is clamped, once per column,
                // to 0 .. x0p.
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
            // Near the top or bottom every row index is clamped through MathX.clip3_0_ on its own,
            // and the column to 0 .. x0p. This costs a multiply per read.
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

                    // Row y0+y+4 is the bottom of output y+1's window.
                    q = (reference[MathX.clip3_0_(referenceHeight, y0 + y + 4) * referenceWidth + pix0] & 0xff);
                }
            }
        }
    }
}
