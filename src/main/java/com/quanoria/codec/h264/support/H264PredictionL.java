/*
 * Derives luma motion vectors for P macroblocks and runs motion-compensated prediction for each
 * resulting block. predictP_Skip handles a skipped macroblock, and predictP_ dispatches a coded
 * one by partition type. Each partition routine reads neighbouring packed vectors from
 * context.imvs0 and combines them with the decoded difference, using calculateMotionVector, its
 * three-predictor form or a single-predictor add. It then writes the results back into imvs0,
 * where later macroblocks read them as neighbours, and calls predictInter once per block.
 * predictInter fetches the reference picture named by the vector's reference index and fills
 * context.prediction for luma and both half-size chroma planes, while a stored value of -134217728
 * is treated throughout as an unavailable neighbour.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.MathX;

/**
 * Support for luma prediction.
 */
public final class H264PredictionL {

	/**
	 * Returns false without touching imvs0 when either of the first two nma entries is negative,
	 * or when the left or upper neighbour is a zero vector with reference 0. Otherwise it predicts
	 * a vector from the neighbours with a zero difference, stores it and predicts the whole
	 * macroblock. nma entries 0 to 3 act as availability of A, B, C and D, where a non-negative
	 * value means available.
	 */
	public static boolean predictP_Skip(final int x, final int y, final int[] nma, final H264DecoderContext context) {
		if (nma[0] >= 0 && nma[1] >= 0) {
			final boolean hasA = nma[0] >= 0;
			final boolean hasB = nma[1] >= 0;

			final boolean hasC = nma[2] >= 0;
			final int[] mvs = context.imvs0;
		    final int mvw = context.mvw;    // motion vector width
			// x and y are luma sample positions and mvw is the row length of the 4x4 vector grid,
			// so aoff is the left neighbour of the top-left 4x4 block and boff is the block
			// directly above it; boff + 4 is above-right (C) and boff - 1 is above-left (D). For
			// example, x = 16, y = 16 and mvw = 12 give (192 + 16) >> 2 = 52 for the macroblock,
			// with aoff = 51 and boff = 40.
			final int aoff = ((y * mvw + x) >> 2) - 1;
			final int boff = aoff - (mvw - 1);

			// a zero neighbour with reference 0 is left to the caller
			final int a = hasA ? mvs[aoff] : -134217728;
			if (a != -134217728 && MotionVector.ref(a) == 0 && MotionVector.x(a) == 0 && MotionVector.y(a) == 0) return false;

			final int b = hasB ? mvs[boff] : -134217728;
			if (b != -134217728 && MotionVector.ref(b) == 0 && MotionVector.x(b) == 0 && MotionVector.y(b) == 0) return false;

			// Inside this branch A and B are both available, so calculateMotionVector forms the
			// vector from a zero difference. C falls back to the above-left entry when nma[3]
			// marks D available, and otherwise to unavailable.
			final int mv00 = hasA && !hasB && !hasC
				? a
				: calculateMotionVector(// zero motion vector
									 0,
									 a,
									 b,
									 hasC
									 ? mvs[boff + 4]
									 : nma[3] >= 0 ? mvs[boff - 1] : -134217728);
			// Stores the derived vector for this macroblock in imvs0, then predicts the full 16x16
			// block with it.
			context.copyMotionVector4x4(mvs, x, y, mv00);
			predictInter(mv00, 16, 16, x, y, 0, 0, context);
			return true;
		}
		return false;
	}

    public static void predictP_(final int type, final int[] mvd_l0, final int sub_mb_type, final int x, final int y,
	                             final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
		// type 0 is one 16x16 partition, 1 is two 16x8, 2 is two 8x16, and 3 and 4 both take the
		// 8x8 path driven by sub_mb_type. Any other value predicts nothing and leaves imvs0
		// unchanged.
		switch (type) {
		case 0:
			predictP_L0_16x16(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
			break;

		case 1:
			predictP_L0_16x8(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
			break;
		case 2:
			predictP_L0_8x16(mvd_l0, x, y, hasA, hasB, hasC, hasD, context);
			break;
		case 3: // 8x8
		case 4:
			predictP_8x8(mvd_l0, sub_mb_type, x, y, hasA, hasB, hasC, hasD, context);
			break;
		}
	}

	public static void predictP_L0_16x16(final int[] mvd_l0, final int x, final int y,
			final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD,
			final H264DecoderContext context) {
		// 8.4.1.3 Derivation process for luma motion vector prediction
		final int[] mvs = context.imvs0;
	    final int mvw = context.mvw;    // motion vector width
	    // Uses the same neighbour layout as predictP_Skip: aoff is left, boff is above, boff + 4
	    // is above-right and boff - 1 is above-left.
	    final int aoff = ((y * mvw + x) >> 2) - 1;
		final int boff = aoff - (mvw - 1);

		final int a = hasA ? mvs[aoff] : -134217728;
		int mv00;

		// With only A available, A is added to the difference without comparing reference indices.
		// Otherwise C falls back to D when C is unavailable.
		if (hasA && !hasB && !hasC) {
			mv00 = calculateMotionVector3SimilarPredictors(mvd_l0[0], a);
		} else {
			final int b = hasB ? mvs[boff] : -134217728;
			final int c = hasC
			            ? mvs[boff + 4]
			            : hasD ? mvs[boff - 1] : -134217728;

			mv00 = calculateMotionVector(mvd_l0[0], a, b, c);
		}
		// The store is skipped when the packed result is 0, which leaves those imvs0 entries as
		// they were.
		if (mv00 != 0) context.copyMotionVector4x4(mvs, x, y, mv00);
		predictInter(mv00, 16, 16, x, y, 0, 0, context);
	}

	public static void predictP_L0_16x8(final int[] mvd_l0, final int x, final int y,
			final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD,
			final H264DecoderContext context) {
		// 8.4.1.3 Derivation process for luma motion vector prediction
		final int[] mvs = context.imvs0;
	    final int mvw = context.mvw;    // motion vector width
	    final int aoff = ((y * mvw + x) >> 2) - 1;
		final int boff = aoff - (mvw - 1);

		int a = hasA ? mvs[aoff] : -134217728;
		int b = hasB ? mvs[boff] : -134217728;
		// mvd_l0[0] and mvd_l0[1] are the upper and lower partition differences, each carrying the
		// reference index that MotionVector.ref compares with the neighbours.
		int mv00 = mvd_l0[0];
		int mv01 = mvd_l0[1];

		// upper partition: predicted from B if it uses the same reference
		if (hasB && b != -134217728 && MotionVector.ref(mv00) == MotionVector.ref(b)) {
			mv00 = MotionVector.add(mv00, b);
		} else if (hasA && !hasB && !hasC)  {
			mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
		} else {
			final int c = hasC
			            ? mvs[boff + 4]
			            : hasD ? mvs[boff - 1] : -134217728;

			mv00 = calculateMotionVector(mv00, a, b, c);
		}

		// lower partition: predicted from A if it uses the same reference
		if (hasA) a = mvs[aoff + (mvw << 1)];
		if (hasA && a != -134217728 && MotionVector.ref(mv01) == MotionVector.ref(a)) {
			mv01 = MotionVector.add(mv01, a);
		} else if (hasA)  {
			mv01 = calculateMotionVectorWithoutNullPredictor(mv01, a, mv00, mvs[aoff + mvw]);
		} else if (MotionVector.ref(mv00) == MotionVector.ref(mv01)) {
			mv01 = MotionVector.add(mv01, mv00);
		}

		// Stores both halves, then predicts the upper half at offset (0, 0) and the lower half at
		// (0, 8).
		context.copyMotionVector4x2(mvs, x, y, mv00, mv01);

		predictInter(mv00, 16, 8, x, y, 0, 0, context);
		predictInter(mv01, 16, 8, x, y, 0, 8, context);
	}

	public static void predictP_L0_8x16(final int[] mvd_l0, final int x, final int y,
			final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD,
			final H264DecoderContext context) {
		// 8.4.1.3 Derivation process for luma motion vector prediction
		final int[] mvs = context.imvs0;
		final int mvw = context.mvw;    // motion vector width
		final int aoff = ((y * mvw + x) >> 2) - 1;
		final int boff = aoff - (mvw - 1);

		final int a = hasA ? mvs[aoff] : -134217728;
		final int b = hasB ? mvs[boff] : -134217728;
		int c = -134217728;
		int mv00 = mvd_l0[0];
		// mvd_l0[0] holds the left half's difference and mvd_l0[1] the right half's.
		int mv10 = mvd_l0[1];

		// left partition: predicted from A if it uses the same reference
		if (hasA && a != -134217728 && MotionVector.ref(mv00) == MotionVector.ref(a)) {
			mv00 = MotionVector.add(mv00, a);
		} else if (hasA && !hasB && !hasC) {
			mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
		} else {
			// mvs[boff + 2], the block above grid column 2, serves as C for the left half.
			mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : -134217728);
		}

		// right partition: predicted from C if it uses the same reference
		if (hasC) {
			c = mvs[boff + 4];
		}
		if (hasC && c != -134217728 && (MotionVector.ref(mv10) == MotionVector.ref(c))) {
			mv10 = MotionVector.add(mv10, c);
		} else if (!hasC && hasB && (c = mvs[boff + 1]) != -134217728 && MotionVector.ref(mv10) == MotionVector.ref(c)) {
			mv10 = MotionVector.add(mv10, c);
		} else if (!hasC && hasB) {
			mv10 = calculateMotionVectorWithoutNullPredictor(mv10, mv00, mvs[boff + 2], c);
		} else if (!hasB && !hasC) {
			// With nothing above, the left half's vector is added without a reference check.
			mv10 = MotionVector.add(mv10, mv00);
		} else {
			// Reached only when C is available but its entry is the unavailable marker or carries
			// a different reference.
			mv10 = calculateMotionVector(mv10, mv00, hasB ? mvs[boff + 2] : -134217728,
					c);
		}

		// Stores both halves, then predicts the left half at dx 0 and the right half at dx 8.
		context.copyMotionVector2x4(mvs, x, y, mv00, mv10);
		predictInter(mv00, 8, 16, x, y, 0, 0, context);
		predictInter(mv10, 8, 16, x, y, 8, 0, context);
	}

	public static void predictP_8x8(final int[] mvd_l0, final int sub_mb_type, final int x, final int y,
			final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD,
			final H264DecoderContext context) {
		// 8.4.1.3 Derivation process for luma motion vector prediction
		final int[] mvs = context.imvs0;
		final int mvw = context.mvw;    // motion vector width
		final int aoff = ((y * mvw + x) >> 2) - 1;
		final int boff = aoff - (mvw - 1);

		int a = hasA ? mvs[aoff] : -134217728;
		int b = hasB ? mvs[boff] : -134217728;
		int c = -134217728;

		// mvd_l0 holds four entries per 8x8 sub-macroblock (0–3 top-left, 4–7 top-right, 8–11
		// bottom-left, 12–15 bottom-right), each group in 4x4 raster order, and mvSQ names
		// sub-macroblock S at 4x4 position Q. Every case below assigns all four of its variables,
		// so the initial marker values are never stored.
		int mv00 = mvd_l0[0];
		int mv01 = mvd_l0[1];
		int mv02 = -134217728;
		int mv03 = -134217728;
		int mv10 = -134217728;
		int mv11 = -134217728;
		int mv12 = -134217728;
		int mv13 = -134217728;
		int mv20 = -134217728;
		int mv21 = -134217728;
		int mv22 = -134217728;
		int mv23 = -134217728;
		int mv30 = -134217728;
		int mv31 = -134217728;
		int mv32 = -134217728;
		int mv33 = -134217728;

		// top-left sub-macroblock
		switch ((sub_mb_type >> 0) & 3) {
		case 0: // 8x8
			if (hasA && !hasB && !hasC) {
				mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
			} else {
				mv00 = calculateMotionVector(mv00,
									  a,
									  b,
									  hasB ? mvs[boff + 2] : hasD ? mvs[boff - 1] : -134217728);
			}
			// One vector fills all four positions, because later sub-macroblocks read mv01, mv02
			// or mv03 as neighbours.
			mv01 = mv00;
			mv02 = mv00;
			mv03 = mv00;

			predictInter(mv00, 8, 8, x, y, 0, 0, context);
			break;

		case 1: // 8x4
			if (hasA && !hasB && !hasC) {
				mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
			} else {
				mv00 = calculateMotionVector(mv00,
									  a,
									  b,
									  hasB ? mvs[boff + 2] : hasD ? mvs[boff - 1] : -134217728);
			}
			if (hasA) {
				// The lower 8x4 half uses the left entry of grid row 1 as A, the upper half as B
				// and the left entry of row 0 as the third predictor.
				mv02 = calculateMotionVectorWithoutNullPredictor(mvd_l0[2], mvs[aoff + mvw], mv00, mvs[aoff]);
			} else {
				mv02 = mvd_l0[2];
				if (MotionVector.ref(mv02) == MotionVector.ref(mv00)) mv02 = MotionVector.add(mv02, mv00);
			}
			mv01 = mv00;
			mv03 = mv02;

			predictInter(mv00, 8, 4, x, y, 0, 0, context);
			predictInter(mv02, 8, 4, x, y, 0, 4, context);
			break;

		case 2: // 4x8
			// With B, the left column uses the block above column 1 as C. The right column then
			// predicts from the left column's vector and the blocks above columns 1 and 2.
			if (hasB) {
				mv00 = calculateMotionVector(mv00, a, b, mvs[boff + 1]);
				mv01 = calculateMotionVectorWithoutNullPredictor(mv01, mv00, mvs[boff + 1], mvs[boff + 2]);
			} else if (hasA && !hasC) {
				mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
				mv01 = calculateMotionVector3SimilarPredictors(mv01, mv00);
			} else {
				// This branch is reached without B when A is missing or C is available. D becomes
				// the third predictor when it is available.
				mv00 = hasD ? calculateMotionVectorWithoutNullPredictor(mv00, a, b, mvs[boff - 1]) : calculateMotionVector(mv00, a, b, -134217728);
				if (MotionVector.ref(mv01) == MotionVector.ref(mv00)) mv01 = MotionVector.add(mv01, mv00);
			}
			mv02 = mv00;
			mv03 = mv01;

			predictInter(mv00, 4, 8, x, y, 0, 0, context);
			predictInter(mv01, 4, 8, x, y, 4, 0, context);

			break;

		case 3: // 4x4
			if (hasB) {
				mv00 = calculateMotionVector(mv00, a, b, mvs[boff + 1]);
				mv01 = calculateMotionVectorWithoutNullPredictor(mv01, mv00, mvs[boff + 1], mvs[boff + 2]);
			} else if (hasA && !hasC) {
				mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
				mv01 = calculateMotionVector3SimilarPredictors(mv01, mv00);
			} else {
				mv00 = hasD ? calculateMotionVectorWithoutNullPredictor(mv00, a, b, mvs[boff - 1]) : calculateMotionVector(mv00, a, b, -134217728);
				if (MotionVector.ref(mv01) == MotionVector.ref(mv00)) mv01 = MotionVector.add(mv01, mv00);
			}
			// The lower-left block uses row 1's left entry when A exists, and otherwise only the
			// upper-row vectors. mv03 then takes mv02, mv01 and mv00 as its three predictors.
			mv02 = hasA
				? calculateMotionVectorWithoutNullPredictor(mvd_l0[2],
															mvs[aoff + mvw],
															mv00, mv01)
				: calculateMotionVector(mvd_l0[2], -134217728, mv00, mv01);
			mv03 = calculateMotionVectorWithoutNullPredictor(mvd_l0[3], mv02, mv01, mv00);

			predictInter(mv00, 4, 4, x, y, 0, 0, context);
			predictInter(mv01, 4, 4, x, y, 4, 0, context);
			predictInter(mv02, 4, 4, x, y, 0, 4, context);
			predictInter(mv03, 4, 4, x, y, 4, 4, context);
			break;
		}

        // top-right sub-macroblock
        switch ((sub_mb_type >> 2) & 3) {
        case 0: // 8x8
        	// The top-left sub-macroblock's mv01 is the left neighbour here, and with nothing
        	// above it is added to mvd_l0[4] directly.
        	if (!hasB && !hasC) {
                mv10 = calculateMotionVector3SimilarPredictors(mvd_l0[4], mv01);
        	} else {
        		b = hasB ? mvs[boff + 2] : -134217728;
        		// C is the macroblock's above-right block when available; otherwise the block
        		// above column 1 stands in for it.
        		c = hasC ? mvs[boff + 4] : hasB ? mvs[boff + 1] : -134217728;

                mv10 = calculateMotionVector(mvd_l0[4], mv01, b, c);
        	}
            mv11 = mv10;
            mv12 = mv10;
            mv13 = mv10;

            predictInter(mv10, 8, 8, x, y, 8, 0, context);
            break;

        case 1: // 8x4
        	if (!hasB && !hasC) {
                mv10 = calculateMotionVector3SimilarPredictors(mvd_l0[4], mv01);
        	} else {
        		b = hasB ? mvs[boff + 2] : -134217728;
        		c = hasC ? mvs[boff + 4] : hasB ? mvs[boff + 1] : -134217728;

                mv10 = calculateMotionVector(mvd_l0[4], mv01, b, c);
        	}
        	mv11 = mv10;
            // The lower 8x4 half uses mv03 as left, mv10 as up and mv01 as the third predictor.
            mv12 = calculateMotionVectorWithoutNullPredictor(mvd_l0[6], mv03, mv10, mv01);
            mv13 = mv12;

            predictInter(mv10, 8, 4, x, y, 8, 0, context);
        	predictInter(mv12, 8, 4, x, y, 8, 4, context);
            break;

        case 2: // 4x8
            if (hasB) {
				// The first column takes the blocks above columns 2 and 3 as B and C. The second
				// column takes the block above column 3 and C, falling back to the block above
				// column 2.
				mv10 = calculateMotionVectorWithoutNullPredictor(mvd_l0[4], mv01, mvs[boff + 2], mvs[boff + 3]);
				mv11 = calculateMotionVectorWithoutNullPredictor(mvd_l0[5], mv10, mvs[boff + 3], hasC ? mvs[boff + 4] : mvs[boff + 2]);
            } else {
            	// With B and C both unavailable, calculateMotionVector adds mv01 unconditionally.
            	mv10 = calculateMotionVector(mvd_l0[4], mv01, -134217728, -134217728);
            	mv11 = calculateMotionVector(mvd_l0[5], mv10, -134217728, hasC ? mvs[boff + 4] : -134217728);
            }
            mv12 = mv10;
            mv13 = mv11;

            predictInter(mv10, 4, 8, x, y, 8, 0, context);
            predictInter(mv11, 4, 8, x, y, 12, 0, context);
            break;

        case 3: // 4x4
            if (hasB) {
				mv10 = calculateMotionVectorWithoutNullPredictor(mvd_l0[4], mv01, mvs[boff + 2], mvs[boff + 3]);
				mv11 = calculateMotionVectorWithoutNullPredictor(mvd_l0[5], mv10, mvs[boff + 3], hasC ? mvs[boff + 4] : mvs[boff + 2]);
            } else {
            	mv10 = calculateMotionVector(mvd_l0[4], mv01, -134217728, -134217728);
            	mv11 = calculateMotionVector(mvd_l0[5], mv10, -134217728, hasC ? mvs[boff + 4] : -134217728);
            }
            mv12 = calculateMotionVectorWithoutNullPredictor(mvd_l0[6], mv03, mv10, mv11);
            mv13 = calculateMotionVectorWithoutNullPredictor(mvd_l0[7], mv12, mv11, mv10);

            predictInter(mv10, 4, 4, x, y, 8, 0, context);
            predictInter(mv11, 4, 4, x, y, 12, 0, context);
            predictInter(mv12, 4, 4, x, y, 8, 4, context);
            predictInter(mv13, 4, 4, x, y, 12, 4, context);
            break;
        }

        // A is reloaded as the left neighbour of grid row 2 for the bottom sub-macroblocks.
        a = hasA ? mvs[aoff + (mvw << 1)] : -134217728;

        // bottom-left sub-macroblock
        switch ((sub_mb_type >> 4) & 3) {
        case 0: // 8x8
            // mv02 acts as the above predictor and mv12 as the above-right predictor.
            mv20 = hasA
            	? calculateMotionVectorWithoutNullPredictor(mvd_l0[8], a, mv02, mv12)
            	: calculateMotionVector(mvd_l0[8], -134217728, mv02, mv12);
        	mv21 = mv20;
        	mv22 = mv20;
        	mv23 = mv20;

        	predictInter(mv20, 8, 8, x, y, 0, 8, context);
        	break;

        case 1: // 8x4
			mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv12);
			mv21 = mv20;
			// c keeps row 2's left entry as the third predictor for the lower half, while a moves
			// to row 3's left entry; without A both stay unavailable.
			c = a;
			if (hasA) a = mvs[aoff + 3 * mvw];
			mv22 = calculateMotionVector(mvd_l0[10], a, mv20, c);
			mv23 = mv22;

			predictInter(mv20, 8, 4, x, y, 0, 8, context);
			predictInter(mv22, 8, 4, x, y, 0, 12, context);
			break;

        case 2: // 4x8
			mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv03);
			// The right column uses mv20 as left, mv03 as up and mv12 from the top-right
			// sub-macroblock as the third predictor.
			mv21 = calculateMotionVectorWithoutNullPredictor(mvd_l0[9], mv20, mv03, mv12);
			mv22 = mv20;
			mv23 = mv21;

			predictInter(mv20, 4, 8, x, y, 0, 8, context);
			predictInter(mv21, 4, 8, x, y, 4, 8, context);

			break;
        case 3: // 4x4
			mv20 = hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[8], a, mv02, mv03) : calculateMotionVector(mvd_l0[8], -134217728, mv02, mv03);
			mv21 = calculateMotionVectorWithoutNullPredictor(mvd_l0[9], mv20, mv03, mv12);

			mv22 = hasA
					? calculateMotionVectorWithoutNullPredictor(
							mvd_l0[10], mvs[aoff + 3 * mvw], mv20, mv21)
					: calculateMotionVector(mvd_l0[10], -134217728, mv20, mv21);

			mv23 = calculateMotionVectorWithoutNullPredictor(mvd_l0[11], mv22, mv21, mv20);

			predictInter(mv20, 4, 4, x, y, 0, 8, context);
			predictInter(mv21, 4, 4, x, y, 4, 8, context);
			predictInter(mv22, 4, 4, x, y, 0, 12, context);
			predictInter(mv23, 4, 4, x, y, 4, 12, context);
			break;
		}

        // bottom-right sub-macroblock
		switch ((sub_mb_type >> 6) & 3) {
        case 0: // 8x8
            // All neighbours here lie inside the macroblock and are already derived, so only the
            // three-predictor form is used: mv21 left, mv12 up and mv03 above-left.
            mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);
        	mv31 = mv30;
        	mv32 = mv30;
        	mv33 = mv30;

        	predictInter(mv30, 8, 8, x, y, 8, 8, context);
        	break;

        case 1: // 8x4
            mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);
            mv31 = mv30;
            mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv21);
            mv33 = mv32;

        	predictInter(mv30, 8, 4, x, y, 8, 8, context);
        	predictInter(mv32, 8, 4, x, y, 8, 12, context);
			break;

        case 2: // 4x8
            mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
            mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);
            mv32 = mv30;
            mv33 = mv31;

			predictInter(mv30, 4, 8, x, y, 8, 8, context);
			predictInter(mv31, 4, 8, x, y, 12, 8, context);
			break;
        case 3: // 4x4
			mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
			mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);
			mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv31);
			mv33 = calculateMotionVectorWithoutNullPredictor(mvd_l0[15], mv32, mv31, mv30);

			predictInter(mv30, 4, 4, x, y, 8, 8, context);
			predictInter(mv31, 4, 4, x, y, 12, 8, context);
			predictInter(mv32, 4, 4, x, y, 8, 12, context);
			predictInter(mv33, 4, 4, x, y, 12, 12, context);
			break;
		}

		// store the 4x4 motion vectors of the macroblock
    	final int mvoff = aoff + 1;
        // Writes the sixteen vectors into consecutive grid rows starting at the top-left 4x4
        // block; grid row 1, for example, receives mv02, mv03, mv12 and mv13.
        mvs[mvoff + 0 ] = mv00; mvs[mvoff + 1 ] = mv01; mvs[mvoff + 2 ] = mv10; mvs[mvoff + 3 ] = mv11;
        mvs[mvoff + mvw + 0 ] = mv02; mvs[mvoff + mvw + 1 ] = mv03; mvs[mvoff + mvw + 2 ] = mv12; mvs[mvoff + mvw + 3 ] = mv13;
        mvs[mvoff + (mvw << 1) + 0 ] = mv20; mvs[mvoff + (mvw << 1) + 1 ] = mv21; mvs[mvoff + (mvw << 1) + 2 ] = mv30; mvs[mvoff + (mvw << 1) + 3 ] = mv31;
        mvs[mvoff + (3 * mvw) + 0 ] = mv22; mvs[mvoff + (3 * mvw) + 1 ] = mv23; mvs[mvoff + (3 * mvw) + 2 ] = mv32; mvs[mvoff + (3 * mvw) + 3 ] = mv33;
	}

	/**
	 * Motion compensation of 8.4.2.2. See 8.4.2.2.1 for luma interpolation and 8.4.2.2.2 for chroma interpolation.
	 *
	 * @param mv motion vector
	 * @param pw block width
	 * @param ph block height
	 * @param x0 macroblock x
	 * @param y0 macroblock y
	 * @param dx block x
	 * @param dy block y
	 * @param context local decoder context
	 *
	 */
	public static void predictInter(final int mv, final int pw, final int ph, final int x0, final int y0, final int dx, final int dy, final H264DecoderContext context) {
		final int x = x0 + dx;
		final int y = y0 + dy;
		// The reference index in the packed vector picks the picture from context.ref0. Plane 0 is
		// luma, and planes 1 and 2 are cb and cr.
		final byte[][] pref = context.ref0.getPicture(MotionVector.ref(mv));
    	// Chroma sizes and positions are halved. For example, an 8x4 block at dx 8, dy 4 of a
    	// macroblock at (32, 16) is luma (40, 20) and a 4x2 chroma block at (20, 10) with offset
    	// (4, 2).
    	final int pw_d2 = pw >> 1;
    	final int ph_d2 = ph >> 1;
		final int dx_d2 = dx >> 1;
		final int dy_d2 = dy >> 1;
		final int x_d2 = x >> 1;
		final int y_d2 = y >> 1;

		// A zero vector takes the plain copy path. Any other vector goes to H264Prediction's luma
		// and chroma routines with the same x and y components and the picture heights.
		if (MotionVector.isZero(mv)) {
            VideoPrediction.predictInterNoMotion(context.prediction.y, pw, ph, dx, dy, pref[0], context.picWidthInSamplesL, x, y, 4);
            VideoPrediction.predictInterNoMotion(context.prediction.cb, pw_d2, ph_d2, dx_d2, dy_d2, pref[1], context.picWidthInSamplesC, x_d2, y_d2, 3);
            VideoPrediction.predictInterNoMotion(context.prediction.cr, pw_d2, ph_d2, dx_d2, dy_d2, pref[2], context.picWidthInSamplesC, x_d2, y_d2, 3);
        } else {
			final int mvx = MotionVector.x(mv);
			final int mvy = MotionVector.y(mv);

            H264Prediction.predictInterWxH(context.prediction.y, pw, ph, dx, dy, pref[0], context.picWidthInSamplesL, context.picHeightInSamplesL, x, y, mvx, mvy);
            H264Prediction.predictInterChromasWxH(context.prediction, pw_d2, ph_d2, dx_d2, dy_d2, pref, context.picWidthInSamplesC, context.picHeightInSamplesC, x_d2, y_d2, mvx, mvy);
        }
	}

	/**
	 * Returns calculated motion vector. 8.4.1.3 Derivation process for luma motion vector prediction.
	 *
	 * @param dmv motion vector difference
	 * @param a left
	 * @param b up
	 * @param c up-right
	 *
	 * @return calculated motion vector
	 */
	public static int calculateMotionVector(final int dmv, final int a, final int b, final int c) {
		// Neighbours equal to -134217728 count as unavailable. With all three present it
		// delegates; with two present, the one whose reference alone matches the difference is
		// added, otherwise MathX.median_0_ combines the two componentwise. A single neighbour is
		// added only when its reference matches, except a lone A, which is always added.
		int bref, cref, dmvref;

		if (a == -134217728) {
			if (b == -134217728) {
				// only `c' present
				if (c != -134217728 && MotionVector.ref(dmv) == MotionVector.ref(c)) return MotionVector.add(dmv, c);
			} else {
				if (c != -134217728) {
					bref = MotionVector.ref(b);
					cref = MotionVector.ref(c);
					dmvref = MotionVector.ref(dmv);
					// For example, a difference with reference 1, B with reference 0 and C with
					// reference 1 returns the difference plus C.
					if (cref != dmvref && bref == dmvref) {
						return MotionVector.add(dmv, b);
					} else if (bref != dmvref && cref == dmvref) {
						return MotionVector.add(dmv, c);
					} else {
						return MotionVector.add(dmv,
								MotionVector.mv(
									MathX.median_0_(MotionVector.x(b), MotionVector.x(c)),
									MathX.median_0_(MotionVector.y(b), MotionVector.y(c))));
					}
				} else { // only `b' present
					if (MotionVector.ref(dmv) == MotionVector.ref(b)) return MotionVector.add(dmv, b);
				}
			}
		} else if (b == -134217728) {
			if (c == -134217728) {
				// only `a' present
				return MotionVector.add(dmv, a);
			} else {
				// In this branch and the next, bref holds A's reference and cref holds the other
				// neighbour's.
				bref = MotionVector.ref(a);
				cref = MotionVector.ref(c);
				dmvref = MotionVector.ref(dmv);
				if (cref != dmvref && bref == dmvref) {
					return MotionVector.add(dmv, a);
				} else if (bref != dmvref && cref == dmvref) {
					return MotionVector.add(dmv, c);
				} else {
					return MotionVector.add(dmv,
							MotionVector.mv(
								MathX.median_0_(MotionVector.x(a), MotionVector.x(c)),
								MathX.median_0_(MotionVector.y(a), MotionVector.y(c))));
				}
			}
		} else if (c == -134217728) {
			bref = MotionVector.ref(a);
			cref = MotionVector.ref(b);
			dmvref = MotionVector.ref(dmv);
			if (cref != dmvref && bref == dmvref) {
				return MotionVector.add(dmv, a);
			} else if (bref != dmvref && cref == dmvref) {
				return MotionVector.add(dmv, b);
			} else {
				return MotionVector.add(dmv,
						MotionVector.mv(
								MathX.median_0_(MotionVector.x(a), MotionVector.x(b)),
								MathX.median_0_(MotionVector.y(a), MotionVector.y(b))));
			}
		} else {
			return calculateMotionVectorWithoutNullPredictor(dmv, a, b, c);
		}
		// Reached when the one available neighbour has a different reference, or when none is
		// available; the difference is then returned as the vector.
		return dmv;
	}

	/**
	 * Single-predictor form used when only A is available: it adds A to the difference without
	 * checking reference indices.
	 */
	public static final int calculateMotionVector3SimilarPredictors(final int dmv, final int a) {
		return MotionVector.add(dmv, a);
	}

	/**
	 * Returns calculated motion vector. 8.4.1.3 Derivation process for luma motion vector prediction.
	 *
	 * @param dmv motion vector difference
	 * @param a left
	 * @param b up
	 * @param c up-right
	 *
	 * @return calculated motion vector
	 */
	public static int calculateMotionVectorWithoutNullPredictor(final int dmv, final int a, final int b, final int c) {
		// Treats all three neighbours as available. With difference reference 1 and references 0,
		// 0, 1 for a, b, c, only c matches, so the difference plus c is returned. With 1, 1, 0,
		// two match, so the componentwise MathX.median of all three is used.
		final int aref = MotionVector.ref(a);
		final int bref = MotionVector.ref(b);
		final int cref = MotionVector.ref(c);
		final int dmvref = MotionVector.ref(dmv);

		if (bref != dmvref && cref != dmvref && aref == dmvref) {
			return MotionVector.add(dmv, a);
		} else if (aref != dmvref && cref != dmvref && bref == dmvref) {
			return MotionVector.add(dmv, b);
		} else if (aref != dmvref && bref != dmvref && cref == dmvref) {
			return MotionVector.add(dmv, c);
		} else {
			return MotionVector.add(dmv,
					MotionVector.mv(
						MathX.median(MotionVector.x(a), MotionVector.x(b), MotionVector.x(c)),
						MathX.median(MotionVector.y(a), MotionVector.y(b), MotionVector.y(c))));
		}
	}

	/**
	 * Only static methods are offered, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private H264PredictionL() {
	}
}
