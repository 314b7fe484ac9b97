/*
 * Reconstructs the samples of one H.264 slice into the Y, Cb and Cr planes in ycbcr, one
 * macroblock at a time. Each of the three slice loops walks addresses from
 * getFirstMacroblockAddress through getNextMacroblockAddress, chains the QP from macroblock to
 * macroblock, and unpacks the sample position. Inter macroblocks are predicted by H264Prediction
 * into context.prediction, get their residual added and are then copied out; intra macroblocks go
 * to decodeI. The residual helpers place run/level data, dequantise it, apply the Hadamard DC
 * transforms and add inverse 4x4 or 8x8 transforms onto a prediction buffer. context.left and
 * context.top serve as 16-entry coefficient scratch shared by all these helpers, so prediction
 * must precede residual, and residual must precede the copy to the picture.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;
import com.quanoria.codec.h264.core.cavlc.mb.B;
import com.quanoria.codec.h264.core.cavlc.mb.I;
import com.quanoria.codec.h264.core.cavlc.mb.Intra16x16;
import com.quanoria.codec.h264.core.cavlc.mb.IntraNxN;
import com.quanoria.codec.h264.core.cavlc.mb.IntraPCM;
import com.quanoria.codec.h264.core.cavlc.mb.P;

/**
 * Has no fields: every working buffer comes from the H264DecoderContext argument, so two slices
 * that share one context must not be decoded at the same time.
 */
public final class H264Decoder {

    public static void decodeSliceDataI(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {

        int addressOfCurrentMB        = slice.getFirstMacroblockAddress();
        // The null is only a placeholder; the first pass of the do-while overwrites it before any
        // use.
        int[] four_neighbour_mb       = null;
        int mbX, mbY, xy;
        int qp; // Qp' = Qp + QpBDoffsetY

        //------------------------------------------------------------------
        // read slice
        //------------------------------------------------------------------

        qp = Configuration.getSliceQPY(slice.header);

        // A do-while, so the first address from the slice is decoded before any end check; the
        // loop ends when getNextMacroblockAddress returns a negative value.
        do {
            // Fills neighbours A, B, C and D for this address; later code treats a negative
            // address as an unavailable neighbour.
            four_neighbour_mb = slice.get4NeighbourMacroblockAddresses(context.neighbours, addressOfCurrentMB);

            Macroblock mb = slice.macroblocks[addressOfCurrentMB];

            // The running qp is the base for the next macroblock, so macroblocks must be visited
            // in decode order. The +52 lets a negative sum of qp and mb_qp_delta still index the
            // table; for example qp 26 with delta -3 reads entry 75. The result is also stored per
            // address in context.qps.
            qp =
            context.qps[addressOfCurrentMB] = Configuration.QP_DIV_52_RESIDUE[qp + mb.mb_qp_delta + 52];

            // The coordinate is packed with mbX in the upper 16 bits and mbY in the lower 16, both
            // in luma samples: for example 0x00300010 gives mbX 48 and mbY 16.
            xy = slice.header.sps.addressCoordinates[addressOfCurrentMB];
            mbX = (xy >> 16) & 0xffff;
            mbY = (xy >>  0) & 0xffff;

            // Offset 0 because I-slice type numbers are already in the numbering that decodeI
            // switches on.
            decodeI(ycbcr, slice, context, mb, addressOfCurrentMB, mbX, mbY, four_neighbour_mb, qp, 0);
        }
        while ((addressOfCurrentMB = slice.getNextMacroblockAddress(addressOfCurrentMB)) >= 0);
    }

    /**
     * Decodes a P slice. Types up to 4 are inter macroblocks that are predicted by motion, get
     * their residual added and are copied out. Larger types are intra and are decoded through
     * decodeI with an offset of 5.
     */
    public static void decodeSliceDataP(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {

        // Starting address for the do-while below; the body runs once for it before any end check.
        int addressOfCurrentMB               = slice.getFirstMacroblockAddress();
        int[] four_neighbour_mb;
        int mbX, mbY, xy;
        // Slice QP that the first macroblock's delta is applied to; each later macroblock chains
        // from the previous one.
        int qp = Configuration.getSliceQPY(slice.header); // Qp' = Qp + QpBDoffsetY

        //------------------------------------------------------------------
        // decode macroblocks
        //------------------------------------------------------------------

        do {
            // Slice data holds no Macroblock for an address that was skipped.
            Macroblock mb = slice.macroblocks[addressOfCurrentMB];
            // A missing entry is treated as a skipped macroblock by substituting the shared P_SKIP
            // object, whose type of -1 selects the skip path below.
            if (mb == null) {
                mb = H264Reader.P_SKIP;
            }
            //-
            // derive QPy
            //-
            qp =
            context.qps[addressOfCurrentMB] = Configuration.QP_DIV_52_RESIDUE[qp + mb.mb_qp_delta + 52];
            // Fetched after the QP update; the two steps are independent, and the QP is recorded
            // even for macroblocks that are later skipped.
            four_neighbour_mb = slice.get4NeighbourMacroblockAddresses(context.neighbours, addressOfCurrentMB);

            xy = slice.header.sps.addressCoordinates[addressOfCurrentMB];
            mbX = (xy >> 16) & 0xffff;
            mbY = (xy >>  0) & 0xffff;

            // Inter types are -1 (skip) and 0 to 4; everything above is intra.
            if (mb.type <= 4) {
                if (mb.type == -1) {
                    // When the skip prediction reports false, the continue in a do-while jumps
                    // straight to the loop condition, so the address still advances. The qps entry
                    // has already been written, and the picture keeps the samples it already had
                    // here.
                    if (!H264Prediction.predictP_Skip(mbX, mbY, four_neighbour_mb, context)) {
                        continue; // skip block - no copying
                    }
                }
                else {
                    // Any non-skip inter type reaching here must be a P instance.
                    final P pmb = (P)mb;
                    // Fills context.prediction from the motion vector differences and
                    // sub-macroblock types. The four flags are true where the neighbour address is
                    // non-negative.
                    H264Prediction.predictP_(
                        pmb.type, pmb.mvd_l0, pmb.sub_mb_type, mbX, mbY,
                        four_neighbour_mb[0] >= 0,
                        four_neighbour_mb[1] >= 0,
                        four_neighbour_mb[2] >= 0,
                        four_neighbour_mb[3] >= 0,
                        context
                    );
                    // A null luma set means no luma coefficients are coded, and the prediction is
                    // used unchanged.
                    final CoeffBlocks residualLuma = pmb.luma;

                    if (residualLuma != null) {
                        // 4x4 transform: 16 blocks, each added at MAP_4x4_IN_16x16[i] inside the
                        // 16x16 prediction. context.left is reused as the coefficient buffer, and
                        // rescaleCoefficients4x4 clears it first, so one block's coefficients
                        // never leak into the next.
                        if (pmb.transform_size_8x8_flag == 0) {
                            for (int i = 0; i < 16; i++) {
                                // Blocks are visited in the order of the token array; a zero count
                                // skips the block entirely.
                                final CoeffTokenVlc coeffToken = residualLuma.tokens[i];

                                if (coeffToken.totalCoeff != 0) {
                                    // The 4x4 inverse transform adds its rounded output directly
                                    // onto the prediction samples.
                                    performIDCT4x4add(
                                        context.prediction.y,
                                        H264Prediction.MAP_4x4_IN_16x16[i],
                                        rescaleCoefficients4x4(context.left, 0,
                                            residualLuma.levels[i], coeffToken.totalCoeff, qp, context.rescaleLevel4x4
                                        )
                                    );
                                }
                            }
                        }
                        else {
                            // 4 x 8x8
                            for (int i = 0; i < 4; i++) {
                                // With the 8x8 transform, only tokens 0 to 3 are read, one per 8x8
                                // quadrant, at interleave offset 0.
                                final CoeffTokenVlc coeffToken = residualLuma.tokens[i];

                                if (coeffToken.totalCoeff != 0) {
                                    // A fresh int[64] is required because this
                                    // rescaleCoefficients8x8 overload does not clear its buffer; a
                                    // new Java array starts at all zeros. MAP_8x8_IN_16x16[i]
                                    // places quadrant i.
                                    performIDCT8x8add(
                                        context.prediction.y,
                                        H264Prediction.MAP_8x8_IN_16x16[i],
                                        rescaleCoefficients8x8(new int[64], 0,
                                            residualLuma.levels[i], coeffToken.totalCoeff, qp, context.rescaleLevel8x8
                                        )
                                    );
                                }
                            }
                        }
                    }
                    // Chroma residual is added into context.prediction.cb and .cr; it must come
                    // before the copy below.
                    if (pmb.chroma != null) {
                        applyChromaResiduals(slice, context, qp, pmb.chroma);
                    }
                }
                // Writes the finished prediction for this macroblock into ycbcr at mbX, mbY; every
                // residual must already be applied.
                context.copyPredictionToPicture(ycbcr, mbX, mbY);
            } // P_*
            else { // intra macroblock in P slice
                // Stores MotionVector.NULL in context.mvs0 for this intra macroblock's area, so
                // later inter macroblocks reading motion vectors here do not find data left from
                // an earlier macroblock.
                context.copyMotionVector4x4(context.mvs0, mbX, mbY, MotionVector.NULL);

                // Only neighbours A and B are passed through correctNeighbourMacroblockAddress
                // with the P intra offset before decodeI reads them; C and D are passed unchanged.
                four_neighbour_mb[0] = H264Prediction.correctNeighbourMacroblockAddress(slice, four_neighbour_mb[0], 5);
                four_neighbour_mb[1] = H264Prediction.correctNeighbourMacroblockAddress(slice, four_neighbour_mb[1], 5);

                // Offset 5 maps P-slice intra types onto the I-slice numbering: for example type
                // 30 becomes 25 (I_PCM), and 32 becomes 27 (I_8x8).
                decodeI(ycbcr, slice, context, mb, addressOfCurrentMB, mbX, mbY, four_neighbour_mb, qp, 5);
            }
        }
        while ((addressOfCurrentMB = slice.getNextMacroblockAddress(addressOfCurrentMB)) >= 0);
    }

    /**
     * Decodes a B slice with the same flow as the P loop. Inter types are -1 (skip) and 0 to 22;
     * types from 23 up are intra and are decoded through decodeI with an offset of 23.
     */
    public static void decodeSliceDataB(final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context) {

        // Starting address for the do-while below; the body runs once for it before any end check.
        int addressOfCurrentMB               = slice.getFirstMacroblockAddress();
        int[] four_neighbour_mb;
        int mbX, mbY, xy;
        // Slice QP that the first macroblock's delta is applied to; each later macroblock chains
        // from the previous one.
        int qp = Configuration.getSliceQPY(slice.header); // Qp' = Qp + QpBDoffsetY

        //------------------------------------------------------------------
        // decode macroblocks
        //------------------------------------------------------------------

        do {
            Macroblock mb = slice.macroblocks[addressOfCurrentMB];
            // A missing entry is replaced with the shared B_SKIP object, whose type of -1 selects
            // the skip path.
            if (mb == null) {
                mb = H264Reader.B_SKIP;
            }
            //-
            // derive QPy
            //-
            qp =
            context.qps[addressOfCurrentMB] = Configuration.QP_DIV_52_RESIDUE[qp + mb.mb_qp_delta + 52];
            // Neighbour addresses are fetched after the QP update; a negative value means the
            // neighbour is unavailable.
            four_neighbour_mb = slice.get4NeighbourMacroblockAddresses(context.neighbours, addressOfCurrentMB);

            // Unpacks mbX from the upper 16 bits and mbY from the lower 16, as in the other slice
            // loops.
            xy = slice.header.sps.addressCoordinates[addressOfCurrentMB];
            mbX = (xy >> 16) & 0xffff;
            mbY = (xy >>  0) & 0xffff;

            // The same 23 is the offset passed to decodeI below, so intra types start at 23.
            if (mb.type < 23) {
                // Availability is computed once and shared by the skip and non-skip predictions.
                final boolean neigA = four_neighbour_mb[0] >= 0;
                final boolean neigB = four_neighbour_mb[1] >= 0;
                final boolean neigC = four_neighbour_mb[2] >= 0;
                final boolean neigD = four_neighbour_mb[3] >= 0;

                if (mb.type == -1) {
                    // As in the P loop, continue jumps to the loop condition: the address
                    // advances, and nothing is copied for this macroblock.
                    if (!H264Prediction.predictB_Skip(mbX, mbY, neigA, neigB, neigC, neigD, context)) {
                        continue;
                    }
                }
                else {
                    // A non-skip inter type here must be a B instance.
                    final B bmb = (B) mb;
                    // Fills context.prediction from the B type, the position and the neighbour
                    // availability before any residual is added.
                    H264Prediction.predictB_(
                        bmb.type, null, (bmb.type < 3? null : null), mbX, mbY, neigA, neigB, neigC, neigD,
                        context
                    );
                    // A null luma set means no luma coefficients are coded, and the prediction is
                    // used unchanged.
                    final CoeffBlocks residualLuma = bmb.luma;

                    if (residualLuma != null) {
                        // Same residual handling as the P loop: 16 blocks through context.left, or
                        // four 8x8 quadrants in fresh zeroed arrays.
                        if (bmb.transform_size_8x8_flag == 0) {
                            for (int i = 0; i < 16; i++) {
                                // Blocks are visited in the order of the token array; a zero count
                                // skips the block entirely.
                                final CoeffTokenVlc coeffToken = residualLuma.tokens[i];

                                if (coeffToken.totalCoeff != 0) {
                                    // The 4x4 inverse transform adds its rounded output onto the
                                    // prediction at MAP_4x4_IN_16x16[i].
                                    performIDCT4x4add(
                                        context.prediction.y,
                                        H264Prediction.MAP_4x4_IN_16x16[i],
                                        rescaleCoefficients4x4(context.left, 0,
                                            residualLuma.levels[i], coeffToken.totalCoeff, qp, context.rescaleLevel4x4
                                        )
                                    );
                                }
                            }
                        }
                        else {
                            // 4 x 8x8
                            for (int i = 0; i < 4; i++) {
                                // With the 8x8 transform, only tokens 0 to 3 are read, one per 8x8
                                // quadrant, at interleave offset 0.
                                final CoeffTokenVlc coeffToken = residualLuma.tokens[i];

                                if (coeffToken.totalCoeff != 0) {
                                    // A new int[64] starts at all zeros, which this overload of
                                    // rescaleCoefficients8x8 relies on because it does not clear
                                    // its buffer.
                                    performIDCT8x8add(
                                        context.prediction.y,
                                        H264Prediction.MAP_8x8_IN_16x16[i],
                                        rescaleCoefficients8x8(new int[64], 0,
                                            residualLuma.levels[i], coeffToken.totalCoeff, qp, context.rescaleLevel8x8
                                        )
                                    );
                                }
                            }
                        }
                    }
                    // Chroma residual goes into the prediction buffers before the copy below.
                    if (bmb.chroma != null) {
                        applyChromaResiduals(slice, context, qp, bmb.chroma);
                    }
                }
                // The copy to the picture happens only after both luma and chroma residuals are
                // applied.
                context.copyPredictionToPicture(ycbcr, mbX, mbY);
            } // B_*
            else { // intra macroblock in B slice
                // Intra macroblocks in B slices also record MotionVector.NULL over their area.
                context.copyMotionVector4x4(context.mvs0, mbX, mbY, MotionVector.NULL);

                // Neighbours A and B are corrected with the B intra offset 23 before decodeI uses
                // them.
                four_neighbour_mb[0] = H264Prediction.correctNeighbourMacroblockAddress(slice, four_neighbour_mb[0], 23);
                four_neighbour_mb[1] = H264Prediction.correctNeighbourMacroblockAddress(slice, four_neighbour_mb[1], 23);

                // Offset 23 maps B-slice intra types onto I-slice numbering: for example 49
                // becomes 26 (I_NxN), and 50 becomes 27 (I_8x8).
                decodeI(ycbcr, slice, context, mb, addressOfCurrentMB, mbX, mbY, four_neighbour_mb, qp, 23);
            }
        }
        while ((addressOfCurrentMB = slice.getNextMacroblockAddress(addressOfCurrentMB)) >= 0);
    }

    /**
     * Reconstructs one intra macroblock. After subtracting dmbtype, 25 is PCM, 26 is 4x4
     * prediction, 27 is 8x8 prediction and anything else is 16x16 prediction. Luma is written to
     * the picture first, then both chroma planes are predicted, given their residual and copied.
     * Neighbour modes are read from slice.macroblocks, so neighbours A and B must already be
     * decoded.
     */
    public static void decodeI(
        final byte[][] ycbcr, final SliceData slice, final H264DecoderContext context,
        final Macroblock mb, final int addressOfCurrentMB, final int mbX, final int mbY,
        final int[] neighbours, int qp, final int dmbtype
    ) {
        int x_index, y_index;

        // For example, a P-slice type 31 with dmbtype 5 gives 26.
        final int mbtype = mb.type - dmbtype;

        //------------------------------------------------------------------
        // Intra_16x16, Intra_NxN or Intra_8x8 ?
        //------------------------------------------------------------------

        if (mbtype == 25) {
            // I_PCM
            final IntraPCM imb = (IntraPCM) mb;
            // PCM samples go straight into the picture. The return skips chroma prediction and
            // residual, because the PCM data already carries chroma.
            context.copyIntraPCM(ycbcr, mbX, mbY, imb.pcm_sample_luma, imb.pcm_sample_chroma);
            return;
        }
        // Only A and B are needed by the 4x4 and 16x16 paths; the 8x8 path gets the whole array,
        // including C and D.
        final int neighbourMbA             = neighbours[0];
        final int neighbourMbB             = neighbours[1];
        final int picWidthInSamplesL       = context.picWidthInSamplesL;
        final int picWidthInSamplesC       = context.picWidthInSamplesC;
        final byte[] luma                  = ycbcr[0];
        // Aliases of the context scratch: dc holds DC coefficients or a whole 4x4 block, and ac
        // holds AC blocks. Both are overwritten freely.
        final int[] dc                     = context.left;
        final int[] ac                     = context.top;

        // mbtype is the type after the offset, so one switch serves I, P and B slices.
        switch (mbtype) {
            case 26: { // I_NxN
                // Intra 4x4: entries 16 to 19 of rem_pred_mode take the left neighbour's edge
                // modes, and 20 to 23 take the top neighbour's. They travel to predictIntra4x4 in
                // the same array as the macroblock's own 16 modes.
                final IntraNxN imb = (IntraNxN)mb;

                if (neighbourMbA >= 0) {
                    final Macroblock mba = slice.macroblocks[neighbourMbA];

                    // Only intra 4x4 and 8x8 neighbours supply modes; for any other neighbour type
                    // these entries keep their previous contents.
                    switch (mba.type - dmbtype) {
                        case 26: {
                            final IntraNxN imba = (IntraNxN)mba;
                            // Indices 5, 7, 13 and 15 are the right column of 4x4 blocks in z-scan
                            // order, top to bottom.
                            imb.rem_pred_mode[16] = imba.rem_pred_mode[5];
                            imb.rem_pred_mode[17] = imba.rem_pred_mode[7];
                            imb.rem_pred_mode[18] = imba.rem_pred_mode[13];
                            imb.rem_pred_mode[19] = imba.rem_pred_mode[15];
                            break;
                        }
                        case 27: {
                            final IntraNxN imba = (IntraNxN)mba;
                            // An 8x8 neighbour has one mode per 8x8 block, and its right column is
                            // blocks 1 and 3. Each of those covers two 4x4 rows, so each value is
                            // copied twice.
                            imb.rem_pred_mode[16] = imba.rem_pred_mode[1];
                            imb.rem_pred_mode[17] = imba.rem_pred_mode[1];
                            imb.rem_pred_mode[18] = imba.rem_pred_mode[3];
                            imb.rem_pred_mode[19] = imba.rem_pred_mode[3];
                            break;
                        }
                    }
                }

                if (neighbourMbB >= 0) {
                    final Macroblock mbb = slice.macroblocks[neighbourMbB];

                    switch (mbb.type - dmbtype) {
                        case 26: {
                            final IntraNxN imbb = (IntraNxN)mbb;
                            // Indices 10, 11, 14 and 15 are the bottom row of 4x4 blocks in z-scan
                            // order, left to right.
                            imb.rem_pred_mode[20] = imbb.rem_pred_mode[10];
                            imb.rem_pred_mode[21] = imbb.rem_pred_mode[11];
                            imb.rem_pred_mode[22] = imbb.rem_pred_mode[14];
                            imb.rem_pred_mode[23] = imbb.rem_pred_mode[15];
                            break;
                        }
                        case 27: {
                            final IntraNxN imbb = (IntraNxN)mbb;
                            // The bottom 8x8 blocks 2 and 3 each span two 4x4 columns, so each
                            // value is duplicated.
                            imb.rem_pred_mode[20] = imbb.rem_pred_mode[2];
                            imb.rem_pred_mode[21] = imbb.rem_pred_mode[2];
                            imb.rem_pred_mode[22] = imbb.rem_pred_mode[3];
                            imb.rem_pred_mode[23] = imbb.rem_pred_mode[3];
                            break;
                        }
                    }
                }

                // i follows decode order, and bi is the raster position in the 4x4 grid of blocks.
                // For example, bi 6 gives bx = mbX + 8 and by = mbY + 4.
                for (int i = 0; i < 16; i++) {
                    // prediction.y serves only as 16-entry scratch here, laid out by
                    // MAP_4x4_IN_4x4, and is reused for every block.
                    final int[] prediction4x4 = context.prediction.y;
                    final int bi = Configuration.MAP_BLOCK_4x4_IN_16x16[i];
                    final int bx = mbX + ((bi & 3) << 2);
                    final int by = mbY + ((bi >> 2) << 2);

                    // Predicts this 4x4 block from samples already in the luma plane and from the
                    // modes in rem_pred_mode, including the neighbour entries filled above.
                    H264Prediction.predictIntra4x4(
                        prediction4x4, slice, context, luma,
                        addressOfCurrentMB, imb.rem_pred_mode, i, bx, by, neighbourMbA, neighbourMbB
                    );
                    // Each 4x4 block has its own token; blocks with no coefficients keep the pure
                    // prediction.
                    final CoeffTokenVlc coeffToken = imb.luma.tokens[i];

                    // A count of zero leaves the prediction unchanged before the copy.
                    if (coeffToken.totalCoeff > 0) {
                        // The coefficients are rescaled into dc, which is cleared first, and then
                        // added onto the 4x4 scratch.
                        performIDCT4x4add(
                            prediction4x4,
                            H264Prediction.MAP_4x4_IN_4x4,
                            rescaleCoefficients4x4(
                                dc, 0, imb.luma.levels[i], coeffToken.totalCoeff, qp, context.rescaleLevel4x4)
                        );
                    }

                    // Each block must reach the picture before the next one is predicted, because
                    // later blocks, such as the one to the right or below, predict from these
                    // samples in the luma plane.
                    VideoBlock.copy4x4(luma, bx, by, picWidthInSamplesL, prediction4x4);
                }
                break;
            } // I_NxN
            // Intra 8x8: entries 4 and 5 of rem_pred_mode take the left neighbour's modes, and 6
            // and 7 take the top neighbour's.
            case 27: { // I_8x8
                final IntraNxN imb = (IntraNxN)mb;

                // Only intra 4x4 and 8x8 neighbours write entries 4 to 7; other neighbour types
                // leave them as they were.
                if (neighbourMbA >= 0) {
                    final Macroblock mba = slice.macroblocks[neighbourMbA];

                    switch (mba.type - dmbtype) {
                        case 26: {
                            final IntraNxN imba = (IntraNxN)mba;
                            // For a 4x4 neighbour, each adjacent 8x8 edge takes the mode of one
                            // 4x4 block. Blocks 5 and 13 are the top-right 4x4 of the right-hand
                            // 8x8 blocks in z-scan order.
                            imb.rem_pred_mode[4] = imba.rem_pred_mode[5];
                            imb.rem_pred_mode[5] = imba.rem_pred_mode[13];
                            break;
                        }
                        case 27: {
                            final IntraNxN imba = (IntraNxN)mba;
                            // An 8x8 neighbour's right-hand blocks are 1 and 3.
                            imb.rem_pred_mode[4] = imba.rem_pred_mode[1];
                            imb.rem_pred_mode[5] = imba.rem_pred_mode[3];
                            break;
                        }
                    }
                }

                if (neighbourMbB >= 0) {
                    final Macroblock mbb = slice.macroblocks[neighbourMbB];

                    switch (mbb.type - dmbtype) {
                        case 26: {
                            final IntraNxN imbb = (IntraNxN)mbb;
                            // Blocks 10 and 14 are the bottom-left 4x4 of the lower 8x8 blocks 2
                            // and 3.
                            imb.rem_pred_mode[6] = imbb.rem_pred_mode[10];
                            imb.rem_pred_mode[7] = imbb.rem_pred_mode[14];
                            break;
                        }
                        case 27: {
                            final IntraNxN imbb = (IntraNxN)mbb;
                            // An 8x8 neighbour's bottom blocks are 2 and 3.
                            imb.rem_pred_mode[6] = imbb.rem_pred_mode[2];
                            imb.rem_pred_mode[7] = imbb.rem_pred_mode[3];
                            break;
                        }
                    }
                }

                // Quadrant i sits at column i & 1 and row i >> 1. For example, i = 2 gives bx =
                // mbX and by = mbY + 8.
                for (int i = 0; i < 4; i++) {
                    // prediction.cb is borrowed as 8x8 sample scratch and prediction.cr as the
                    // 64-entry coefficient buffer. This is safe because chroma prediction
                    // overwrites both after the luma loop.
                    final int[] prediction8x8 = context.prediction.cb;
                    final int bx = mbX + ((i & 1) << 3);
                    final int by = mbY + ((i >> 1) << 3);

                    // Unlike the 4x4 path, this gets the full neighbour array, so C and D are also
                    // visible to the 8x8 prediction.
                    H264Prediction.predictIntra8x8(
                        prediction8x8, slice, context, luma,
                        addressOfCurrentMB, imb.rem_pred_mode, i, bx, by, neighbours
                    );
                    // Run for every quadrant: when all four tokens are zero, the coefficients stay
                    // cleared and the transform adds zeros. Tokens 4i to 4i+3 are interleaved into
                    // one 8x8 block.
                    performIDCT8x8add(
                        prediction8x8,
                        H264Prediction.MAP_8x8_IN_8x8,
                        rescaleCoefficients8x8(context.prediction.cr, imb.luma, i << 2, qp, context.rescaleLevel8x8)
                    );
                    // Copied per quadrant for the same reason as in the 4x4 path: the next
                    // quadrant predicts from these samples.
                    VideoBlock.copy8x8(luma, bx, by, picWidthInSamplesL, prediction8x8);
                }
                break;
            } // I_8x8
            // Every remaining type is intra 16x16.
            default: { // Intra_16x16
                // The whole 16x16 luma prediction goes into prediction.y, and every residual below
                // is added onto it in place.
                final int[] prediction16x16 = context.prediction.y;
                // The mode argument cycles every four types: for example mbtype 7 gives (7 - 1) &
                // 3 = 2.
                H264Prediction.predictIntra16x16(
                    prediction16x16, context, luma, (((mb.type - dmbtype) - 1) & 3), mbX, mbY, neighbourMbA, neighbourMbB
                );

                final Intra16x16 imb = (Intra16x16) mb;

                // The DC path is taken only when the first DC token has coefficients; otherwise
                // every DC value is treated as zero.
                if (imb.lumaDC != null && imb.lumaDC.tokens[0].totalCoeff > 0) {
                    // Raw DC levels are placed into dc, then transformed and scaled in place, so
                    // that dc[i] belongs to the 4x4 block with token index i.
                    getIntra16x16DC(
                        getCoefficients4x4(dc, 0, imb.lumaDC, 0), qp, context.rescaleLevel4x4
                    );
                    if (imb.lumaAC != null) {
                        for (int i = 0; i < 16; i++) {
                            // Read before ac is filled, because dc and ac are different context
                            // buffers.
                            final int dci = dc[i];

                            final CoeffTokenVlc ac_ctoken    = imb.lumaAC.tokens[i];
                            final int ctc = ac_ctoken.totalCoeff;

                            if (ctc != 0) {
                                // AC levels start at scan position 1 (coffset 1). The cleared
                                // position 0 is then filled with this block's already-scaled DC.
                                rescaleCoefficients4x4(
                                    ac, 1, imb.lumaAC.levels[i], ctc, qp, context.rescaleLevel4x4
                                );
                                // AC block carries the DC value in position 0
                                ac[0] = dci;
                                performIDCT4x4add(
                                    prediction16x16,
                                    H264Prediction.MAP_4x4_IN_16x16[i],
                                    ac
                                );
                            }
                            else
                            if (dci  != 0) {
                                // With only a DC term, the 4x4 inverse transform gives the same
                                // value at all 16 positions, so a uniform add is equivalent. Since
                                // + binds tighter than >>, this is (dci + 32) >> 6: for example,
                                // 100 gives 2.
                                VideoPrediction.addResidualToPrediction(
                                    prediction16x16, H264Prediction.MAP_4x4_IN_16x16[i],
                                    dci + 32 >> 6
                                );
                            }
                        }
                    }
                    else {
                        // No AC set at all: every block with a non-zero DC gets the uniform add.
                        for (int i = 0; i < 16; i++) {
                            final int dci = dc[i];
                            if (dci != 0) {
                                VideoPrediction.addResidualToPrediction(
                                    prediction16x16, H264Prediction.MAP_4x4_IN_16x16[i],
                                    dci + 32 >> 6
                                );
                            }
                        }
                    }
                }
                else
                if (imb.lumaAC != null) {
                    // Without DC, only blocks with AC coefficients change, and position 0 stays
                    // zero after the clear in rescaleCoefficients4x4.
                    for (int i = 0; i < 16; i++) {
                        final CoeffTokenVlc ac_ctoken    = imb.lumaAC.tokens[i];
                        final int ctc = ac_ctoken.totalCoeff;

                        if (ctc != 0) {
                            performIDCT4x4add(
                                prediction16x16,
                                H264Prediction.MAP_4x4_IN_16x16[i],
                                rescaleCoefficients4x4(
                                    ac, 1, imb.lumaAC.levels[i], ctc, qp, context.rescaleLevel4x4
                                )
                            );
                        }
                    }
                }

                // The 16x16 path copies once at the end, because its prediction was made for the
                // whole macroblock before any residual was added.
                VideoBlock.copy16x16(luma, mbX, mbY, picWidthInSamplesL, prediction16x16);
            } // Intra_16x16
        } // end -- Intra_NxN or Intra_8x8 or Intra_16x16

        //------------------------------------------------------------------
        // Intra_NxN or Intra_8x8 or Intra_16x16
        // chroma components prediction
        //------------------------------------------------------------------

        x_index = mbX >> 1;
        // Chroma positions are half the luma position in each direction, so each macroblock owns
        // an 8x8 block per chroma plane: mbX 48 becomes 24.
        y_index = mbY >> 1;
        final CoeffBlocks[][] chroma                 = ((I) mb).chroma;
        final int intra_chroma_pred_mode             = ((I) mb).intra_chroma_pred_mode;

        // Cb
        H264Prediction.predictIntraChroma(context.prediction.cb, context, ycbcr[1], intra_chroma_pred_mode, x_index, y_index, neighbourMbA, neighbourMbB);

        // Cr
        H264Prediction.predictIntraChroma(context.prediction.cr, context, ycbcr[2], intra_chroma_pred_mode, x_index, y_index, neighbourMbA, neighbourMbB);

        // and residual
        if (chroma != null) {
            // The residual is added onto prediction.cb and .cr before they are copied. This also
            // overwrites the scratch borrowed by the 8x8 luma path.
            applyChromaResiduals(slice, context, qp, chroma);
        }
        // copy to picture
        VideoBlock.copy8x8(ycbcr[1], x_index, y_index, picWidthInSamplesC, context.prediction.cb);
        // The chroma planes are written last, after the luma for this macroblock.
        VideoBlock.copy8x8(ycbcr[2], x_index, y_index, picWidthInSamplesC, context.prediction.cr);
    }

    /**
     * chroma[0] holds the DC sets and chroma[1] the AC sets, with the second index 0 for Cb and 1
     * for Cr; a null outer entry passes null for both planes. Each plane gets its own QPc of the
     * luma qp plus its PPS offset. context.top serves as the DC buffer and context.left as the AC
     * buffer, the reverse of decodeI; both are plain scratch.
     */
    public static void applyChromaResiduals(final SliceData slice, final H264DecoderContext context, final int qp, final CoeffBlocks[][] chroma) {
        final int[] chroma_qp_index_offsets = slice.header.pps.chroma_qp_index_offsets;
        // CB
        applyChromaResidual(
            context.prediction.cb, Configuration.QPc(qp + chroma_qp_index_offsets[0]), context.rescaleLevel4x4,
            (chroma[0] == null? null : chroma[0][0]), (chroma[1] == null? null : chroma[1][0]), context.top, context.left
        );

        // CR
        applyChromaResidual(
            context.prediction.cr, Configuration.QPc(qp + chroma_qp_index_offsets[1]), context.rescaleLevel4x4,
            (chroma[0] == null? null : chroma[0][1]), (chroma[1] == null? null : chroma[1][1]), context.top, context.left
        );
    }

    /**
     * Adds the residual of one chroma plane to its 8x8 prediction, as four 4x4 blocks placed by
     * MAP_4x4_IN_8x8[i]. The structure matches the intra 16x16 luma path, with a 2x2 DC transform.
     */
    public static void applyChromaResidual(
        final int[] coeffs, final int qp, final int[][] rescaleLevel4x4,
        final CoeffBlocks cdc, final CoeffBlocks cac, final int[] dc, final int[] ac
    ) {
        // The DC set counts as present only when its first token has coefficients.
        if (cdc != null && cdc.tokens[0].totalCoeff > 0) {
            // getCoefficients4x4 clears and fills 16 entries, but only dc[0] to dc[3] are
            // transformed and used afterwards.
            rescaleChromaDC(getCoefficients4x4(dc, 0, cdc, 0), qp, rescaleLevel4x4);
            if (cac != null) {
                for (int i = 0; i < 4; i++) {
                    final int dci = dc[i];

                    final CoeffTokenVlc ac_ctoken = cac.tokens[i];
                    final int ctc = ac_ctoken.totalCoeff;

                    if (ctc != 0) {
                        // AC levels go to positions 1 onward, and position 0 then takes the scaled
                        // DC for block i.
                        rescaleCoefficients4x4(ac, 1, cac.levels[i], ctc, qp, rescaleLevel4x4);
                        ac[0] = dci;
                        performIDCT4x4add(
                            coeffs,
                            H264Prediction.MAP_4x4_IN_8x8[i],
                            ac
                        );
                    }
                    else
                    if (dci != 0) {
                        // A DC-only block adds (dci + 32) >> 6 to all 16 samples, which equals the
                        // full inverse transform of a DC-only block.
                        VideoPrediction.addResidualToPrediction(
                            coeffs, H264Prediction.MAP_4x4_IN_8x8[i],
                            dci + 32 >> 6
                        );
                    }
                }
            }
            else {
                // Without AC data, each of the four DC values is applied directly, written out
                // once per block.
                if (dc[0] != 0) {
                    VideoPrediction.addResidualToPrediction(
                        coeffs, H264Prediction.MAP_4x4_IN_8x8[0],
                        dc[0] + 32 >> 6
                    );
                }
                if (dc[1] != 0) {
                    VideoPrediction.addResidualToPrediction(
                        coeffs, H264Prediction.MAP_4x4_IN_8x8[1],
                        dc[1] + 32 >> 6
                    );
                }
                if (dc[2] != 0) {
                    VideoPrediction.addResidualToPrediction(
                        coeffs, H264Prediction.MAP_4x4_IN_8x8[2],
                        dc[2] + 32 >> 6
                    );
                }
                if (dc[3] != 0) {
                    VideoPrediction.addResidualToPrediction(
                        coeffs, H264Prediction.MAP_4x4_IN_8x8[3],
                        dc[3] + 32 >> 6
                    );
                }
            }
        }
        else
        if (cac != null) {
            // With no DC set, only AC blocks are added, and their position 0 stays zero from the
            // clear.
            for (int i = 0; i < 4; i++) {
                final CoeffTokenVlc ac_ctoken = cac.tokens[i];
                final int ctc = ac_ctoken.totalCoeff;

                if (ctc != 0) {
                    performIDCT4x4add(
                        coeffs,
                        H264Prediction.MAP_4x4_IN_8x8[i],
                        rescaleCoefficients4x4(ac, 1, cac.levels[i], ctc, qp, rescaleLevel4x4)
                    );
                }
            }
        }
    }

    /**
     * Places a 4x4 block's levels by their runs and dequantises them, returning coeff in scan
     * order. Walking from the last level, totalCoeff 2 with run[1] = 0 and run[0] = 2 at coffset 0
     * fills positions 0 and 3.
     */
    public static int[] rescaleCoefficients4x4(int[] coeff, final int coffset, final int[][] levels, final int totalCoeff, final int qp, final int[][] rescaleLevel4x4) {
        // The clear is needed because positions skipped by the runs must read as zero, and coeff
        // is shared scratch.
        System.arraycopy(Configuration.ZERO, 0, coeff, 0, 16);

        final int[] level = levels[0];
        final int[] run   = levels[1];
        // The packed value holds the row of the rescale table in its upper bits and a shift in its
        // low four bits.
        final int qp_div_6_values = Configuration.QP_DIV_6_VALUES[qp];
        final int[] scale = rescaleLevel4x4[qp_div_6_values >> 4];
        // generate  <coeffLevel><run before><coeff>
        final int qbits                  = 4 - (qp_div_6_values & 0xf); // scale index in the upper bits, shift in the lower bits
        // From qp 24 up, the code shifts left by -qbits. Below that, it rounds by adding half of
        // 2^qbits and shifting right.
        if (qp >= 24) {
            int ii = coffset - 1;
            // level[totalCoeff - 1] is the lowest scan position, so ii grows as i falls. ii starts
            // one before coffset, so the first level lands at coffset + run.
            for (int i = totalCoeff - 1; i >= 0; i--) {
                ii += run[i] + 1;
                // The scale factor is picked by the same scan position as the coefficient.
                coeff[ii] = (level[i] * scale[ii]) << -qbits;
            }
        }
        else {
            // For example, qbits 2 gives dst 2, so a product of 37 becomes (37 + 2) >> 2 = 9.
            final int dst = (1 << (qbits - 1));
            int ii = coffset - 1;
            for (int i = totalCoeff - 1; i >= 0; i--) {
                ii += run[i] + 1;
                coeff[ii] = (level[i] * scale[ii] + dst) >> qbits;
            }
        }
        return coeff;
    }

    /**
     * Interleaves one 4x4 level set into a 64-entry 8x8 scan at every fourth position starting at
     * coffset, and dequantises it. It never clears coeff, so the caller must pass a zeroed buffer.
     */
    public static int[] rescaleCoefficients8x8(int[] coeff, final int coffset, final int[][] levels, final int totalCoeff, final int qp, final int[][] rescaleLevel8x8) {
        final int[] level = levels[0];
        final int[] run   = levels[1];
        final int qp_div_6_values = Configuration.QP_DIV_6_VALUES[qp];
        final int[] scale = rescaleLevel8x8[qp_div_6_values >> 4];
        // generate  <coeffLevel><run before><coeff>
        final int qbits                  = 6 - (qp_div_6_values & 0xf); // scale index in the upper bits, shift in the lower bits
        // The threshold is 36 here, and qbits is 6 minus the shift, versus 24 and 4 in the 4x4
        // case.
        if (qp >= 36) {
            int ii = -1;
            for (int i = totalCoeff - 1; i >= 0; i--) {
                ii += run[i] + 1;
                // For example, coffset 2 with consecutive positions ii 0, 1, 2 writes entries 2, 6
                // and 10. Offset 0 with ii up to 15 reaches entry 60.
                final int xxx = (ii << 2) + coffset;
                coeff[xxx] = (level[i] * scale[xxx]) << -qbits;
            }
        }
        else {
            // Rounding offset of half of 2^qbits for the right-shift branch.
            final int dst = (1 << (qbits - 1));
            int ii = -1;
            for (int i = totalCoeff - 1; i >= 0; i--) {
                ii += run[i] + 1;
                // the four 4x4 CAVLC blocks are interleaved into the 8x8 block
                final int xxx = (ii << 2) + coffset;
                coeff[xxx] = (level[i] * scale[xxx] + dst) >> qbits;
            }
        }
        return coeff;
    }

    /**
     * Builds a whole 8x8 block from tokens cbi to cbi + 3. It clears all 64 entries first and
     * places the four 4x4 sets at interleave offsets 0 to 3.
     */
    public static int[] rescaleCoefficients8x8(int[] coeff, final CoeffBlocks cb, int cbi, final int qp, final int[][] rescaleLevel8x8) {
        System.arraycopy(Configuration.ZERO, 0, coeff, 0, 64);

        // A token with no coefficients leaves its interleaved positions at zero.
        CoeffTokenVlc coeffToken = cb.tokens[cbi];
        if (coeffToken.totalCoeff > 0) {
            rescaleCoefficients8x8(coeff, 0, cb.levels[cbi], coeffToken.totalCoeff, qp, rescaleLevel8x8);
        }
        coeffToken = cb.tokens[cbi + 1];
        if (coeffToken.totalCoeff > 0) {
            rescaleCoefficients8x8(coeff, 1, cb.levels[cbi + 1], coeffToken.totalCoeff, qp, rescaleLevel8x8);
        }
        coeffToken = cb.tokens[cbi + 2];
        if (coeffToken.totalCoeff > 0) {
            rescaleCoefficients8x8(coeff, 2, cb.levels[cbi + 2], coeffToken.totalCoeff, qp, rescaleLevel8x8);
        }
        coeffToken = cb.tokens[cbi + 3];
        if (coeffToken.totalCoeff > 0) {
            rescaleCoefficients8x8(coeff, 3, cb.levels[cbi + 3], coeffToken.totalCoeff, qp, rescaleLevel8x8);
        }
        return coeff;
    }

    /**
     * Places the raw levels of block bindex by their runs into coeff, without any scaling. This
     * gives the DC transforms unscaled input.
     */
    public static int[] getCoefficients4x4(final int[] coeff, final int coffset, final CoeffBlocks blocks, final int bindex) {
        System.arraycopy(Configuration.ZERO, 0, coeff, 0, 16);
        final int[][] levels = blocks.levels[bindex];
        final int[] level                           = levels[0];
        final int[] run                             = levels[1];

        // i counts down from the last level while ii moves up through the scan positions, starting
        // one before coffset.
        for (
            int i = blocks.tokens[bindex].totalCoeff - 1,
                ii = coffset - 1;
            i >= 0; i--
        ) {
            ii += run[i] + 1;
            coeff[ii] = level[i];
        }

        return coeff;
    }

    /**
     * Inverse 2x2 Hadamard on dc[0] to dc[3], then scaling with the DC (index 0) factor of the
     * QP's rescale row. Each product is shifted left by the shift and then right by 5.
     */
    public static int[] rescaleChromaDC(final int[] coeff, final int qp, final int[][] levelScale4x4) {
        final int qp_div_6_values = Configuration.QP_DIV_6_VALUES[qp];
        int scale = levelScale4x4[qp_div_6_values >> 4][0];

        final int shift = qp_div_6_values & 0xf;

        // 2x2 Hadamard transform
        final int t0 = coeff[0] + coeff[1], t1 = coeff[0] - coeff[1];
        // t0/t1 and t2/t3 are the sums and differences of the two pairs; the outputs combine them
        // again.
        final int t2 = coeff[2] + coeff[3], t3 = coeff[2] - coeff[3];
        // For example, if only coeff[0] is 4, then t0 = t1 = 4 and t2 = t3 = 0, so all four
        // outputs become (4 * scale << shift) >> 5.
        coeff[0]     = (t0 + t2) * scale << shift >> 5;
        coeff[1]     = (t1 + t3) * scale << shift >> 5;
        coeff[2]     = (t0 - t2) * scale << shift >> 5;
        coeff[3]     = (t1 - t3) * scale << shift >> 5;

        return coeff;
    }

    /**
     * Inverse 4x4 Hadamard of the 16 luma DC levels, followed by dequantisation with the DC scale
     * factor. It works in place and returns coeff.
     */
    public static int[] getIntra16x16DC(final int[] coeff, final int qp, final int[][] levelScale4x4) {
        // coefficients in zig-zag scan order
        int t0 = coeff[0] , t1 = coeff[1] , t2 = coeff[5] , t3 = coeff[6] ,
            t4 = coeff[2] , t5 = coeff[4] , t6 = coeff[7] , t7 = coeff[12],
            t8 = coeff[3] , t9 = coeff[8] , t10= coeff[11], t11= coeff[13],
            t12= coeff[9] , t13= coeff[10], t14= coeff[14], t15= coeff[15];

        // 4x4 Hadamard transform
        int e0, e1, e2, e3;
        // First pass: a butterfly within each row of the raster-ordered t values.
        e0 = t0 + t2;   e1 = t0 - t2;   e2 = t1 - t3;   e3 = t1 + t3;
        t0 = e0 + e3;   t1 = e1 + e2;   t2 = e1 - e2;   t3 = e0 - e3;
        e0 = t4 + t6;   e1 = t4 - t6;   e2 = t5 - t7;   e3 = t5 + t7;
        t4 = e0 + e3;   t5 = e1 + e2;   t6 = e1 - e2;   t7 = e0 - e3;
        e0 = t8 + t10;  e1 = t8 - t10;  e2 = t9 - t11;  e3 = t9 + t11;
        t8 = e0 + e3;   t9 = e1 + e2;   t10= e1 - e2;   t11= e0 - e3;
        e0 = t12 + t14; e1 = t12 - t14; e2 = t13 - t15; e3 = t13 + t15;
        t12= e0 + e3;   t13= e1 + e2;   t14= e1 - e2;   t15= e0 - e3;
        // Second pass down each column. The results are stored so that index i matches the 4x4
        // block order used with MAP_4x4_IN_16x16 and lumaAC.tokens: column 0 lands at 0, 2, 8 and
        // 10.
        e0 = t0 + t8;   e1 = t0 - t8;   e2 = t4 - t12;  e3 = t4 + t12;
        coeff[0] = e0 + e3; coeff[2] = e1 + e2; coeff[8] = e1 - e2; coeff[10] = e0 - e3;
        e0 = t1 + t9;   e1 = t1 - t9;   e2 = t5 - t13;  e3 = t5 + t13;
        coeff[1] = e0 + e3; coeff[3] = e1 + e2; coeff[9] = e1 - e2; coeff[11] = e0 - e3;
        e0 = t2 + t10;  e1 = t2 - t10;  e2 = t6 - t14;  e3 = t6 + t14;
        coeff[4] = e0 + e3; coeff[6] = e1 + e2; coeff[12] = e1 - e2; coeff[14] = e0 - e3;
        e0 = t3 + t11;  e1 = t3 - t11;  e2 = t7 - t15;  e3 = t7 + t15;
        coeff[5] = e0 + e3; coeff[7] = e1 + e2; coeff[13] = e1 - e2; coeff[15] = e0 - e3;

        final int qp_div_6_values = Configuration.QP_DIV_6_VALUES[qp];
        // Every output uses the single DC factor of the QP's rescale row.
        int scale = levelScale4x4[qp_div_6_values >> 4][0];

        int qbits = 6 - (qp_div_6_values & 0xf);

        // At qp 36 and above, the code shifts left by -qbits; below that, it rounds and shifts
        // right by qbits.
        if (qp >= 36) {
            for (int i = 0; i < 16; i++) {
                coeff[i] = (coeff[i] * scale) << -qbits;
            }
        }
        else {
            final int dst = (1 << (qbits - 1));

            for (int i = 0; i < 16; i++) {
                coeff[i] = (coeff[i] * scale + dst) >> qbits;
            }
        }
        return coeff;
    }

    /**
     * Performs the same transform as getIntra16x16DC, but the caller supplies the scale, qbits and
     * the branch. The scaling loop covers coeff.length entries, not a fixed 16.
     */
    public static int[] getIntra16x16DC_(final int[] coeff, final int scale, final int qbits, final boolean condition) {
        // coefficients in zig-zag scan order
        int t0 = coeff[0] , t1 = coeff[1] , t2 = coeff[5] , t3 = coeff[6] ,
            t4 = coeff[2] , t5 = coeff[4] , t6 = coeff[7] , t7 = coeff[12],
            t8 = coeff[3] , t9 = coeff[8] , t10= coeff[11], t11= coeff[13],
            t12= coeff[9] , t13= coeff[10], t14= coeff[14], t15= coeff[15];

        // 4x4 Hadamard transform
        int e0, e1, e2, e3;
        e0 = t0 + t2;   e1 = t0 - t2;   e2 = t1 - t3;   e3 = t1 + t3;
        t0 = e0 + e3;   t1 = e1 + e2;   t2 = e1 - e2;   t3 = e0 - e3;
        e0 = t4 + t6;   e1 = t4 - t6;   e2 = t5 - t7;   e3 = t5 + t7;
        t4 = e0 + e3;   t5 = e1 + e2;   t6 = e1 - e2;   t7 = e0 - e3;
        e0 = t8 + t10;  e1 = t8 - t10;  e2 = t9 - t11;  e3 = t9 + t11;
        t8 = e0 + e3;   t9 = e1 + e2;   t10= e1 - e2;   t11= e0 - e3;
        e0 = t12 + t14; e1 = t12 - t14; e2 = t13 - t15; e3 = t13 + t15;
        t12= e0 + e3;   t13= e1 + e2;   t14= e1 - e2;   t15= e0 - e3;
        e0 = t0 + t8;   e1 = t0 - t8;   e2 = t4 - t12;  e3 = t4 + t12;
        coeff[0] = e0 + e3; coeff[2] = e1 + e2; coeff[8] = e1 - e2; coeff[10] = e0 - e3;
        e0 = t1 + t9;   e1 = t1 - t9;   e2 = t5 - t13;  e3 = t5 + t13;
        coeff[1] = e0 + e3; coeff[3] = e1 + e2; coeff[9] = e1 - e2; coeff[11] = e0 - e3;
        e0 = t2 + t10;  e1 = t2 - t10;  e2 = t6 - t14;  e3 = t6 + t14;
        coeff[4] = e0 + e3; coeff[6] = e1 + e2; coeff[12] = e1 - e2; coeff[14] = e0 - e3;
        e0 = t3 + t11;  e1 = t3 - t11;  e2 = t7 - t15;  e3 = t7 + t15;
        coeff[5] = e0 + e3; coeff[7] = e1 + e2; coeff[13] = e1 - e2; coeff[15] = e0 - e3;

        // When condition is true, the values are shifted left by -qbits; otherwise they are
        // rounded and shifted right by qbits.
        if (condition) {
            for (int i = 0; i < coeff.length; i++) {
                coeff[i] = (coeff[i] * scale) << -qbits;
            }
        }
        else {
            final int dst = (1 << (qbits - 1));

            for (int i = 0; i < coeff.length; i++) {
                coeff[i] = (coeff[i] * scale + dst) >> qbits;
            }
        }
        return coeff;
    }

    /**
     * Inverse 4x4 integer transform of coeff, which is read in scan order and never modified. Each
     * result is rounded and added onto prediction4x4 at map[k], where k is row * 4 + column. No
     * clipping is done here.
     */
    public static void performIDCT4x4add(final int[] prediction4x4, final int[] map, int[] coeff) {

        // coefficients in zig-zag scan order
        int t0 = coeff[0] , t1 = coeff[1] , t2 = coeff[5] , t3 = coeff[6] ,
            t4 = coeff[2] , t5 = coeff[4] , t6 = coeff[7] , t7 = coeff[12],
            t8 = coeff[3] , t9 = coeff[8] , t10= coeff[11], t11= coeff[13],
            t12= coeff[9] , t13= coeff[10], t14= coeff[14], t15= coeff[15];

        // Row pass. The odd inputs are halved with >> 1 before being combined, which gives the
        // characteristic 1 and 1/2 weights.
        int e0, e1, e2, e3;
        e0 = t0 + t2;   e1 = t0 - t2;   e2 = (t1 >> 1) - t3;  e3 = t1 + (t3 >> 1);
        t0 = e0 + e3;   t1 = e1 + e2;   t2 = e1 - e2;   t3 = e0 - e3;
        e0 = t4 + t6;   e1 = t4 - t6;   e2 = (t5 >> 1) - t7;  e3 = t5 + (t7 >> 1);
        t4 = e0 + e3;   t5 = e1 + e2;   t6 = e1 - e2;   t7 = e0 - e3;
        e0 = t8 + t10;  e1 = t8 - t10;  e2 = (t9 >> 1) - t11;  e3 = t9 + (t11 >> 1);
        t8 = e0 + e3;   t9 = e1 + e2;   t10= e1 - e2;   t11= e0 - e3;
        e0 = t12 + t14; e1 = t12 - t14; e2 = (t13 >> 1) - t15; e3 = t13 + (t15 >> 1);
        t12= e0 + e3;   t13= e1 + e2;   t14= e1 - e2;   t15= e0 - e3;
        // Column pass over the row results. Since + binds tighter than >>, each add is (value +
        // 32) >> 6.
        e0 = t0 + t8;   e1 = t0 - t8;   e2 = (t4 >> 1) - t12;  e3 = t4 + (t12 >> 1);
        // Column 0 writes to map[0], map[4], map[8] and map[12], which are rows 0 to 3.
        prediction4x4[map[0]] += e0 + e3 + 32 >> 6; prediction4x4[map[4]] += e1 + e2 + 32 >> 6; prediction4x4[map[8]] += e1 - e2 + 32 >> 6; prediction4x4[map[12]] += e0 - e3 + 32 >> 6;
        e0 = t1 + t9;   e1 = t1 - t9;   e2 = (t5 >> 1) - t13;  e3 = t5 + (t13 >> 1);
        prediction4x4[map[1]] += e0 + e3 + 32 >> 6; prediction4x4[map[5]] += e1 + e2 + 32 >> 6; prediction4x4[map[9]] += e1 - e2 + 32 >> 6; prediction4x4[map[13]] += e0 - e3 + 32 >> 6;
        e0 = t2 + t10;  e1 = t2 - t10;  e2 = (t6 >> 1) - t14;  e3 = t6 + (t14 >> 1);
        prediction4x4[map[2]] += e0 + e3 + 32 >> 6; prediction4x4[map[6]] += e1 + e2 + 32 >> 6; prediction4x4[map[10]] += e1 - e2 + 32 >> 6; prediction4x4[map[14]] += e0 - e3 + 32 >> 6;
        e0 = t3 + t11;  e1 = t3 - t11;  e2 = (t7 >> 1) - t15;  e3 = t7 + (t15 >> 1);
        prediction4x4[map[3]] += e0 + e3 + 32 >> 6; prediction4x4[map[7]] += e1 + e2 + 32 >> 6; prediction4x4[map[11]] += e1 - e2 + 32 >> 6; prediction4x4[map[15]] += e0 - e3 + 32 >> 6;
    }

    /**
     * Inverse 8x8 integer transform. It reads coeff in 8x8 scan order and adds rounded results
     * onto prediction8x8 at ndx[row * 8 + column]. coeff is overwritten with the row-pass results,
     * so it must be scratch.
     */
    public static void performIDCT8x8add(final int[] prediction8x8, final int[] ndx, int[] coeff) {
        // coefficients in zig-zag scan order, one row of eight per line
        int
        t0 = coeff[0] , t1 = coeff[1] , t2 = coeff[5] , t3 = coeff[6] , t4 = coeff[14], t5 = coeff[15], t6 = coeff[27], t7 = coeff[28],
        t8 = coeff[2] , t9 = coeff[4] , t10= coeff[7] , t11= coeff[13], t12= coeff[16], t13= coeff[26], t14= coeff[29], t15= coeff[42],
        t16= coeff[3] , t17= coeff[8] , t18= coeff[12], t19= coeff[17], t20= coeff[25], t21= coeff[30], t22= coeff[41], t23= coeff[43],
        t24= coeff[9] , t25= coeff[11], t26= coeff[18], t27= coeff[24], t28= coeff[31], t29= coeff[40], t30= coeff[44], t31= coeff[53],
        t32= coeff[10], t33= coeff[19], t34= coeff[23], t35= coeff[32], t36= coeff[39], t37= coeff[45], t38= coeff[52], t39= coeff[54],
        t40= coeff[20], t41= coeff[22], t42= coeff[33], t43= coeff[38], t44= coeff[46], t45= coeff[51], t46= coeff[55], t47= coeff[60],
        t48= coeff[21], t49= coeff[34], t50= coeff[37], t51= coeff[47], t52= coeff[50], t53= coeff[56], t54= coeff[59], t55= coeff[61],
        t56= coeff[35], t57= coeff[36], t58= coeff[48], t59= coeff[49], t60= coeff[57], t61= coeff[58], t62= coeff[62], t63= coeff[63];

        // horizontal transform, row 0
        int
        ei0= t0 + t4,                       ei1 = -t3 + t5 - t7 - (t7>>1),  ei2 = t0 - t4,                       ei3 = t1 + t7 - t3 - (t3>>1),
        ei4=(t2>>1) - t6,                   ei5 = -t1 + t7 + t5 + (t5>>1),  ei6 = t2+(t6>>1),                    ei7 = t3 + t5 + t1 + (t1>>1),

        fi0= ei0 + ei6,                                         fi1 = ei1 + (ei7>>2),                                   fi2 = ei2 + ei4,
        fi3= ei3 + (ei5>>2),                                    fi4 = ei2 - ei4,                                        fi5 = (ei3>>2)-ei5,
        fi6= ei0 - ei6,                                         fi7=ei7-(ei1>>2);

        // Overwriting coeff here is safe because all 64 inputs were already copied into t0 to t63.
        coeff[0] = fi0+fi7;
        coeff[1] = fi2+fi5;
        coeff[2] = fi4+fi3;
        coeff[3] = fi6+fi1;
        coeff[4] = fi6-fi1;
        coeff[5] = fi4-fi3;
        coeff[6] = fi2-fi5;
        coeff[7] = fi0-fi7;

        // row 1
        t0 = t8;    t1 = t9;    t2 = t10;   t3 = t11;   t4 = t12;   t5 = t13;   t6 = t14;   t7 = t15;
        // The same butterfly is reused for each later row by loading that row's inputs into t0 to
        // t7.
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[8]  = fi0+fi7;
        coeff[9]  = fi2+fi5;
        coeff[10] = fi4+fi3;
        coeff[11] = fi6+fi1;
        coeff[12] = fi6-fi1;
        coeff[13] = fi4-fi3;
        coeff[14] = fi2-fi5;
        coeff[15] = fi0-fi7;

        // row 2
        t0 = t16;   t1 = t17;   t2 = t18;   t3 = t19;   t4 = t20;   t5 = t21;   t6 = t22;   t7 = t23;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[16] = fi0+fi7;
        coeff[17] = fi2+fi5;
        coeff[18] = fi4+fi3;
        coeff[19] = fi6+fi1;
        coeff[20] = fi6-fi1;
        coeff[21] = fi4-fi3;
        coeff[22] = fi2-fi5;
        coeff[23] = fi0-fi7;

        // row 3
        t0 = t24;   t1 = t25;   t2 = t26;   t3 = t27;   t4 = t28;   t5 = t29;   t6 = t30;   t7 = t31;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[24] = fi0+fi7;
        coeff[25] = fi2+fi5;
        coeff[26] = fi4+fi3;
        coeff[27] = fi6+fi1;
        coeff[28] = fi6-fi1;
        coeff[29] = fi4-fi3;
        coeff[30] = fi2-fi5;
        coeff[31] = fi0-fi7;

        // row 4
        t0 = t32;   t1 = t33;   t2 = t34;   t3 = t35;   t4 = t36;   t5 = t37;   t6 = t38;   t7 = t39;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[32] = fi0+fi7;
        coeff[33] = fi2+fi5;
        coeff[34] = fi4+fi3;
        coeff[35] = fi6+fi1;
        coeff[36] = fi6-fi1;
        coeff[37] = fi4-fi3;
        coeff[38] = fi2-fi5;
        coeff[39] = fi0-fi7;

        // row 5
        t0 = t40;   t1 = t41;   t2 = t42;   t3 = t43;   t4 = t44;   t5 = t45;   t6 = t46;   t7 = t47;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[40] = fi0+fi7;
        coeff[41] = fi2+fi5;
        coeff[42] = fi4+fi3;
        coeff[43] = fi6+fi1;
        coeff[44] = fi6-fi1;
        coeff[45] = fi4-fi3;
        coeff[46] = fi2-fi5;
        coeff[47] = fi0-fi7;

        // row 6
        t0 = t48;   t1 = t49;   t2 = t50;   t3 = t51;   t4 = t52;   t5 = t53;   t6 = t54;   t7 = t55;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[48] = fi0+fi7;
        coeff[49] = fi2+fi5;
        coeff[50] = fi4+fi3;
        coeff[51] = fi6+fi1;
        coeff[52] = fi6-fi1;
        coeff[53] = fi4-fi3;
        coeff[54] = fi2-fi5;
        coeff[55] = fi0-fi7;

        // row 7
        t0 = t56;   t1 = t57;   t2 = t58;   t3 = t59;   t4 = t60;   t5 = t61;   t6 = t62;   t7 = t63;
        ei0= t0 + t4;                       ei1 = -t3 + t5 - t7 - (t7>>1);  ei2 = t0 - t4;                       ei3 = t1 + t7 - t3 - (t3>>1);
        ei4=(t2>>1) - t6;                   ei5 = -t1 + t7 + t5 + (t5>>1);  ei6 = t2+(t6>>1);                    ei7 = t3 + t5 + t1 + (t1>>1);

        fi0= ei0 + ei6;                                         fi1 = ei1 + (ei7>>2);                                   fi2 = ei2 + ei4;
        fi3= ei3 + (ei5>>2);                                    fi4 = ei2 - ei4;                                        fi5 = (ei3>>2)-ei5;
        fi6= ei0 - ei6;                                         fi7=ei7-(ei1>>2);

        coeff[56] = fi0+fi7;
        coeff[57] = fi2+fi5;
        coeff[58] = fi4+fi3;
        coeff[59] = fi6+fi1;
        coeff[60] = fi6-fi1;
        coeff[61] = fi4-fi3;
        coeff[62] = fi2-fi5;
        coeff[63] = fi0-fi7;

        // vertical transform and writeback
        for (int j = 0; j < 8; ++j) {
            // Column j reads the eight row-pass results coeff[8 * row + j] and repeats the
            // butterfly vertically.
            int h0j= coeff[0+j] + coeff[32+j],          h1j= -coeff[24+j] + coeff[40+j] - coeff[56+j] - (coeff[56+j]>>1),   h2j= coeff[0+j] - coeff[32+j],                     h3j= coeff[8+j] + coeff[56+j] - coeff[24+j] - (coeff[24+j]>>1),
        h4j=(coeff[16+j]>>1) - coeff[48+j],         h5j= -coeff[8+j] + coeff[56+j] + coeff[40+j] + (coeff[40+j]>>1),    h6j= coeff[16+j]+(coeff[48+j]>>1),           h7j= coeff[24+j] + coeff[40+j] + coeff[8+j] + (coeff[8+j]>>1),

            ej0= h0j + h6j,                             ej1 = h1j + (h7j>>2),                               ej2 = h2j + h4j,
        ej3= h3j + (h5j>>2),                        ej4 = h2j - h4j,                                ej5 = (h3j>>2)-h5j,
        ej6= h0j - h6j,                             ej7 = h7j - (h1j>>2);

            // 0x20 is the rounding offset for >> 6. Row r of column j lands at ndx[8 * r + j].
            prediction8x8[ndx[0+j]] += ej0+ej7 + 0x20 >> 6; prediction8x8[ndx[8+j]] += ej2+ej5 + 0x20 >> 6; prediction8x8[ndx[16+j]] += ej4+ej3 + 0x20 >> 6; prediction8x8[ndx[24+j]] += ej6+ej1 + 0x20 >> 6;
            prediction8x8[ndx[32+j]] += ej6-ej1 + 0x20 >> 6; prediction8x8[ndx[40+j]] += ej4-ej3 + 0x20 >> 6; prediction8x8[ndx[48+j]] += ej2-ej5 + 0x20 >> 6; prediction8x8[ndx[56+j]] += ej0-ej7 + 0x20 >> 6;
        }
    }

    /**
     * A private constructor, since the class only offers static methods.
     */
    private H264Decoder() {}
}
