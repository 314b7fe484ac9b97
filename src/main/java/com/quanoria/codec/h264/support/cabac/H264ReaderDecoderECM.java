/*
 * Reads CABAC-coded H.264 slice data and reconstructs each macroblock straight into the yuv
 * planes. An entry method aligns the reader, initializes the decoder context and dispatches on the
 * mapped slice type to one per-type loop. Each loop starts the arithmetic decoder from context
 * variables chosen by table and qp, then walks macroblock addresses from the first one until the
 * terminate bit is set or no next address exists. For each address the macroblock is read through
 * H264ReaderECM, which fills the coefficient arrays in readerCtx. It is then stored in the decoder
 * context, predicted into decoderCtx.prediction, corrected with rescaled residuals and copied into
 * the picture. Reading must come before reconstruction for each macroblock because the residual
 * steps consume the coefficients that the read just left in readerCtx.
 */
package com.quanoria.codec.h264.support.cabac;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.core.video.VideoPrediction;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cabac.mb.B;
import com.quanoria.codec.h264.core.cabac.mb.CabacMacroblock;
import com.quanoria.codec.h264.core.cabac.mb.I;
import com.quanoria.codec.h264.core.cabac.mb.Intra16x16;
import com.quanoria.codec.h264.core.cabac.mb.IntraNxN;
import com.quanoria.codec.h264.core.cabac.mb.IntraPCM;
import com.quanoria.codec.h264.core.cabac.mb.P;
import com.quanoria.codec.h264.core.cabac.mb.P8x8;
import com.quanoria.codec.h264.core.cabac.mb.P8x8_;
import com.quanoria.codec.h264.core.cabac.mb.P_;
import com.quanoria.codec.h264.support.H264Decoder;
import com.quanoria.codec.h264.support.H264DecoderContext;
import com.quanoria.codec.h264.support.H264Prediction;
import com.quanoria.codec.h264.support.H264PredictionL;

/**
 * CABAC decoder and macroblock reader utility.
 */
public final class H264ReaderDecoderECM {

    /**
     * Returns the same sliceData it receives. Configuration.SLICE_TYPE maps the header's
     * slice_type to 0, 1 or 2, and each code goes to its own loop. Any other code, or a set
     * mbaffFrameFlag, returns at once with no macroblock read, although the reader has already
     * been aligned and the context initialized by then.
     */
    public static SliceData readAndDecodeSliceData(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        // The arithmetic decoder is initialized from this reader only later, inside the per-type
        // method, so it begins at the aligned position.
        reader.doByteAlignment(); // cabac_alignment_one_bit
        // This runs before dispatch, so every per-type loop sees the context already set up for
        // this slice, including the qp it uses to initialize the context variables.
        decoderCtx.init(sliceData);

        if (sliceData.mbaffFrameFlag) {
        // MBAFF frames are not decoded
        } else {
            switch (Configuration.SLICE_TYPE[sliceData.header.slice_type]) {
            case 0:
                return readAndDecodeSliceDataP(reader, sliceData, readerCtx, yuv, decoderCtx);
            case 1:
                return readAndDecodeSliceDataB(reader, sliceData, readerCtx, yuv, decoderCtx);
            case 2:
                return readAndDecodeSliceDataI(reader, sliceData, readerCtx, yuv, decoderCtx);
            default:
                return sliceData;
            }
        }

        return sliceData;
    }

    /**
     * Matches readAndDecodeSliceData except for code 0, which goes to readAndDecodeSliceDataP_
     * instead of readAndDecodeSliceDataP. Codes 1 and 2 reach the same methods as the other entry
     * point.
     */
    public static SliceData readAndDecodeSliceData_(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        reader.doByteAlignment(); // cabac_alignment_one_bit
        decoderCtx.init(sliceData);

        if (sliceData.mbaffFrameFlag) {
        // MBAFF frames are not decoded
        } else {
            switch (Configuration.SLICE_TYPE[sliceData.header.slice_type]) {
            case 0:
                return readAndDecodeSliceDataP_(reader, sliceData, readerCtx, yuv, decoderCtx);
            case 1:
                return readAndDecodeSliceDataB(reader, sliceData, readerCtx, yuv, decoderCtx);
            case 2:
                return readAndDecodeSliceDataI(reader, sliceData, readerCtx, yuv, decoderCtx);
            default:
                return sliceData;
            }
        }
        return sliceData;
    }

    /**
     * The context variables come from the CTX_IDX_I set and the current qp. The pps
     * transform_8x8_mode_flag test sits outside the loop, so the two loops differ only in the
     * reader call. When the flag is 0 the loop uses readMacroblockI, and otherwise it uses
     * readMacroblockI_Transform8x8Mode with an extra 0 argument. Every macroblock is reconstructed
     * with decodeI using a type offset of 0.
     */
    public static SliceData readAndDecodeSliceDataI(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        final ArithmeticDecoder decoder = readerCtx.decoder.init(com.quanoria.codec.h264.core.cabac.Configuration.initializeContextVariables(readerCtx.cv, com.quanoria.codec.h264.core.cabac.Configuration.CTX_IDX_I, decoderCtx.qp), reader);
        // When the loop ends this holds the address of the last macroblock processed, which is
        // recorded by setLastMacroblockAddress.
        int mbAddress = sliceData.getFirstMacroblockAddress();
        CabacMacroblock ma, mb, mbp;

        if (sliceData.header.pps.transform_8x8_mode_flag == 0) {
            // Holds the macroblock read in the previous iteration and is passed to the reader. It
            // is null for the first macroblock of the slice.
            mbp = null;

            while (true) {
                // Four addresses are written into decoderCtx.neighbours and returned. Elsewhere a
                // negative entry is treated as unavailable. Only entries 0 and 1 are fetched as
                // macroblocks here.
                final int[] ma_mb_mc_md = sliceData.get4NeighbourMacroblockAddresses(decoderCtx.neighbours, mbAddress);

                ma = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[0]);
                mb = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[1]);
                // readISliceMbType runs before readMacroblockI because arguments are evaluated
                // first, and it receives the two fetched neighbours. The assignment then
                // overwrites mb, so from here on mb is the current macroblock and no longer the
                // neighbour at index 1.
                mb = H264ReaderECM.readMacroblockI(decoder, sliceData, readerCtx, mbAddress, H264ReaderECM.readISliceMbType(decoder, ma, mb), ma, mb, mbp);
                mbp = mb;
                // Registers the macroblock under its address so that later iterations can fetch it
                // as a neighbour through getMacroblock.
                decoderCtx.setMacroblock(sliceData, mbAddress, mb);

                // Each entry packs the macroblock's sample x in the upper 16 bits and y in the
                // lower 16. For example, 0x00200010 unpacks to x = 32 and y = 16.
                final int xCoordinate = sliceData.header.sps.addressCoordinates[mbAddress];
                final int x = xCoordinate >> 16 & 0xFFFF;
                final int y = xCoordinate >> 0 & 0xFFFF;

                decodeI(yuv, sliceData, readerCtx, decoderCtx, mb, mbAddress, x, y, ma_mb_mc_md, 0);

                // A nonzero terminate bit ends the slice. It is read only after the macroblock has
                // been reconstructed, so the last macroblock is always decoded. The loop also
                // stops when getNextMacroblockAddress returns a negative address.
                if (decoder.readBitTerminate() != 0) {
                    break;
                }

                final int nextMbAddress = sliceData.getNextMacroblockAddress(mbAddress);

                if (nextMbAddress < 0) {
                    break;
                }

                mbAddress = nextMbAddress;
            }
        } else {
            mbp = null;

            while (true) {
                final int[] ma_mb_mc_md = sliceData.get4NeighbourMacroblockAddresses(decoderCtx.neighbours, mbAddress);

                ma = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[0]);
                mb = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[1]);
                // Identical to the other loop except for the reader used and its additional 0
                // argument.
                mb = H264ReaderECM.readMacroblockI_Transform8x8Mode(decoder, sliceData, readerCtx, mbAddress, H264ReaderECM.readISliceMbType(decoder, ma, mb), 0, ma, mb, mbp);
                mbp = mb;
                decoderCtx.setMacroblock(sliceData, mbAddress, mb);

                final int xCoordinate = sliceData.header.sps.addressCoordinates[mbAddress];
                final int x = xCoordinate >> 16 & 0xFFFF;
                final int y = xCoordinate >> 0 & 0xFFFF;

                decodeI(yuv, sliceData, readerCtx, decoderCtx, mb, mbAddress, x, y, ma_mb_mc_md, 0);

                if (decoder.readBitTerminate() != 0) {
                    break;
                }

                final int nextMbAddress = sliceData.getNextMacroblockAddress(mbAddress);

                if (nextMbAddress < 0) {
                    break;
                }

                mbAddress = nextMbAddress;
            }
        }

        sliceData.setLastMacroblockAddress(mbAddress);
        return sliceData;
    }

    /**
     * Indexed by macroblock type 0 to 4, it gives how many motion vectors are copied before
     * prediction. Type 0 copies 1, types 1 and 2 copy 2, and types 3 and 4 copy 16.
     */
    private static final int[] P_MV_SIZE = { 1, 2, 2, 16, 16 };

    /**
     * The context variables come from the CTX_IDX_PB set selected by the header's cabac_init_idc.
     * A type of -1 marks a skipped macroblock. Types 0 to 4 are inter-predicted, and types 5 and
     * above are intra types that decodeI handles after subtracting 5.
     */
    public static SliceData readAndDecodeSliceDataP(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        final ArithmeticDecoder decoder = readerCtx.decoder.init(com.quanoria.codec.h264.core.cabac.Configuration.initializeContextVariables(readerCtx.cv, com.quanoria.codec.h264.core.cabac.Configuration.CTX_IDX_PB[sliceData.header.cabac_init_idc], decoderCtx.qp), reader);
        CabacMacroblock ma, mb = null;
        CabacMacroblock mbp = null;
        int mbAddress = sliceData.getFirstMacroblockAddress();
        int mb_type_offset;

        while (true) {
            final int[] ma_mb_mc_md = sliceData.get4NeighbourMacroblockAddresses(decoderCtx.neighbours, mbAddress);

            ma = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[0]);
            mb = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[1]);

            // The skip flag's context index is 11 plus one for each fetched neighbour that exists
            // and has type 0 or above, which gives 11, 12 or 13. For example, an existing
            // neighbour with type 2 plus a missing or skipped (type -1) one gives 12.
            mb_type_offset = 11 + (ma != null && ma.type >= 0 ? 1 : 0) + (mb != null && mb.type >= 0 ? 1 : 0);

            // A zero skip flag leads to a full macroblock read. Otherwise the same
            // H264ReaderECM.P_SKIP object is stored for every skipped macroblock.
            if (decoder.readBit(mb_type_offset)/* mb_skip_flag */== 0) {
                mb = H264ReaderECM.readMacroblockP(decoder, sliceData, readerCtx, mbAddress, H264ReaderECM.readPSliceMbType(decoder), false, ma, mb, mbp);
            } else {
                mb = H264ReaderECM.P_SKIP;
            }

            // This runs for skipped macroblocks too, so the next read always sees the immediately
            // preceding macroblock.
            mbp = mb;
            decoderCtx.setMacroblock(sliceData, mbAddress, mb);

            final int xCoordinate = sliceData.header.sps.addressCoordinates[mbAddress];
            final int x = xCoordinate >> 16 & 0xFFFF;
            final int y = xCoordinate >> 0 & 0xFFFF;

            // This branch covers type -1 and types 0 to 4. Anything from 5 upward falls to the
            // intra branch.
            if (mb.type < 5) { // P_* ?
                if (mb.type == -1) { // P_Skip ?
                    // The prediction is copied into the picture only when predictP_Skip returns
                    // true. Otherwise nothing is written for this macroblock here.
                    if (H264Prediction.predictP_Skip(x, y, ma_mb_mc_md, decoderCtx)) {
                        decoderCtx.copyPredictionToPicture(yuv, x, y);
                    }
                } else {
                    final P pmb = (P) mb;

                    // The motion vectors are copied into readerCtx.cmvs0, with P_MV_SIZE[type]
                    // entries, before prediction. The sub_mb_type is read through the P8x8 cast
                    // only for types 3 and 4, while types 0 to 2 pass 0. The four neighbour
                    // addresses reach prediction only as availability flags.
                    H264Prediction.predictP_(pmb.type, cloneMotionVectors(pmb.mvd_l0, P_MV_SIZE[pmb.type], readerCtx), pmb.type < 3 ? 0 : (int) ((P8x8) pmb).sub_mb_type, x, y, ma_mb_mc_md[0] >= 0, ma_mb_mc_md[1] >= 0, ma_mb_mc_md[2] >= 0, ma_mb_mc_md[3] >= 0, decoderCtx);

                    // Without the 8x8 transform, bit i marks 4x4 block i. With it, bit 4*i marks
                    // 8x8 block i, so 8x8 block 2 tests bit 8.
                    int luma_coded_block_flags = pmb.luma_coded_block_flags;

                    if (luma_coded_block_flags != 0) {
                        int blockIndex;

                        if (pmb.transform_size_8x8_flag == 0) {
                            for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                                if ((luma_coded_block_flags >> blockIndex & 1) != 0) {
                                    // rescaleCoefficients4x4 dequantizes
                                    // readerCtx.luma[blockIndex] in place. The inverse transform
                                    // then adds the result onto the prediction at the offset given
                                    // by MAP_4x4_IN_16x16.
                                    H264Decoder.performIDCT4x4add(decoderCtx.prediction.y, H264Prediction.MAP_4x4_IN_16x16[blockIndex], rescaleCoefficients4x4(readerCtx.luma[blockIndex], decoderCtx));
                                }
                            }
                        } else {
                            for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                                if ((luma_coded_block_flags >> (blockIndex << 2) & 1) != 0) {
                                    H264Decoder.performIDCT8x8add(decoderCtx.prediction.y, H264Prediction.MAP_8x8_IN_16x16[blockIndex], rescaleCoefficients8x8(readerCtx.luma64[blockIndex], decoderCtx));
                                }
                            }
                        }
                    }

                    // The chroma residuals must be added before the copy, because the copy takes
                    // the whole prediction buffer as final output.
                    applyChromaResiduals(sliceData, decoderCtx, pmb.chroma_coded_block_flags, readerCtx.chroma);
                    decoderCtx.copyPredictionToPicture(yuv, x, y);
                }
            } else { // I_* in P slice
                // An intra macroblock has no motion of its own, so its area in decoderCtx.mvs0 is
                // overwritten with MotionVector.NULL before decoding.
                decoderCtx.copyMotionVector4x4(decoderCtx.mvs0, x, y, MotionVector.NULL);
                // The first two neighbour addresses pass through correctNeighbourMacroblockAddress
                // with the same offset of 5 that decodeI receives.
                ma_mb_mc_md[0] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[0], 5);
                ma_mb_mc_md[1] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[1], 5);
                decodeI(yuv, sliceData, readerCtx, decoderCtx, mb, mbAddress, x, y, ma_mb_mc_md, 5);
            }

            if (decoder.readBitTerminate() != 0) {
                break;
            }

            final int nextMbAddress = sliceData.getNextMacroblockAddress(mbAddress);

            if (nextMbAddress < 0) {
                break;
            }

            mbAddress = nextMbAddress;
        }

        sliceData.setLastMacroblockAddress(mbAddress);
        return sliceData;
    }

    /**
     * Same control flow as readAndDecodeSliceDataP. The macroblocks come from readMacroblockP_,
     * and prediction goes through H264PredictionL. The mvd_l0 array is handed over without
     * copying. For intra macroblocks, decoderCtx.imvs0 is filled with the constant -67108864
     * instead of writing MotionVector.NULL into mvs0.
     */
    public static SliceData readAndDecodeSliceDataP_(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        final ArithmeticDecoder decoder = readerCtx.decoder.init(com.quanoria.codec.h264.core.cabac.Configuration.initializeContextVariables(readerCtx.cv, com.quanoria.codec.h264.core.cabac.Configuration.CTX_IDX_PB[sliceData.header.cabac_init_idc], decoderCtx.qp), reader);
        CabacMacroblock ma, mb = null;
        CabacMacroblock mbp = null;
        int mbAddress = sliceData.getFirstMacroblockAddress();
        int mb_type_offset;

        while (true) {
            final int[] ma_mb_mc_md = sliceData.get4NeighbourMacroblockAddresses(decoderCtx.neighbours, mbAddress);

            ma = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[0]);
            mb = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[1]);

            mb_type_offset = 11 + (ma != null && ma.type >= 0 ? 1 : 0) + (mb != null && mb.type >= 0 ? 1 : 0);

            if (decoder.readBit(mb_type_offset)/* mb_skip_flag */== 0) {
                mb = H264ReaderECM.readMacroblockP_(decoder, sliceData, readerCtx, mbAddress, H264ReaderECM.readPSliceMbType(decoder), false, ma, mb, mbp);
            } else {
                mb = H264ReaderECM.P_SKIP;
            }

            mbp = mb;
            decoderCtx.setMacroblock(sliceData, mbAddress, mb);

            final int xCoordinate = sliceData.header.sps.addressCoordinates[mbAddress];
            final int x = xCoordinate >> 16 & 0xFFFF;
            final int y = xCoordinate >> 0 & 0xFFFF;

            if (mb.type < 5) { // P_* ?
                if (mb.type == -1) { // P_Skip ?
                    if (H264PredictionL.predictP_Skip(x, y, ma_mb_mc_md, decoderCtx)) {
                        decoderCtx.copyPredictionToPicture(yuv, x, y);
                    }
                } else {
                    final P_ pmb = (P_) mb;

                    // Unlike the other P loop, the motion vector array here is passed by reference
                    // rather than copied into readerCtx.cmvs0 first.
                    H264PredictionL.predictP_(pmb.type, pmb.mvd_l0, pmb.type < 3 ? 0 : (int) ((P8x8_) pmb).sub_mb_type, x, y, ma_mb_mc_md[0] >= 0, ma_mb_mc_md[1] >= 0, ma_mb_mc_md[2] >= 0, ma_mb_mc_md[3] >= 0, decoderCtx);

                    int luma_coded_block_flags = pmb.luma_coded_block_flags;

                    if (luma_coded_block_flags != 0) {
                        int blockIndex;

                        if (pmb.transform_size_8x8_flag == 0) {
                            for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                                if ((luma_coded_block_flags >> blockIndex & 1) != 0) {
                                    H264Decoder.performIDCT4x4add(decoderCtx.prediction.y, H264Prediction.MAP_4x4_IN_16x16[blockIndex], rescaleCoefficients4x4(readerCtx.luma[blockIndex], decoderCtx));
                                }
                            }
                        } else {
                            for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                                if ((luma_coded_block_flags >> (blockIndex << 2) & 1) != 0) {
                                    H264Decoder.performIDCT8x8add(decoderCtx.prediction.y, H264Prediction.MAP_8x8_IN_16x16[blockIndex], rescaleCoefficients8x8(readerCtx.luma64[blockIndex], decoderCtx));
                                }
                            }
                        }
                    }

                    applyChromaResiduals(sliceData, decoderCtx, pmb.chroma_coded_block_flags, readerCtx.chroma);
                    decoderCtx.copyPredictionToPicture(yuv, x, y);
                }
            } else { // I_* in P slice
                decoderCtx.copyMotionVector4x4(decoderCtx.imvs0, x, y, -67108864);
                ma_mb_mc_md[0] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[0], 5);
                ma_mb_mc_md[1] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[1], 5);
                decodeI(yuv, sliceData, readerCtx, decoderCtx, mb, mbAddress, x, y, ma_mb_mc_md, 5);
            }

            if (decoder.readBitTerminate() != 0) {
                break;
            }

            final int nextMbAddress = sliceData.getNextMacroblockAddress(mbAddress);

            if (nextMbAddress < 0) {
                break;
            }

            mbAddress = nextMbAddress;
        }

        sliceData.setLastMacroblockAddress(mbAddress);
        return sliceData;
    }

    /**
     * The skip context base is 24, so the index is 24 to 26 depending on the fetched neighbours.
     * Skipped macroblocks share H264ReaderECM.B_SKIP. Types up to 22 take the inter branch, and
     * types 23 and above are intra with an offset of 23. A line is printed to standard output once
     * per call.
     */
    public static SliceData readAndDecodeSliceDataB(IBitReader reader, SliceData sliceData, H264ReaderContextECM readerCtx, byte[][] yuv, H264DecoderContext decoderCtx) {
        final ArithmeticDecoder decoder = readerCtx.decoder.init(com.quanoria.codec.h264.core.cabac.Configuration.initializeContextVariables(readerCtx.cv, com.quanoria.codec.h264.core.cabac.Configuration.CTX_IDX_PB[sliceData.header.cabac_init_idc], decoderCtx.qp), reader);
        CabacMacroblock ma, mb = null;
        CabacMacroblock mbp = null;
        int mbAddress = sliceData.getFirstMacroblockAddress();
        int mb_type_offset;
        System.out.println("readAndDecodeSliceDataB CABAC");

        while (true) {
            final int[] ma_mb_mc_md = sliceData.get4NeighbourMacroblockAddresses(decoderCtx.neighbours, mbAddress);

            ma = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[0]);
            mb = (CabacMacroblock) sliceData.getMacroblock(ma_mb_mc_md[1]);

            mb_type_offset = 24 + (ma != null && ma.type >= 0 ? 1 : 0) + (mb != null && mb.type >= 0 ? 1 : 0);

            if (decoder.readBit(mb_type_offset)/* mb_skip_flag */== 0) {
                mb = H264ReaderECM.readMacroblockB(decoder, sliceData, readerCtx, mbAddress, H264ReaderECM.readBSliceMbType(decoder, ma, mb), false, ma, mb, mbp);
            } else {
                mb = H264ReaderECM.B_SKIP;
            }

            mbp = mb;
            decoderCtx.setMacroblock(sliceData, mbAddress, mb);

            final int xCoordinate = sliceData.header.sps.addressCoordinates[mbAddress];
            final int x = xCoordinate >> 16 & 0xFFFF;
            final int y = xCoordinate >> 0 & 0xFFFF;

            if (mb.type < 23) { // B_* ?
                // These availability flags are computed once and used by the skip prediction call.
                final boolean neighbourMbAvailableA = ma_mb_mc_md[0] >= 0;
                final boolean neighbourMbAvailableB = ma_mb_mc_md[1] >= 0;
                final boolean neighbourMbAvailableC = ma_mb_mc_md[2] >= 0;
                final boolean neighbourMbAvailableD = ma_mb_mc_md[3] >= 0;

                if (mb.type == -1) { // B_Skip ?
                    if (H264Prediction.predictB_Skip(x, y, neighbourMbAvailableA, neighbourMbAvailableB, neighbourMbAvailableC, neighbourMbAvailableD, decoderCtx)) {
                        decoderCtx.copyPredictionToPicture(yuv, x, y);
                    }
                } else {
                    final B pmb = (B) mb;

                    // For non-skipped macroblocks, residuals are added onto decoderCtx.prediction
                    // using the same bit layout as in the P loop, and the buffer is then copied to
                    // the picture.
                    int luma_coded_block_flags = pmb.luma_coded_block_flags;

                    if (luma_coded_block_flags != 0) {
                        int blockIndex;

                        if (pmb.transform_size_8x8_flag == 0) {
                            for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                                if ((luma_coded_block_flags >> blockIndex & 1) != 0) {
                                    H264Decoder.performIDCT4x4add(decoderCtx.prediction.y, H264Prediction.MAP_4x4_IN_16x16[blockIndex], rescaleCoefficients4x4(readerCtx.luma[blockIndex], decoderCtx));
                                }
                            }
                        } else {
                            for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                                if ((luma_coded_block_flags >> (blockIndex << 2) & 1) != 0) {
                                    H264Decoder.performIDCT8x8add(decoderCtx.prediction.y, H264Prediction.MAP_8x8_IN_16x16[blockIndex], rescaleCoefficients8x8(readerCtx.luma64[blockIndex], decoderCtx));
                                }
                            }
                        }
                    }

                    applyChromaResiduals(sliceData, decoderCtx, pmb.chroma_coded_block_flags, readerCtx.chroma);
                    decoderCtx.copyPredictionToPicture(yuv, x, y);
                }
            } else { // I_* in B slice
                // As in the P loop, the intra macroblock's area in mvs0 is cleared, and the first
                // two neighbour addresses are corrected with offset 23 to match what decodeI
                // subtracts.
                decoderCtx.copyMotionVector4x4(decoderCtx.mvs0, x, y, MotionVector.NULL);
                ma_mb_mc_md[0] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[0], 23);
                ma_mb_mc_md[1] = H264Prediction.correctNeighbourMacroblockAddress(sliceData, ma_mb_mc_md[1], 23);
                decodeI(yuv, sliceData, readerCtx, decoderCtx, mb, mbAddress, x, y, ma_mb_mc_md, 23);
            }

            if (decoder.readBitTerminate() != 0) {
                break;
            }

            final int nextMbAddress = sliceData.getNextMacroblockAddress(mbAddress);

            if (nextMbAddress < 0) {
                break;
            }

            mbAddress = nextMbAddress;
        }

        sliceData.setLastMacroblockAddress(mbAddress);
        return sliceData;
    }

    /**
     * Subtracting dmbtype (0, 5 or 23) maps intra types from every slice kind onto one numbering.
     * Type 25 copies PCM samples and returns. Type 26 predicts sixteen 4x4 blocks, type 27
     * predicts four 8x8 blocks, and every other value is treated as a 16x16 type. All types except
     * 25 then predict both chroma planes and add their residuals.
     */
    private static void decodeI(byte[][] yuv, SliceData sliceData, H264ReaderContextECM readerCtx, H264DecoderContext decoderCtx, Macroblock m, int mbAddress, int x, int y, int[] ma_mb_mc_md, int dmbtype) {
        final int mbtype = m.type - dmbtype;

        // The early return skips the chroma steps at the end, because the PCM copy already covers
        // both chroma planes.
        if (mbtype == 25) { // I_PCM
            final IntraPCM pmb = (IntraPCM) m;

            decoderCtx.copyIntraPCM(yuv, x, y, pmb.pcm_sample_luma, pmb.pcm_sample_chroma);
            return;
        }

        final int neighbourMbA = ma_mb_mc_md[0];
        final int neighbourMbB = ma_mb_mc_md[1];
        final int picWidthInSamplesL = decoderCtx.picWidthInSamplesL;
        final int picWidthInSamplesC = decoderCtx.picWidthInSamplesC;
        final byte[] luma = yuv[0];
        int blockIndex;

        switch (mbtype) {
        case 26: { // I_NxN
            final IntraNxN pmb = (IntraNxN) m;

            // The left neighbour's modes are copied into slots 16 to 19 so that predictIntra4x4
            // finds them in this macroblock's own array. A 4x4 neighbour supplies blocks 5, 7, 13
            // and 15, its right column in the standard 4x4 block order. An 8x8 neighbour supplies
            // blocks 1 and 3, each used twice. Any other neighbour type leaves these slots
            // unchanged.
            if (neighbourMbA >= 0) {
                final Macroblock mba = sliceData.macroblocks[neighbourMbA];

                switch (mba.type - dmbtype) {
                case 26: { // I_NxN
                    final IntraNxN pmba = (IntraNxN) mba;

                    pmb.rem_pred_mode[16] = pmba.rem_pred_mode[5];
                    pmb.rem_pred_mode[17] = pmba.rem_pred_mode[7];
                    pmb.rem_pred_mode[18] = pmba.rem_pred_mode[13];
                    pmb.rem_pred_mode[19] = pmba.rem_pred_mode[15];
                    break;
                }
                case 27: { // I_8x8
                    final IntraNxN pmba = (IntraNxN) mba;

                    pmb.rem_pred_mode[16] = pmba.rem_pred_mode[1];
                    pmb.rem_pred_mode[17] = pmba.rem_pred_mode[1];
                    pmb.rem_pred_mode[18] = pmba.rem_pred_mode[3];
                    pmb.rem_pred_mode[19] = pmba.rem_pred_mode[3];
                    break;
                }
                }
            }

            // The upper neighbour fills slots 20 to 23 in the same way. A 4x4 neighbour supplies
            // its bottom-row blocks 10, 11, 14 and 15, and an 8x8 neighbour supplies blocks 2 and
            // 3, each used twice.
            if (neighbourMbB >= 0) {
                final Macroblock mbb = sliceData.macroblocks[neighbourMbB];

                switch (mbb.type - dmbtype) {
                case 26: { // I_NxN
                    final IntraNxN pmbb = (IntraNxN) mbb;

                    pmb.rem_pred_mode[20] = pmbb.rem_pred_mode[10];
                    pmb.rem_pred_mode[21] = pmbb.rem_pred_mode[11];
                    pmb.rem_pred_mode[22] = pmbb.rem_pred_mode[14];
                    pmb.rem_pred_mode[23] = pmbb.rem_pred_mode[15];
                    break;
                }
                case 27: { // I_8x8
                    final IntraNxN pmbb = (IntraNxN) mbb;

                    pmb.rem_pred_mode[20] = pmbb.rem_pred_mode[2];
                    pmb.rem_pred_mode[21] = pmbb.rem_pred_mode[2];
                    pmb.rem_pred_mode[22] = pmbb.rem_pred_mode[3];
                    pmb.rem_pred_mode[23] = pmbb.rem_pred_mode[3];
                    break;
                }
                }
            }

            final int[] prediction4x4 = decoderCtx.prediction.y;
            int bx;
            int by;
            int bi;

            // MAP_BLOCK_4x4_IN_16x16 turns the decode index into a raster index bi, so bx = x +
            // 4*(bi & 3) and by = y + 4*(bi >> 2). For example, bi = 6 gives x + 8 and y + 4.
            for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                bi = com.quanoria.codec.h264.core.cabac.Configuration.MAP_BLOCK_4x4_IN_16x16[blockIndex];
                bx = x + ((bi & 3) << 2);
                by = y + ((bi >> 2) << 2);

                H264Prediction.predictIntra4x4(prediction4x4, sliceData, decoderCtx, luma, mbAddress, pmb.rem_pred_mode, blockIndex, bx, by, neighbourMbA, neighbourMbB);

                if ((pmb.luma_coded_block_flags >> blockIndex & 1) != 0) {
                    // The scratch buffer holds one 4x4 block, so the 4x4-in-4x4 map is used
                    // instead of a 16x16 offset.
                    H264Decoder.performIDCT4x4add(prediction4x4, H264Prediction.MAP_4x4_IN_4x4, rescaleCoefficients4x4(readerCtx.luma[blockIndex], decoderCtx));
                }

                // Each block is written into the luma plane before the next iteration, because
                // prediction of the following blocks reads reconstructed samples from luma.
                VideoBlock.copy4x4(luma, bx, by, picWidthInSamplesL, prediction4x4);
            }

            break;
        }
        case 27: { // I_8x8
            final IntraNxN pmb = (IntraNxN) m;

            // For the 8x8 layout, slots 4 and 5 take the left neighbour's right-column modes and
            // slots 6 and 7 take the upper neighbour's bottom-row modes. For a 4x4 neighbour these
            // are blocks 5 and 13, or 10 and 14.
            if (neighbourMbA >= 0) {
                final Macroblock mba = sliceData.macroblocks[neighbourMbA];

                switch (mba.type - dmbtype) {
                case 26: { // I_NxN
                    final IntraNxN pmba = (IntraNxN) mba;

                    pmb.rem_pred_mode[4] = pmba.rem_pred_mode[5];
                    pmb.rem_pred_mode[5] = pmba.rem_pred_mode[13];
                    break;
                }
                case 27: { // I_8x8
                    final IntraNxN pmba = (IntraNxN) mba;

                    pmb.rem_pred_mode[4] = pmba.rem_pred_mode[1];
                    pmb.rem_pred_mode[5] = pmba.rem_pred_mode[3];
                    break;
                }
                }
            }

            if (neighbourMbB >= 0) {
                final Macroblock mbb = sliceData.macroblocks[neighbourMbB];

                switch (mbb.type - dmbtype) {
                case 26: { // I_NxN
                    final IntraNxN pmbb = (IntraNxN) mbb;

                    pmb.rem_pred_mode[6] = pmbb.rem_pred_mode[10];
                    pmb.rem_pred_mode[7] = pmbb.rem_pred_mode[14];
                    break;
                }
                case 27: { // I_8x8
                    final IntraNxN pmbb = (IntraNxN) mbb;

                    pmb.rem_pred_mode[6] = pmbb.rem_pred_mode[2];
                    pmb.rem_pred_mode[7] = pmbb.rem_pred_mode[3];
                    break;
                }
                }
            }

            // The Cb prediction buffer serves as 8x8 scratch space here. This works only because
            // every luma block is copied out before predictIntraChroma overwrites the buffer
            // below.
            final int[] prediction8x8 = decoderCtx.prediction.cb;
            int bx;
            int by;

            // The offsets are bx = x + 8*(blockIndex & 1) and by = y + 8*(blockIndex >> 1), so
            // block 3 starts at x + 8, y + 8. Its coded flag is bit 4*blockIndex.
            for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                bx = x + ((blockIndex & 1) << 3);
                by = y + ((blockIndex >> 1) << 3);

                H264Prediction.predictIntra8x8(prediction8x8, sliceData, decoderCtx, luma, mbAddress, pmb.rem_pred_mode, blockIndex, bx, by, ma_mb_mc_md);

                if ((pmb.luma_coded_block_flags >> (blockIndex << 2) & 1) != 0) {
                    H264Decoder.performIDCT8x8add(prediction8x8, H264Prediction.MAP_8x8_IN_8x8, rescaleCoefficients8x8(readerCtx.luma64[blockIndex], decoderCtx));
                }

                VideoBlock.copy8x8(luma, bx, by, picWidthInSamplesL, prediction8x8);
            }

            break;
        }
        default: { // I_16x16
            final Intra16x16 pmb = (Intra16x16) m;
            final int[] prediction16x16 = decoderCtx.prediction.y;

            // The prediction mode is (mbtype - 1) & 3. For example, mbtype 3 gives mode 2 and
            // mbtype 5 gives mode 0.
            H264Prediction.predictIntra16x16(prediction16x16, decoderCtx, luma, m.type - dmbtype - 1 & 3, x, y, neighbourMbA, neighbourMbB);

            int dci;

            // Bit 16 marks a coded DC block in readerCtx.luma[16], and bits 0 to 15 mark coded AC
            // blocks.
            if ((pmb.luma_coded_block_flags >> 16 & 1) != 0) { // DC ?
                final int[] dc = readerCtx.luma[16];

                // After this call, dc[i] is read as the DC value for 4x4 block i.
                H264Decoder.getIntra16x16DC(dc, decoderCtx.qp, decoderCtx.rescaleLevel4x4);

                if ((pmb.luma_coded_block_flags & 0xFFFF) != 0) { // DC && AC ?
                    int[] ac;

                    for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                        dci = dc[blockIndex];

                        if ((pmb.luma_coded_block_flags >> blockIndex & 1) != 0) {
                            ac = readerCtx.luma[blockIndex];
                            rescaleCoefficients4x4(ac, decoderCtx);
                            // The AC coefficients are rescaled first, and then position 0 is
                            // overwritten with the DC value that was already processed, so the DC
                            // is not rescaled a second time.
                            ac[0] = dci;
                            H264Decoder.performIDCT4x4add(prediction16x16, H264Prediction.MAP_4x4_IN_16x16[blockIndex], ac);
                        } else if (dci != 0) { // DC
                            // A block without coded AC still receives its DC, rounded as (dci +
                            // 32) >> 6. For example, dci = 100 gives 132 >> 6 = 2.
                            VideoPrediction.addResidualToPrediction(prediction16x16, H264Prediction.MAP_4x4_IN_16x16[blockIndex], dci + 32 >> 6);
                        }
                    }
                } else { // DC
                    for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                        if ((dci = dc[blockIndex]) != 0) {
                            VideoPrediction.addResidualToPrediction(prediction16x16, H264Prediction.MAP_4x4_IN_16x16[blockIndex], dci + 32 >> 6);
                        }
                    }
                }
            } else if ((pmb.luma_coded_block_flags & 0xFFFF) != 0) { // AC
                for (blockIndex = 0; blockIndex < 16; ++blockIndex) {
                    if ((pmb.luma_coded_block_flags >> blockIndex & 1) != 0) {
                        H264Decoder.performIDCT4x4add(prediction16x16, H264Prediction.MAP_4x4_IN_16x16[blockIndex], rescaleCoefficients4x4(readerCtx.luma[blockIndex], decoderCtx));
                    }
                }
            }

            // Only after every residual is in the 16x16 buffer is it copied into the luma plane at
            // x, y.
            VideoBlock.copy16x16(luma, x, y, picWidthInSamplesL, prediction16x16);
            break;
        }
        }

        // This path is shared by all three luma layouts. Chroma coordinates are the luma ones
        // halved, and each plane takes one 8x8 block. Both planes use the same
        // intra_chroma_pred_mode, and residuals are added before the copies into yuv[1] and
        // yuv[2].
        final I pmb = (I) m;
        final int cx = x >> 1;
        final int cy = y >> 1;

        H264Prediction.predictIntraChroma(decoderCtx.prediction.cb, decoderCtx, yuv[1], pmb.intra_chroma_pred_mode, cx, cy, neighbourMbA, neighbourMbB);
        H264Prediction.predictIntraChroma(decoderCtx.prediction.cr, decoderCtx, yuv[2], pmb.intra_chroma_pred_mode, cx, cy, neighbourMbA, neighbourMbB);
        applyChromaResiduals(sliceData, decoderCtx, pmb.chroma_coded_block_flags, readerCtx.chroma);
        VideoBlock.copy8x8(yuv[1], cx, cy, picWidthInSamplesC, decoderCtx.prediction.cb);
        VideoBlock.copy8x8(yuv[2], cx, cy, picWidthInSamplesC, decoderCtx.prediction.cr);
    }

    /**
     * The QP_DIV_6_VALUES entry for QP is split into its value above bit 4, which selects the
     * rescale table row, and its low 4 bits, which are subtracted from 4 to give the shift. For
     * example, an entry 0x23 gives row 2 and a shift of 1. A QP of 24 or more selects the
     * left-shift branch.
     */
    public static int[] rescaleCoefficients4x4(int[] coeff, int QP, int[][] rescaleLevel4x4) {
        final int qp_div_6_value = com.quanoria.codec.h264.core.cabac.Configuration.QP_DIV_6_VALUES[QP];
        return H264ReaderDecoderECM.rescaleCoefficients(coeff, rescaleLevel4x4[qp_div_6_value >> 4], 4 - (qp_div_6_value & 0xF), QP >= 24);
    }

    /**
     * Uses the table row, shift and branch condition already stored in decoderCtx for the current
     * qp.
     */
    public static final int[] rescaleCoefficients4x4(int[] coeff, H264DecoderContext decoderCtx) {
        return H264ReaderDecoderECM.rescaleCoefficients(coeff, decoderCtx.qp_rescaleLevel4x4, decoderCtx.qp_qbits4x4, decoderCtx.qp_4x4_condition);
    }

    public static final int[] rescaleCoefficients8x8(int[] coeff, H264DecoderContext decoderCtx) {
        return H264ReaderDecoderECM.rescaleCoefficients(coeff, decoderCtx.qp_rescaleLevel8x8, decoderCtx.qp_qbits8x8, decoderCtx.qp_8x8_condition);
    }

    /**
     * Dequantizes coeff in place and returns the same array, working over the array's full length,
     * so rescaleLevel must be at least as long. When qp_condition is true, each product is shifted
     * left by -qbits. Otherwise a rounded right shift by qbits is applied, for example (3*16 + 2)
     * >> 2 = 12 with qbits 2.
     */
    public static int[] rescaleCoefficients(int[] coeff, int[] rescaleLevel, int qbits, boolean qp_condition) {
        if (qp_condition) {
            for (int i = 0; i < coeff.length; ++i) {
                coeff[i] = coeff[i] * rescaleLevel[i] << -qbits;
            }
        } else {
            final int addition = 1 << qbits - 1;

            for (int i = 0; i < coeff.length; ++i) {
                coeff[i] = (coeff[i] * rescaleLevel[i] + addition) >> qbits;
            }
        }

        return coeff;
    }

    /**
     * With no flags set, no chroma residual is applied. Otherwise Cb uses pps offset 0 and Cr uses
     * offset 1, each added to qp and mapped through Configuration.QPc.
     */
    public static void applyChromaResiduals(SliceData sliceData, H264DecoderContext decoderCtx, int chroma_coded_block_flags, int[][] coeff) {
        if (chroma_coded_block_flags == 0) {
            return;
        }

        final int[] chroma_qp_index_offset = sliceData.header.pps.chroma_qp_index_offsets;

        applyChromaResidual(decoderCtx.prediction.cb, com.quanoria.codec.h264.core.cabac.Configuration.QPc(decoderCtx.qp + chroma_qp_index_offset[0]), decoderCtx.rescaleLevel4x4, 0, chroma_coded_block_flags, coeff);
        applyChromaResidual(decoderCtx.prediction.cr, com.quanoria.codec.h264.core.cabac.Configuration.QPc(decoderCtx.qp + chroma_qp_index_offset[1]), decoderCtx.rescaleLevel4x4, 1, chroma_coded_block_flags, coeff);
    }

    /**
     * Cb flags sit in bits 0 to 7 and Cr flags in bits 16 to 23. Within each set, bit 0 marks DC
     * and bits 1 to 4 mark the AC of 4x4 blocks 0 to 3. Coefficients sit at coeff[8*cbcr] for DC
     * and coeff[8*cbcr + 1 + i] for AC, so Cr AC block 2 is coeff[11] with original flag bit 19.
     */
    public static void applyChromaResidual(int[] prediction, int QPc, int[][] rescaleLevel4x4, int cbcr, int chroma_coded_block_flags, int[][] coeff) {
        int blockIndex;
        final int cbcr_chroma_coded_block_flags = chroma_coded_block_flags >> (cbcr << 4) & 0xFF;

        if ((cbcr_chroma_coded_block_flags & 1) != 0) { // DC ?
            final int[] dc = coeff[cbcr << 3];

            // The four DC values are processed in place, and dc[i] is then used as the DC of 4x4
            // block i.
            H264Decoder.rescaleChromaDC(dc, QPc, rescaleLevel4x4);

            if (cbcr_chroma_coded_block_flags >> 1 > 0) { // && AC ?
                int dci;
                int[] ac;

                for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                    dci = dc[blockIndex];

                    // Because of operator precedence this shifts by 1 + blockIndex, testing the AC
                    // bit of block blockIndex.
                    if ((cbcr_chroma_coded_block_flags >> 1 + blockIndex & 1) != 0) {
                        ac = coeff[(cbcr << 3) + 1 + blockIndex];
                        rescaleCoefficients4x4(ac, QPc, rescaleLevel4x4);
                        ac[0] = dci;
                        H264Decoder.performIDCT4x4add(prediction, H264Prediction.MAP_4x4_IN_8x8[blockIndex], ac);
                    } else if (dci != 0) { // DC
                        VideoPrediction.addResidualToPrediction(prediction, H264Prediction.MAP_4x4_IN_8x8[blockIndex], dci + 32 >> 6);
                    }
                }
            } else { // DC
                // Without any AC, each of the four blocks gets only its rounded DC. Zero values
                // are skipped.
                if (dc[0] != 0) {
                    VideoPrediction.addResidualToPrediction(prediction, H264Prediction.MAP_4x4_IN_8x8[0], dc[0] + 32 >> 6);
                }
                if (dc[1] != 0) {
                    VideoPrediction.addResidualToPrediction(prediction, H264Prediction.MAP_4x4_IN_8x8[1], dc[1] + 32 >> 6);
                }
                if (dc[2] != 0) {
                    VideoPrediction.addResidualToPrediction(prediction, H264Prediction.MAP_4x4_IN_8x8[2], dc[2] + 32 >> 6);
                }
                if (dc[3] != 0) {
                    VideoPrediction.addResidualToPrediction(prediction, H264Prediction.MAP_4x4_IN_8x8[3], dc[3] + 32 >> 6);
                }
            }
        } else if (cbcr_chroma_coded_block_flags >> 1 > 0) { // AC ?
            // Without DC, each coded block is rescaled whole, including position 0, and inverse
            // transformed onto its 4x4 area in the 8x8 prediction.
            for (blockIndex = 0; blockIndex < 4; ++blockIndex) {
                if ((cbcr_chroma_coded_block_flags >> 1 + blockIndex & 1) != 0) {
                    H264Decoder.performIDCT4x4add(prediction, H264Prediction.MAP_4x4_IN_8x8[blockIndex], rescaleCoefficients4x4(coeff[(cbcr << 3) + 1 + blockIndex], QPc, rescaleLevel4x4));
                }
            }
        }
    }

    /**
     * Copies the first <code>size</code> motion vectors into the context's reusable array.
     */
    private static MotionVector[] cloneMotionVectors(MotionVector[] mvs, int size, H264ReaderContextECM readerCtx) {
        // Each copied entry is a new MotionVector built from ref, x and y, so it is a separate
        // object from the one in mvs. The array is shared across calls, and entries at index size
        // and above keep whatever an earlier call left there.
        final MotionVector[] cmvs = readerCtx.cmvs0;

        for (int i = 0; i < size; ++i) {
            final MotionVector mv = mvs[i];
            cmvs[i] = new MotionVector(mv.ref, mv.x, mv.y);
        }

        return cmvs;
    }

    /**
     * The private constructor prevents instances, so all members are used statically.
     */
    private H264ReaderDecoderECM() {
    }
}
