package com.quanoria.codec.h264.support;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.MathX;

public final class H264Prediction {

    /**
     * Intra 8x8 Vertical_Left prediction mode.
     */
    public static void predictIntra8x8VerticalLeft(int[] prediction, int[] top) {
        // Each t_i_j holds the sum of two adjacent top samples plus 1. So t >> 1 is their rounded
        // average, and (t_a_b + t_b_c) >> 2 is the (p0 + 2*p1 + p2 + 2) >> 2 filter; for samples
        // 10, 20, 30 that is 82 >> 2 = 20.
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

        // The block is 8x8 with stride 8. Even rows (offsets 0, 16, 32, 48) take two-sample
        // averages and odd rows take the three-sample filter; each pair of rows starts one top
        // sample further right, so top needs 13 entries.
        prediction[ 0] =  t_0_1 >> 1; prediction[ 1] =  t_1_2 >> 1; prediction[ 2] =  t_2_3 >> 1; prediction[ 3] =  t_3_4 >> 1; prediction[ 4] =  t_4_5 >> 1; prediction[ 5] =  t_5_6 >> 1; prediction[ 6] =  t_6_7 >> 1; prediction[ 7] =  t_7_8 >> 1;
        prediction[16] =  t_1_2 >> 1; prediction[17] =  t_2_3 >> 1; prediction[18] =  t_3_4 >> 1; prediction[19] =  t_4_5 >> 1; prediction[20] =  t_5_6 >> 1; prediction[21] =  t_6_7 >> 1; prediction[22] =  t_7_8 >> 1; prediction[23] =  t_8_9 >> 1;
        prediction[32] =  t_2_3 >> 1; prediction[33] =  t_3_4 >> 1; prediction[34] =  t_4_5 >> 1; prediction[35] =  t_5_6 >> 1; prediction[36] =  t_6_7 >> 1; prediction[37] =  t_7_8 >> 1; prediction[38] =  t_8_9 >> 1; prediction[39] =  t_9_10 >> 1;
        prediction[48] =  t_3_4 >> 1; prediction[49] =  t_4_5 >> 1; prediction[50] =  t_5_6 >> 1; prediction[51] =  t_6_7 >> 1; prediction[52] =  t_7_8 >> 1; prediction[53] =  t_8_9 >> 1; prediction[54] =  t_9_10 >> 1; prediction[55] =  t_10_11 >> 1;

        prediction[ 8] =   (t_0_1 +  t_1_2) >> 2;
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
        // The last left sample fills the lower right part of the block, so left needs exactly 8
        // entries.
        final int l7 = left[7];
        final int
            l_0_1 = left[0] + left[1] + 1,
            l_1_2 = left[1] + left[2] + 1,
            l_2_3 = left[2] + left[3] + 1,
            l_3_4 = left[3] + left[4] + 1,
            l_4_5 = left[4] + left[5] + 1,
            l_5_6 = left[5] + left[6] + 1,
            l_6_7 = left[6] + l7 + 1;

        // Rows have stride 8, and each row starts two columns further into the filtered left
        // sequence, so one value repeats down a diagonal.
        prediction[ 0] =  l_0_1 >> 1; prediction[ 1] = (l_0_1 + l_1_2) >> 2; prediction[ 2] = prediction[ 8] =  l_1_2 >> 1; prediction[ 3] = prediction[ 9] = (l_1_2 + l_2_3) >> 2; prediction[ 4] = prediction[10] = prediction[16] =  l_2_3 >> 1; prediction[ 5] = prediction[11] = prediction[17] = (l_2_3 + l_3_4) >> 2;  prediction[ 6] = prediction[12] = prediction[18] = prediction[24] = l_3_4 >> 1; prediction[ 7] = prediction[13] = prediction[19] = prediction[25] = (l_3_4 + l_4_5) >> 2;
        prediction[14] = prediction[20] = prediction[26] = prediction[32] = l_4_5 >> 1; prediction[15] = prediction[21] = prediction[27] = prediction[33] = (l_4_5 + l_5_6) >> 2;  prediction[22] = prediction[28] = prediction[34] = prediction[40] = l_5_6 >> 1; prediction[23] = prediction[29] = prediction[35] = prediction[41] = (l_5_6 + l_6_7) >> 2;
        // This equals (left[6] + 3*left[7] + 2) >> 2, because l_6_7 already carries left[7] and a
        // +1.
        prediction[30] = prediction[36] = prediction[42] = prediction[48] = l_6_7 >> 1; prediction[31] = prediction[37] = prediction[43] = prediction[49] = (l_6_7 + (l7 << 1) + 1) >> 2; prediction[38] = prediction[39] = prediction[44] = prediction[45] = l7;
        prediction[46] = prediction[47] = prediction[50] = prediction[51] = l7; prediction[52] = prediction[53] = prediction[54] = prediction[55] = l7; prediction[56] = prediction[57] = prediction[58] = prediction[59] = l7; prediction[60] = prediction[61] = prediction[62] = prediction[63] = l7;
    } // predictIntra8x8HorizontalUp

    /**
     * Intra_16x16 prediction for luma samples.
     */
    public static void predictIntra16x16(int[] prediction, H264DecoderContext context, byte[] luma, int pred_mode, int x, int y, int neighbourMbA, int neighbourMbB) {
        // Modes other than 0..3 leave prediction unchanged.
        switch (pred_mode) {
            case 0:
                VideoPrediction.predictIntra16x16Vertical(prediction, VideoBlock.getTopNeighbours16(context.top, luma, x, y, context.picWidthInSamplesL));
                break;

            case 1:
                VideoPrediction.predictIntra16x16Horizontal(prediction, VideoBlock.getLeftNeighbours(context.left, luma, x, y, context.picWidthInSamplesL, 16));
                break;

            case 2:
                VideoPrediction.predictIntraDC(prediction, luma, x, y, context.picWidthInSamplesL, neighbourMbA >= 0, neighbourMbB >= 0, 16/*BlkWidth*/, 5);
                break;

            case 3:
            {
                int[] left = VideoBlock.getLeftNeighbours(context.left, luma, x, y, context.picWidthInSamplesL, 16);
                int offX = x - 1;
                // Starting one sample to the left makes top[0] the top-left corner sample and
                // top[1..16] the row above; the plane code depends on that layout.
                int[] top = VideoBlock.getTopNeighbours(context.top, luma, offX, y, context.picWidthInSamplesL, 17);
                predictIntra16x16Plane(prediction, left, top);
                break;
            }
        } // switch
    } // predictIntra16x16

    /**
     * Plane fit: H and V are weighted differences around the centre of the top row and left
     * column, with the corner sample top[0] as the far end of both. With all neighbours 100, H = V
     * = 0 and a = 3200, so every sample is (3200 + 16) >> 5 = 100.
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

        int a = (left[15] + top[16]) << 4;
        int b = (5*H + 32) >> 6;
        int c = (5*V + 32) >> 6;

        int offsetPrediction = 0;
        int pred  = a -7*(b+c) + 16;

        // With b == 0 every sample in a row is equal, so each row is clipped once; the output
        // matches the general branch.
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
        // Chroma mode numbers differ from luma: 0 is DC, 1 horizontal, 2 vertical, 3 plane.
        switch (intra_chroma_pred_mode) {
            case 0:
                // The return values are not used here; l and t point at the context buffers only
                // when that neighbour is available, and a null selects the matching DC case below.
                int[] l = null;
                int[] t = null;
                if (neighbourMbA >= 0) {
                    VideoBlock.getLeftNeighbours8(l = context.left, chroma, cx, cy, context.picWidthInSamplesC);
                }

                if (neighbourMbB >= 0) {
                    VideoBlock.getTopNeighbours8(t = context.top, chroma, cx, cy, context.picWidthInSamplesC);
                }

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
                // Nine samples from cx - 1, so top[0] is the corner and top[1..8] the row above.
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
        // The 8x8 block is split into four 4x4 quadrants: v0 top-left, v1 top-right, v2
        // bottom-left, v3 bottom-right.
        int v0, v1, v2, v3;
        if (top == null) {
            if (left == null) {
                v0 = v1 = v2 = v3 = 1 << (bitDepth - 1); // use the mid-level predictor when no neighbours are available.
            } // if left
            else {
                // With only left, each quadrant row takes the mean of its own four left samples,
                // so the right quadrants copy the left ones.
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
            // The two +2 terms add to the +4 rounding needed for the eight-sample mean with >> 3.
            // The top-right quadrant uses only top and the bottom-left only left, as the DC rule
            // prescribes.
            v0 = ((l03 = left[0] + left[1] + left[2] + left[3] + 2) + (t03 = top[0] + top[1] + top[2] + top[3] + 2)) >> 3;
            v1 = (t47 = top[4] + top[5] + top[6] + top[7] + 2) >> 2;
            v2 = (l47 = left[4] + left[5] + left[6] + left[7] + 2) >> 2;
            v3 = (l47 + t47) >> 3;
        } // else left
        final int
            v0_ = v0,
            v1_ = v1,
            v2_ = v2,
            v3_ = v3;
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
        int H = -top[3] + top[5];
        int V = -left[2] + left[4];

        H += 2 * (-top[2] + top[6]);
        H += 3 * (-top[1] + top[7]);
        H += 4 * (-top[0] + top[8]);

        V += 2 * (-left[1] + left[5]);
        V += 3 * (-left[0] + left[6]);
        V += 4 * (-top[0] + left[7]);

        int a = (left[7] + top[8]) << 4;
        // Chroma uses the factor 34 and a centre offset of 3 (not 5 and 7) because the block is 8
        // wide rather than 16.
        int b = (34*H + 32) >> 6;
        int c = (34*V + 32) >> 6;

        int pred  = a -3*(b+c) + 16;
        int pred_ = pred;
        int v;

        // Starts at -1 because each store pre-increments the index.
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
        // Skip is handled here only when both A and B exist; a false return means no vectors were
        // stored and no prediction was made.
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
        // Since + binds tighter than >>, the shift applies to the whole sum; with x and y
        // multiples of 4 this is the 4x4-block index of (x, y) in the motion vector grid, and the
        // -1 selects block A to its left.
        int aoff = (y * mvw + x >> 2) - 1;
        MotionVector a = hasA ? mvs[aoff] : null;

        // A neighbour with reference 0 and a zero vector also ends skip handling here, before
        // anything is written.
        if (a != null && a.ref == 0 && a.x == 0 && a.y == 0) return false;

        // This steps from A back by mvw - 1, which lands on the block directly above (x, y),
        // neighbour B; boff + 4 is then C, four blocks (16 samples) to the right, and boff - 1 is
        // D.
        int boff = aoff - (mvw - 1);
        MotionVector b = hasB ? mvs[boff] : null;

        if (b != null && b.ref == 0 && b.x == 0 && b.y == 0) return false;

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
        // The vector is stored in the grid before the inter prediction, so neighbours of later
        // blocks read this result.
        context.copyMotionVector4x4(mvs, x, y, mv00);

        predictInter(mv00, 16, 16, x, y, 0, 0, context);
        return true;
    } // predictP_Skip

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
            // P_8x8 and P_8x8ref0 share one path; unknown types predict nothing.
            case 4: // P_8x8ref0
                predictP_8x8(mvd_l0, sub_mb_type, x, y, hasA, hasB, hasC, hasD, context);
                break;

            default:
                break;
        } // switch
    } // predictP_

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
            MotionVector c = hasC ? mvs[boff + 4] : hasD ? mvs[boff - 1] : null;
            mv00 = calculateMotionVector(mvd_l0[0], a, b, c);
        } // else

        if (mv00 != MotionVector.ZERO) context.copyMotionVector4x4(mvs, x, y, mv00);
        predictInter(mv00, 16, 16, x, y, 0, 0, context);
    } // predictP_L0_16x16
}
