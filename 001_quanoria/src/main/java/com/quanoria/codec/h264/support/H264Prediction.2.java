package com.quanoria.codec.h264.support;

/**
 * Static helpers for 8x8 intra prediction. Each predictor writes all 64 entries of prediction,
 * row-major (index y*8 + x), from neighbour samples passed as separate left, top and topLeft
 * values; none reads prediction.
 */
public final class H264Prediction {

	// @formatter:on

	// Smooths the top neighbour samples in place with a [1 2 1] filter; without neighbour D, samples 8..15 repeat top[7].
	public static int[] filterTopSamples(final int topLeft, final int[] top, final boolean neightbourDIsAvailable) {
		// Both branches read and write top[0..15], so top needs at least 16 entries. The same
		// array is returned.
		if (neightbourDIsAvailable) {

			// All pair sums are taken before any write because the filter runs in place; writing
			// top[i] first would feed a filtered value into top[i+1] instead of the original
			// neighbour.
			final int t0 = top[0];
			// Each pair sum already carries a +1, so (t_0_1 + t_1_2) >> 2 equals (top0 + 2*top1 +
			// top2 + 2) >> 2. With 10, 20, 30 that is (31 + 51) >> 2 = 20.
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

			// topLeft takes the place of the sample left of top[0]: (topLeft + 2*top0 + top1 + 2)
			// >> 2.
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
			// The last sample has no right neighbour; top[15] is still unfiltered here, giving
			// (top14 + 3*top15 + 2) >> 2.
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
			// top[7] has no right neighbour in this branch, so it counts itself twice: (top6 +
			// 3*top7 + 2) >> 2.
			top[7] = (t_6_7 + (t7 << 1) + 1) >> 2;

			// The copies use t7, the value before filtering. A run of equal samples passes the [1
			// 2 1] filter unchanged, so this matches filtering a row extended with top[7].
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
	 * Each value depends only on k = x + y and equals (top[k] + 2*top[k+1] + top[k+2] + 2) >> 2,
	 * so every anti-diagonal holds one value. Reads top[0..15] and no left samples.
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

		// The bottom-right sample (k = 14) has no top[16], so top[15] counts twice.
		prediction[63] = (t_14_15 + (top[15] << 1) + 1) >> 2;

	}

	// @formatter:off

	public static void predictIntra8x8DiagonalDownRight(final int[] prediction/*[64]*/, final int[] left, final int[] top, final int topLeft) {
		// Each value depends only on x - y: the main diagonal (0, 9, ... 63) filters top[0],
		// topLeft and left[0]; entries above it filter the top row, entries below it the left
		// column. Reads top[0..7] and left[0..7].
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

        // topLeft sits between the two arrays and has no pair sum, so the corner taps are written
        // out as (a + 2*b + c + 2) >> 2.
        t = (top[0] + (topLeft << 1) + left[0] + 2) >> 2;
        prediction[ 0] = t;
        prediction[ 9] = t;
        prediction[18] = t;
        prediction[27] = t;
        prediction[36] = t;
        prediction[45] = t;
        prediction[54] = t;
        prediction[63] = t;

        t = (topLeft + (top[0] << 1) + top[1] + 2) >> 2;
        prediction[ 1] = t;
        prediction[10] = t;
        prediction[19] = t;
        prediction[28] = t;
        prediction[37] = t;
        prediction[46] = t;
        prediction[55] = t;

        prediction[ 2] = (t_0_1 + t_1_2) >> 2;

        prediction[ 3] = (t_1_2 + t_2_3) >> 2;

        prediction[ 4] = (t_2_3 + t_3_4) >> 2;

        prediction[ 5] = (t_3_4 + t_4_5) >> 2;

        prediction[ 6] = (t_4_5 + t_5_6) >> 2;

        prediction[ 7] = (t_5_6 + t_6_7) >> 2;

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
     * Each value depends only on 2*x - y, so values repeat every 17 indices (two rows down, one
     * column right). Even non-negative values take two-tap averages of top, odd ones three-tap
     * filters of top, and negative ones filter through topLeft and the left column. Reads
     * top[0..7] and left[0..6].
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

        t = (topLeft + top[0] + 1) >> 1;
        prediction[ 0] = t;
        prediction[17] = t;
        prediction[34] = t;
        prediction[51] = t;

        // A pair sum already includes the rounding +1, so one shift gives the rounded average:
        // top0 = 10 and top1 = 13 give 24 >> 1 = 12.
        prediction[ 1] = (        t_0_1    ) >> 1;

        prediction[ 2] = (        t_1_2    ) >> 1;

        prediction[ 3] = (        t_2_3    ) >> 1;

        prediction[ 4] = (        t_3_4    ) >> 1;

        prediction[ 5] = (        t_4_5    ) >> 1;

        prediction[ 6] = (        t_5_6    ) >> 1;

        prediction[ 7] = (        t_6_7    ) >> 1;

        // The only value at 2*x - y = -1 spans both edges: left[0], twice topLeft and top[0].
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
     * Each value depends only on 2*y - x, so values repeat every 10 indices (one row down, two
     * columns right). Even non-negative values take two-tap averages down topLeft and the left
     * column, odd positive ones three-tap filters of left, and negative ones filter through
     * topLeft and the top row. Reads left[0..7] and top[0..6].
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

        // Two-tap averages again reuse the pair sum with its +1, so left0 = 7 and left1 = 8 give
        // 16 >> 1 = 8.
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

}
