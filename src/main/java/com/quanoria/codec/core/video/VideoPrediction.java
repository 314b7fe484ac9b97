/*
 * Builds prediction blocks as int arrays of sample values in raster order. It can fill a block
 * with a rounded average of neighbour sums, copy the row above or the column to the left, add the
 * left column's offset to the top row, or copy 8-bit samples out of a reference picture. Each
 * predictor writes into the caller's array and returns that same array, so calls can be chained.
 * Index tables built once in static fields list the raster positions that each sub-block of a
 * larger block covers. addResidualToPrediction adds one value at every position such a table row
 * lists.
 */
package com.quanoria.codec.core.video;

import com.quanoria.MathX;

/**
 * Video prediction.
 *
 */
public final class VideoPrediction {

    /**
     * Fills block with given value.
     *
     * @param prediction
     * @param length
     * @param v
     * @return
     */
    public static int[] fill(final int[] prediction, final int length, final int v) {
        // Only the first length entries are written, so length must not exceed prediction.length;
        // zero or a negative length leaves the array untouched.
        for (int i = 0; i < length; ++i) {
            prediction[i] = v;
        }
        return prediction;
    }

    /**
     *
     * @param prediction
     * @param map
     * @param residual
     * @return
     */
    public static int[] addResidualToPrediction(final int[] prediction, final int[] map, final int residual) {
        // Each entry of map is a position in prediction, so the residual lands only where map
        // points. A position listed twice gets the residual twice, and an empty map changes
        // nothing.
        for (int i = 0; i < map.length; ++i) {
            prediction[map[i]] += residual;
        }
        return prediction;
    }

    /**
     *
     * @param prediction
     * @param pic
     * @param x
     * @param y
     * @param pictureWidth
     * @param availableL
     * @param availableT
     * @param n
     * @param bShift
     * @return
     */
    public static int[] predictIntraDC(final int[] prediction, final byte[] pic, final int x, final int y,
        final int pictureWidth, final boolean availableL, final boolean availableT, final int n, final int bShift) {

        // v is a quotient rounded to nearest: half the divisor is added before the right shift.
        // Because subtraction ranks above shifts in Java, 1 << bShift - 1 means 1 << (bShift - 1).
        // For v to be a mean, 1 << bShift must equal the number of samples in both sums together.
        // The one-sided branches need bShift of at least 2.
        final int v;
        if (availableL) {
            final int l = VideoBlock.getLeftNeighboursSum(pic, x, y, pictureWidth, n);
            if (availableT) {
                final int t = VideoBlock.getTopNeighboursSum(pic, x, y, pictureWidth, n);
                // Example with bShift 3: a left sum of 400 and a top sum of 200 give (600 + 4) >>
                // 3 = 75.
                v = (l + t + (1 << bShift - 1)) >> bShift;
            } else {
                // Only one sum is used, so both the divisor and the rounding term are halved: with
                // bShift 3, a left sum of 400 gives (400 + 2) >> 2 = 100.
                v = (l + (1 << bShift - 2)) >> bShift - 1;
            }
        } else {
            if (availableT) {
                final int t = VideoBlock.getTopNeighboursSum(pic, x, y, pictureWidth, n);
                v = (t + (1 << bShift - 2)) >> bShift - 1;
            } else {
                // With neither neighbour available, the block takes the fixed value 128.
                v = 128;
            }
        }
        // The block is square, so n * n entries are written.
        fill(prediction, n * n, v);

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param l
     * @param t
     * @param p_1_1
     * @param n
     * @return
     */
    public static int[] predictIntraTrueMotion(final int[] prediction, final int[] l, final int[] t, final int p_1_1,
        final int n) {
        // off starts at -1 and is incremented before each store, so row i and column j land at i *
        // n + j.
        int off = -1;
        for (int i = 0; i < n; ++i) {
            // d is the left sample's offset from p_1_1, and adding it to every top sample carries
            // it across the row. Example: l[i] 120, p_1_1 100 and t[j] 250 give 270, which goes
            // through MathX.clip3_0_255 before it is stored.
            final int d = l[i] - p_1_1;
            for (int j = 0; j < n; ++j) {
                ++off;
                prediction[off] = MathX.clip3_0_255(t[j] + d);
            }
        }
        return prediction;
    }

    /**
     *
     * @param prediction
     * @param t
     * @return
     */
    public static int[] predictIntra4x4Vertical(final int[] prediction, final int[] t) {
        // The four top samples are read once, and every row of the 4x4 block repeats them, so row
        // r and column c hold t[c].
        final int t0 = t[0];
        final int t1 = t[1];
        final int t2 = t[2];
        final int t3 = t[3];

        prediction[0] = t0;
        prediction[1] = t1;
        prediction[2] = t2;
        prediction[3] = t3;
        prediction[4] = t0;
        prediction[5] = t1;
        prediction[6] = t2;
        prediction[7] = t3;
        prediction[8] = t0;
        prediction[9] = t1;
        prediction[10] = t2;
        prediction[11] = t3;
        prediction[12] = t0;
        prediction[13] = t1;
        prediction[14] = t2;
        prediction[15] = t3;

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param l
     * @return
     */
    public static int[] predictIntra4x4Horizontal(final int[] prediction, final int[] l) {
        // Row r of the 4x4 block, entries 4r to 4r + 3, takes l[r].
        final int l0 = l[0];
        final int l1 = l[1];
        final int l2 = l[2];
        final int l3 = l[3];

        prediction[0] = l0;
        prediction[1] = l0;
        prediction[2] = l0;
        prediction[3] = l0;
        prediction[4] = l1;
        prediction[5] = l1;
        prediction[6] = l1;
        prediction[7] = l1;
        prediction[8] = l2;
        prediction[9] = l2;
        prediction[10] = l2;
        prediction[11] = l2;
        prediction[12] = l3;
        prediction[13] = l3;
        prediction[14] = l3;
        prediction[15] = l3;

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param t
     * @return
     */
    public static int[] predictIntra8x8Vertical(final int[] prediction, final int[] t) {
        // Stores go column by column, so column c gets t[c] at c, c + 8, ..., c + 56. This gives
        // the same row-major 8x8 layout as copying row by row.
        final int t0 = t[0];
        final int t1 = t[1];
        final int t2 = t[2];
        final int t3 = t[3];
        final int t4 = t[4];
        final int t5 = t[5];
        final int t6 = t[6];
        final int t7 = t[7];

        prediction[0] = t0;
        prediction[8] = t0;
        prediction[16] = t0;
        prediction[24] = t0;
        prediction[32] = t0;
        prediction[40] = t0;
        prediction[48] = t0;
        prediction[56] = t0;
        prediction[1] = t1;
        prediction[9] = t1;
        prediction[17] = t1;
        prediction[25] = t1;
        prediction[33] = t1;
        prediction[41] = t1;
        prediction[49] = t1;
        prediction[57] = t1;
        prediction[2] = t2;
        prediction[10] = t2;
        prediction[18] = t2;
        prediction[26] = t2;
        prediction[34] = t2;
        prediction[42] = t2;
        prediction[50] = t2;
        prediction[58] = t2;
        prediction[3] = t3;
        prediction[11] = t3;
        prediction[19] = t3;
        prediction[27] = t3;
        prediction[35] = t3;
        prediction[43] = t3;
        prediction[51] = t3;
        prediction[59] = t3;
        prediction[4] = t4;
        prediction[12] = t4;
        prediction[20] = t4;
        prediction[28] = t4;
        prediction[36] = t4;
        prediction[44] = t4;
        prediction[52] = t4;
        prediction[60] = t4;
        prediction[5] = t5;
        prediction[13] = t5;
        prediction[21] = t5;
        prediction[29] = t5;
        prediction[37] = t5;
        prediction[45] = t5;
        prediction[53] = t5;
        prediction[61] = t5;
        prediction[6] = t6;
        prediction[14] = t6;
        prediction[22] = t6;
        prediction[30] = t6;
        prediction[38] = t6;
        prediction[46] = t6;
        prediction[54] = t6;
        prediction[62] = t6;
        prediction[7] = t7;
        prediction[15] = t7;
        prediction[23] = t7;
        prediction[31] = t7;
        prediction[39] = t7;
        prediction[47] = t7;
        prediction[55] = t7;
        prediction[63] = t7;

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param l
     * @return
     */
    public static int[] predictIntra8x8Horizontal(final int[] prediction, final int[] l) {
        // Row r, entries 8r to 8r + 7, takes l[r].
        final int l0 = l[0];
        final int l1 = l[1];
        final int l2 = l[2];
        final int l3 = l[3];
        final int l4 = l[4];
        final int l5 = l[5];
        final int l6 = l[6];
        final int l7 = l[7];

        prediction[0] = l0;
        prediction[1] = l0;
        prediction[2] = l0;
        prediction[3] = l0;
        prediction[4] = l0;
        prediction[5] = l0;
        prediction[6] = l0;
        prediction[7] = l0;
        prediction[8] = l1;
        prediction[9] = l1;
        prediction[10] = l1;
        prediction[11] = l1;
        prediction[12] = l1;
        prediction[13] = l1;
        prediction[14] = l1;
        prediction[15] = l1;
        prediction[16] = l2;
        prediction[17] = l2;
        prediction[18] = l2;
        prediction[19] = l2;
        prediction[20] = l2;
        prediction[21] = l2;
        prediction[22] = l2;
        prediction[23] = l2;
        prediction[24] = l3;
        prediction[25] = l3;
        prediction[26] = l3;
        prediction[27] = l3;
        prediction[28] = l3;
        prediction[29] = l3;
        prediction[30] = l3;
        prediction[31] = l3;
        prediction[32] = l4;
        prediction[33] = l4;
        prediction[34] = l4;
        prediction[35] = l4;
        prediction[36] = l4;
        prediction[37] = l4;
        prediction[38] = l4;
        prediction[39] = l4;
        prediction[40] = l5;
        prediction[41] = l5;
        prediction[42] = l5;
        prediction[43] = l5;
        prediction[44] = l5;
        prediction[45] = l5;
        prediction[46] = l5;
        prediction[47] = l5;
        prediction[48] = l6;
        prediction[49] = l6;
        prediction[50] = l6;
        prediction[51] = l6;
        prediction[52] = l6;
        prediction[53] = l6;
        prediction[54] = l6;
        prediction[55] = l6;
        prediction[56] = l7;
        prediction[57] = l7;
        prediction[58] = l7;
        prediction[59] = l7;
        prediction[60] = l7;
        prediction[61] = l7;
        prediction[62] = l7;
        prediction[63] = l7;

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param t
     * @return
     */
    public static int[] predictIntra16x16Vertical(final int[] prediction, final int[] t) {
        final int t0 = t[0];
        final int t1 = t[1];
        final int t2 = t[2];
        final int t3 = t[3];
        final int t4 = t[4];
        final int t5 = t[5];
        final int t6 = t[6];
        final int t7 = t[7];
        final int t8 = t[8];
        final int t9 = t[9];
        final int t10 = t[10];
        final int t11 = t[11];
        final int t12 = t[12];
        final int t13 = t[13];
        final int t14 = t[14];
        final int t15 = t[15];

        // poff starts at -1 and is pre-incremented, so iteration i writes t0 to t15 into entries
        // 16i to 16i + 15, 256 entries in all.
        int poff = -1;
        for (int i = 0; i < 16; ++i) {
            ++poff;
            prediction[poff] = t0;
            ++poff;
            prediction[poff] = t1;
            ++poff;
            prediction[poff] = t2;
            ++poff;
            prediction[poff] = t3;
            ++poff;
            prediction[poff] = t4;
            ++poff;
            prediction[poff] = t5;
            ++poff;
            prediction[poff] = t6;
            ++poff;
            prediction[poff] = t7;
            ++poff;
            prediction[poff] = t8;
            ++poff;
            prediction[poff] = t9;
            ++poff;
            prediction[poff] = t10;
            ++poff;
            prediction[poff] = t11;
            ++poff;
            prediction[poff] = t12;
            ++poff;
            prediction[poff] = t13;
            ++poff;
            prediction[poff] = t14;
            ++poff;
            prediction[poff] = t15;
        }

        return prediction;
    }

    /**
     *
     * @param prediction
     * @param l
     * @return
     */
    public static int[] predictIntra16x16Horizontal(final int[] prediction, final int[] l) {
        // Each of the 16 rows repeats its left sample 16 times, at entries 16i to 16i + 15.
        int poff = -1;
        for (int i = 0; i < 16; ++i) {
            final int v = l[i];

            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
            ++poff;
            prediction[poff] = v;
        }

        return prediction;
    }

    /**
     * Takes only integer pixels.
     *
     * @param prediction prediction block
     * @param pw width of prediction block
     * @param ph height of prediction block
     * @param px X-coordinate of prediction block
     * @param py Y-coordinate of prediction block
     * @param ref reference picture
     * @param w0 width of reference picture
     * @param x0 X-coordinate of top-left corner of reference block
     * @param y0 Y-coordinate of top-left corner of reference block
     * @param bShift shift bits
     * @return prediction block
     */
    public static int[] predictInterNoMotion(final int[] prediction, final int pw, final int ph, final int px,
        final int py, final byte[] ref, final int w0, final int x0, final int y0, final int bShift) {

        // The row start is (py + iy) << bShift, so the prediction array's row stride is 1 <<
        // bShift, not pw. Addition binds before the shift here. With bShift 4, px 8 and py 4, row
        // 0 starts at 72.
        for (int iy = 0; iy < ph; ++iy) {
            int poff = (py + iy << bShift) + px - 1;
            // poff and gw0 start one before the first sample and are pre-incremented, so the
            // reference row is read from (y0 + iy) * w0 + x0 onward. No bounds are checked; the
            // caller must keep both blocks inside their arrays.
            int gw0 = (y0 + iy) * w0 + x0 - 1;
            for (int ix = 0; ix < pw; ++ix) {
                // Masking with 0xFF turns the signed byte into its unsigned value, 0 to 255.
                prediction[++poff] = ref[++gw0] & 0xFF;
            }
        }

        return prediction;
    }

    /**
     * Hidden constructor.
     */
    private VideoPrediction() {
        // nothing
    }

    /**
     * Entry i of the result is row map[i] of map_in_raster_order. The rows are shared, not copied.
     * map needs at least as many entries as the input has rows.
     */
    public static int[][] create(final int[][] map_in_raster_order, final byte[] map) {
        final int[][] m = new int[map_in_raster_order.length][];
        for (int i = 0; i < m.length; ++i) {
            m[i] = map_in_raster_order[map[i]];
        }
        return m;
    }

    /**
     *
     * @param n
     * @return
     */
    private static int[] create(final int n) {
        // Identity map: entry i holds i, so a block of n samples maps onto itself.
        final int[] array = new int[n];
        for (int i = 0; i < array.length; ++i) {
            array[i] = i;
        }

        return array;
    }

    /**
     *
     * @param m
     * @param n
     * @return
     */
    private static int[][] create(final int m, final int n) {
        // sz is the number of sub-blocks along each side of the n x n block. Sub-block k = i0 * sz
        // + i1 lies in row i0 and column i1 of that grid.
        final int sz = n / m;
        final int[][] map = new int[sz * sz][m * m];
        for (int i0 = 0; i0 < sz; ++i0) {
            for (int i1 = 0; i1 < sz; ++i1) {
                int[] mapi = map[i0 * sz + i1];
                // offi is the raster index of the sub-block's top-left sample: i0 * m rows of n
                // samples plus i1 * m columns, because sz * m equals n when m divides n.
                int offi = i0 * sz * m * m + i1 * m;
                for (int j0 = 0; j0 < m; ++j0) {
                    for (int j1 = 0; j1 < m; ++j1) {
                        // Example with m 4 and n 8: sub-block 1 has offi 4 and lists 4 to 7, 12 to
                        // 15, 20 to 23 and 28 to 31, while sub-block 2 has offi 32.
                        mapi[j0 * m + j1] = offi + j0 * n + j1;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Static fields initialise in textual order, and these depend only on the create helpers, so
     * they may follow the methods. Each row lists, in raster order, the positions one sub-block
     * covers: 4 rows of 16, 16 rows of 16, and 4 rows of 64.
     */
    public static final int[][] MAP_4x4_IN_8x8_IN_RASTER_ORDER = create(4, 8);
    public static final int[][] MAP_4x4_IN_16x16_IN_RASTER_ORDER = create(4, 16);
    public static final int[][] MAP_8x8_IN_16x16_IN_RASTER_ORDER = create(8, 16);
    /**
     * Identity maps covering a whole 4x4 or 8x8 block.
     */
    public static final int[] MAP_4x4_IN_4x4_IN_RASTER_ORDER = create(16);
    public static final int[] MAP_8x8_IN_8x8_IN_RASTER_ORDER = create(64);
}
