package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.Macroblock16Prediction;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.MathX;

/**
 * Static helpers for H.264 motion vector prediction and inter prediction. Luma prediction rows in
 * this class are 16 samples apart, as in the "<< 4" offsets.
 */
public final class H264Prediction {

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
        // A neighbour's vector is used directly only when it is the one neighbour of A, B and C
        // with the same reference as mv. With no match, or with two or more matches, the median
        // applies.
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
            // The median is taken per component. For A.x = 4, B.x = -2 and C.x = 10 the x
            // predictor is 4.
            mv.x += MathX.median(A.x, B.x, C.x);
            mv.y += MathX.median(A.y, B.y, C.y);
        }
        // The difference passed in is overwritten: the returned object is mv itself, now holding
        // the full vector.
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
        // This updates mv in place, so the caller's difference is lost once the predictor is
        // added.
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
        // The neighbours only supply the reference index and the vector components; x and y are
        // the partition's absolute luma position in the picture.
        final int x = x0 + dx;
        final int y = y0 + dy;
        final byte[][] pref =
            context.ref0.getPicture(mv.ref);
        // chroma dimensions and positions
        final int pw_d2 = pw >> 1,
                  ph_d2 = ph >> 1,
                  dx_d2 = dx >> 1,
                  dy_d2 = dy >> 1,
                  x_d2 = x >> 1,
                  y_d2 = y >> 1;
        // A zero vector has no fractional part, so the plain copy replaces the interpolation. The
        // last arguments 4 and 3 correspond to 16-sample luma rows and 8-sample chroma rows.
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
            // The picture height is passed so that rows outside the reference picture can be
            // clamped to its border.
            predictInterWxH(
                context.prediction.y, pw, ph, dx, dy,
                pref[0], context.picWidthInSamplesL, context.picHeightInSamplesL,
                x, y, mv.x, mv.y);
            predictInterChromasWxH(
                context.prediction, pw_d2, ph_d2, dx_d2, dy_d2, pref,
                context.picWidthInSamplesC, context.picHeightInSamplesC,
                x_d2, y_d2, mv.x, mv.y);
        }
    }

    /**
     * Copies cb and cr blocks with no coordinate clipping. The caller must keep x0..x0+pw-1 and
     * y0..y0+ph-1 inside the reference planes. Samples are masked with 0xff because Java bytes are
     * signed.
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
            // Both offsets start one before the row, so the pre-increment in the inner loop lands
            // on the first sample.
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

    public static void predictInterWxH(
            final int[] prediction,
            final int pw, final int ph,
            final int px, final int py,
            final byte[] ref,
            final int w0, final int h0,
            final int x0, final int y0,
            final int mvx, final int mvy
            ) {
        // The vector is in quarter samples. The arithmetic shift floors, so negative vectors split
        // correctly: mvx = -5 gives an integer step of -2 and a fraction of 3, which is -1.25
        // samples.
        final int xf = mvx & 3, yf = mvy & 3,
                   x = x0 + (mvx >> 2),
                   y = y0 + (mvy >> 2);
        // The index is yf * 4 + xf, so yf = 2 and xf = 1 select case 9. Each case receives h0 - 1,
        // the last valid row index, as its vertical clip bound.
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
        // This path clamps every column, and every row with it. It is also taken when the block
        // ends exactly at the right edge, which only costs speed.
        if ((x0 < 0) || (x0 + pw >= w0)) {
            final int we = w0 - 1;
            for (int iy = 0; iy < ph; ++iy) {
                int poff = ((py + iy) << 4) + px;
                // Rows above or below the picture repeat the top or bottom row.
                final int gw0 = MathX.clip3_0_(he, y0 + iy) * w0;
                for (int ix = 0; ix < pw; ++ix) {
                    prediction[poff + ix] =
                        ref[gw0 + MathX.clip3_0_(we, x0 + ix)] & 0xff;
                }
            }
        } else if ((y0 < 0) || (y0 + ph > he)) {
            // Columns are known to be in range here, so only the row index is clamped.
            for (int iy = 0; iy < ph; ++iy) {
                int poff = ((py + iy) << 4) + px - 1;
                int gw0  = MathX.clip3_0_(he, y0 + iy) * w0 + x0 - 1;
                for (int ix = 0; ix < pw; ++ix) {
                    ++poff; ++gw0;
                    prediction[poff] = ref[gw0] & 0xff;
                }
            }
        } else {
            // The block lies fully inside the picture, so no clamping is needed.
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
        // The filter reads two samples left of x0, and each row's last step preloads the sample at
        // x0 + pw + 3. The fast paths need both inside the row: x0 >= 2 and x0 + pw + 4 < w0.
        if ((x0 >= 2) && (x0 + pw + 4 < w0)) {
            final int gx_2 = x0 - 2,
                      gx_1 = x0 - 1,
                      gx0 = x0,
                      gx1 = x0 + 1,
                      gx2 = x0 + 2,
                      gx3 = x0 + 3;
            // he is the last row index, so this checks that every row y0..y0+ph-1 lies inside the
            // picture.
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
                        // This is E - 5F + 20G + 20H - 5I1 + J, rounded and divided by 32. For a
                        // ramp 10, 20, 30, 40, 50, 60: (1120 + 16) >> 5 = 35. The negative taps
                        // can push the result below 0 or above 255, hence the clip. The sum stays
                        // far below int overflow, at most about 10,710 in magnitude.
                        final int b = MathX.clip3_0_255((E + 5 * (((G + H) << 2) - (F + I1)) + J + 16) >> 5);
                        ++poff;
                        // With G = 30 and b = 35 this gives (30 + 35 + 1) >> 1 = 33, rounding
                        // halves up.
                        prediction[poff] = (G + b + 1) >> 1;
                        // The six taps slide one sample right. J is refilled below, so each output
                        // costs one new load instead of six.
                        E = F; F = G; G = H; H = I1; I1 = J;
                        ++gwx4;
                        // The next output's rightmost tap is x0 + ix + 4. On the last step this
                        // load is made but never used, which is why the bound above includes the
                        // +4.
                        J = ref[gwx4] & 0xff;
                    }
                }
            } else {
                for (int iy = 0; iy < ph; ++iy) {
                    // Rows outside the picture are clamped. Columns already passed the horizontal
                    // bounds check, so they are not.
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
            // Near the left or right edge every tap column is clamped into 0..w0-1, so border
            // samples are repeated.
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
                    // The column clamp is repeated for each newly loaded sample, because the
                    // window can cross the right edge partway through the row.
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
        // The bounds and the sliding window are the same as in predictInterWxH_1; only the output
        // differs.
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
                        // The clipped half sample is the prediction itself, with no averaging. For
                        // the ramp 10..60 this gives 35.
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
                        // The average uses H, the sample right of the half position. For the ramp
                        // 10..60, (40 + 35 + 1) >> 1 = 38.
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

}
