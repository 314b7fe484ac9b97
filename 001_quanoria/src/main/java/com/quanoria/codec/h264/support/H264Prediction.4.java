package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.MathX;
import com.quanoria.util.ArrayUtils;

/**
 * Turns decoded motion vector differences of P macroblocks into motion vectors. It adds neighbour
 * predictors in place, keeps the grid context.mvs0 current and runs predictInter per partition.
 */
public final class H264Prediction {

    /**
     * mvd_l0[0] is the upper and mvd_l0[1] the lower 16x8 partition. Both are turned into final
     * vectors in place.
     */
    public static void predictP_L0_16x8(final MotionVector[] mvd_l0, final int x, final int y, final boolean hasA, final boolean hasB, final boolean hasC, final boolean hasD, final H264DecoderContext context) {
        final MotionVector[] mvs = context.mvs0;
        final int width          = context.mvw;

        // The shift applies to the whole sum, since + binds tighter than >>. With x and y as pixel
        // positions (multiples of 4) and width as 4x4 blocks per row, width=8, x=16, y=16 gives
        // (128+16)>>2 = 36, the top-left block; aoff=35 is its left neighbour and boff=28 the
        // block above.
        int aoff = (y * width + x >> 2) - 1;
        int boff = aoff - (width - 1);

        // Neighbours are read only when flagged available. At picture edges aoff falls into the
        // previous row's last block and boff can go below zero.
        MotionVector a = hasA ? mvs[aoff] : null;
        MotionVector b = hasB ? mvs[boff] : null;

        {
            MotionVector mv00 = mvd_l0[0];
            MotionVector mv01 = mvd_l0[1];

            // The upper partition takes B directly when its ref matches. An available slot can
            // still hold null, hence the extra check.
            if (hasB && b != null && mv00.ref == b.ref) {
                mv00.x += b.x; mv00.y += b.y;
            } else {
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    // When C is unavailable, D (the block above-left, boff - 1) takes its place.
                    mv00 = calculateMotionVector(mv00, a, b, hasC ? mvs[boff + 4] : hasD ? mvs[boff - 1] : null);
                }
            }

            // left neighbour of the lower partition
            if (hasA) {
                // The lower partition's left neighbour sits two block rows down.
                a = mvs[aoff + (width << 1)];
            }

            if (hasA && a != null && mv01.ref == a.ref) {
                mv01.x += a.x; mv01.y += a.y;
            } else {
                if (hasA) {
                    // mv00 serves as B for the lower partition. C is treated as unavailable, so D,
                    // the left neighbour of block row 1, is passed instead.
                    mv01 = calculateMotionVectorWithoutNullPredictor(mv01, a, mv00, mvs[aoff + width]);
                } else {
                    // Without A, mv00 is the only candidate.
                    if (mv00.ref == mv01.ref) {
                        mv01.x += mv00.x; mv01.y += mv00.y;
                    }
                }
            }

            context.copyMotionVector4x2(mvs, x, y, mv00, mv01);
            predictInter(mv00, 16, 8, x, y, 0, 0, context);
            // The offset arguments place this partition 8 rows below the macroblock's top.
            predictInter(mv01, 16, 8, x, y, 0, 8, context);
        }
    }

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

            // The left 8x16 half takes A directly when its ref matches.
            if (hasA && a != null && mv00.ref == a.ref) {
                mv00.x += a.x; mv00.y += a.y;
            } else {
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    // C of the left half is the block above column 2, present whenever B is.
                    mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : null);
                }
            }

            // The right half prefers C, the block above-right of the macroblock.
            if (hasC) {
                c = mvs[boff + 4];
            }
            if (hasC && c != null && mv10.ref == c.ref) {
                mv10.x += c.x; mv10.y += c.y;
            } else if (!hasC && hasB) {
                // boff + 1 is above-left of the right half and stands in for C. mv00 acts as A.
                c = mvs[boff + 1];
                if (c != null && mv10.ref == c.ref) {
                    mv10.x += c.x; mv10.y += c.y;
                } else {
                    mv10 = calculateMotionVectorWithoutNullPredictor(mv10, mv00, mvs[boff + 2], c);
                }
            } else if (!hasB && !hasC) {
                // With nothing above, mv00 is the only candidate.
                mv10.x += mv00.x; mv10.y += mv00.y;
            } else {
                mv10 = calculateMotionVector(mv10, mv00, hasB ? mvs[boff + 2] : null, c);
            }

            context.copyMotionVector2x4(mvs, x, y, mv00, mv10);
            predictInter(mv00, 8, 16, x, y, 0, 0, context);
            predictInter(mv10, 8, 16, x, y, 8, 0, context);
        }
    }

    /**
     * sub_mb_type packs four 2-bit fields, one per 8x8 quadrant: bits 0-1 top-left, 2-3 top-right,
     * 4-5 bottom-left, 6-7 bottom-right. mvd_l0 holds four entries per quadrant (4q..4q+3) in
     * raster order inside the quadrant, and mvQB names quadrant Q, block B. Quadrants must run in
     * this order because later ones use the finished vectors of earlier ones as neighbours.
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
            // The field values map to partition shapes, as the sizes passed to predictInter show:
            // 0 one 8x8, 1 two 8x4, 2 two 4x8, 3 four 4x4. Unused slots alias the partition's
            // vector, so every grid cell and every later neighbour lookup finds a vector.
            switch ((sub_mb_type >> 0) & 3) {
            case 0:
                if (hasA && !hasB && !hasC) {
                    mv00 = calculateMotionVector3SimilarPredictors(mv00, a);
                } else {
                    // C of the top-left quadrant is the block above column 2, with D as fallback.
                    mv00 = calculateMotionVector(mv00, a, b, hasB ? mvs[boff + 2] : hasD ? mvs[boff - 1] : null);
                }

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

                if (hasA) {
                    // Lower 8x4: A is left of block row 1 and B is mv00. C is treated as
                    // unavailable, so the left of row 0 acts as D.
                    mv02 = calculateMotionVectorWithoutNullPredictor(mvd_l0[2], mvs[aoff + width], mv00, mvs[aoff]);
                } else {
                    mv02 = mvd_l0[2];
                    if (mv02.ref == mv00.ref) {
                        mv02.x += mv00.x; mv02.y += mv00.y;
                    }
                }

                mv01 = mv00;
                mv03 = mv02;

                predictInter(mv00, 8, 4, x, y, 0, 0, context);
                predictInter(mv02, 8, 4, x, y, 0, 4, context);
                break;
            case 2:
                if (hasB) {
                    // The left 4x8 takes its C from above column 1. The right 4x8 uses mv00 as A,
                    // column 1 as B and column 2 as C.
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

                // The bottom-left 4x4 uses mv00 as B and mv01 as C; without A, null is passed.
                mv02 =  hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[2], mvs[aoff + width], mv00, mv01) :
                            calculateMotionVector(mvd_l0[2], null, mv00, mv01);
                // C would lie in the top-right quadrant, which is not built yet, so mv00 stands in
                // as D.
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
            switch ((sub_mb_type >> 2) & 3) {
            case 0:
                if (!hasB && !hasC) {
                    // Without a row above, mv01, the left neighbour of this quadrant, is the only
                    // candidate.
                    mv10 = calculateMotionVector3SimilarPredictors(mvd_l0[4], mv01);
                } else {
                    b = hasB ? mvs[boff + 2] : null;
                    // C is above-right of the macroblock, or D above column 1 when C is missing.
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
                // Lower 8x4: A is mv03, B mv10 and D mv01.
                mv12 = calculateMotionVectorWithoutNullPredictor(mvd_l0[6], mv03, mv10, mv01);
                mv13 = mv12;

                predictInter(mv10, 8, 4, x, y, 8, 0, context);
                predictInter(mv12, 8, 4, x, y, 8, 4, context);
                break;
            case 2:
                if (hasB) {
                    // Left 4x8: A mv01, B above column 2, C above column 3. Right 4x8: A mv10, B
                    // above column 3, C above-right or D above column 2.
                    mv10 = calculateMotionVectorWithoutNullPredictor(mvd_l0[4], mv01, mvs[boff + 2], mvs[boff + 3]);
                    mv11 = calculateMotionVectorWithoutNullPredictor(mvd_l0[5], mv10, mvs[boff + 3], hasC ? mvs[boff + 4] : mvs[boff + 2]);
                } else {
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

        // The bottom-left quadrant's left neighbour is two block rows down.
        a = hasA ? mvs[aoff + (width << 1)] : null;

        {
            switch ((sub_mb_type >> 4) & 3) {
            case 0:
                // B is mv02 above, C is mv12 from the top-right quadrant.
                mv20 = hasA ? calculateMotionVectorWithoutNullPredictor(mvd_l0[8], a, mv02, mv12) :
                            calculateMotionVector(mvd_l0[8], null, mv02, mv12);

                mv21 = mv20;
                mv22 = mv20;
                mv23 = mv20;

                predictInter(mv20, 8, 8, x, y, 0, 8, context);
                break;
            case 1:
                mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv12);

                mv21 = mv20;
                // Keep the row 2 left neighbour as D for the lower 8x4, then move a down to row 3.
                // Without A both stay null.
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
                // Here C is mv03, above-right of the left 4x8.
                mv20 = calculateMotionVector(mvd_l0[8], a, mv02, mv03);
                // A mv20, B mv03, C mv12.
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
                // C is not yet built, so mv20 stands in as D.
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
            switch ((sub_mb_type >> 6) & 3) {
            case 0:
                // C lies in the next macroblock, so mv03 serves as D, with A mv21 and B mv12.
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);

                mv31 = mv30;
                mv32 = mv30;
                mv33 = mv30;

                predictInter(mv30, 8, 8, x, y, 8, 8, context);
                break;
            case 1:
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv03);

                mv31 = mv30;
                // A mv23, B mv30 and D mv21.
                mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv21);
                mv33 = mv32;

                predictInter(mv30, 8, 4, x, y, 8, 8, context);
                predictInter(mv32, 8, 4, x, y, 8, 12, context);
                break;
            case 2:
                // A mv21, B mv12 and C mv13.
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
                // A mv30, B mv13 and D mv12.
                mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);

                mv32 = mv30;
                mv33 = mv31;

                predictInter(mv30, 4, 8, x, y, 8, 8, context);
                predictInter(mv31, 4, 8, x, y, 12, 8, context);
                break;
            case 3:
                mv30 = calculateMotionVectorWithoutNullPredictor(mvd_l0[12], mv21, mv12, mv13);
                mv31 = calculateMotionVectorWithoutNullPredictor(mvd_l0[13], mv30, mv13, mv12);
                // A mv23, B mv30 and C mv31.
                mv32 = calculateMotionVectorWithoutNullPredictor(mvd_l0[14], mv23, mv30, mv31);
                // A mv32, B mv31 and D mv30.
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
            // mvs[aoff + 1] is the macroblock's top-left block, and each row is width entries on.
            // Quadrant vectors interleave as rows: 00 01 10 11 / 02 03 12 13 / 20 21 30 31 / 22 23
            // 32 33.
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
     * Adds the chosen predictor to dmv in place and returns dmv; only dmv is changed. With one
     * available neighbour, that neighbour is used if its ref matches, except a alone, which is
     * always added. With two, a single ref match wins; otherwise MathX.median_0_ of the pair is
     * used. With none, dmv is returned unchanged.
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
                        dmv.x += MathX.median_0_(b.x, c.x); dmv.y += MathX.median_0_(b.y, c.y);
                    }
                }
            }
        } else {
            if (b == null) {
                if (c == null) {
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
                    // All three are present, so the three-predictor helper decides.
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
     * Same selection as calculateMotionVector, but it matches ref 0 and returns a new vector,
     * leaving a, b and c untouched. It yields (0, 0) when nothing matches or all are null.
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
}
