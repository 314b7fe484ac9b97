/*
 * Decodes the CABAC-coded macroblock layer of an H.264 slice into CabacMacroblock objects. A
 * caller first reads mb_type with the I, P or B slice method, then passes that type to
 * readMacroblockI, P, P_ or B. Those read the prediction syntax, coded_block_pattern,
 * transform_size_8x8_flag, mb_qp_delta and the residual, in that order. Every bin goes through
 * ArithmeticDecoder.readBit with a context index built from a fixed offset plus an increment. The
 * increment comes from the left (mba) and upper (mbb) neighbours, from blocks of the current
 * macroblock already parsed, or from the previous macroblock (mbp). Coefficients are written into
 * arrays of H264ReaderContextECM, which later calls with the same context write over.
 */
package com.quanoria.codec.h264.support.cabac;

import java.util.Arrays;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cabac.Configuration;
import com.quanoria.codec.h264.core.cabac.mb.B;
import com.quanoria.codec.h264.core.cabac.mb.B16x16;
import com.quanoria.codec.h264.core.cabac.mb.B8x8;
import com.quanoria.codec.h264.core.cabac.mb.BNxM;
import com.quanoria.codec.h264.core.cabac.mb.CabacMacroblock;
import com.quanoria.codec.h264.core.cabac.mb.Intra16x16;
import com.quanoria.codec.h264.core.cabac.mb.Intra8x8;
import com.quanoria.codec.h264.core.cabac.mb.IntraNxN;
import com.quanoria.codec.h264.core.cabac.mb.IntraPCM;
import com.quanoria.codec.h264.core.cabac.mb.P;
import com.quanoria.codec.h264.core.cabac.mb.P8x8;
import com.quanoria.codec.h264.core.cabac.mb.P8x8_;
import com.quanoria.codec.h264.core.cabac.mb.P_;

/**
 * CABAC parsing of the H.264 macroblock layer (7.3.5), the twin of H264Reader for slices with
 * entropy_coding_mode_flag 1: the binarizations of 9.3.2 and the ctxIdxInc derivations of
 * 9.3.3.1. Coefficients are left unscaled in zig-zag scan order in the reader context, with one
 * coded flag bit per block in the returned macroblock, for H264ReaderDecoderECM. 4:2:0 and
 * monochrome frame macroblocks are read.
 */
public final class H264ReaderECM
{

    /**
     * Every reference to P_SKIP is the same object with type -1 and no motion vector differences,
     * so a change to its fields would show in every macroblock that uses it.
     */
    public static final P P_SKIP = new P(-1, null);

    /**
     * Shared skipped B macroblock with type -1; readBSliceMbType counts a neighbour of this type
     * as condTermFlag 0, just as it counts an unavailable one.
     */
    public static final B B_SKIP = new B(-1);

    /**
     * ctxBlockCatOffset of coded_block_flag, significant_coeff_flag / last_significant_coeff_flag
     * and coeff_abs_level_minus1 by ctxBlockCat 0..5 (Table 9-40).
     */
    private static final int[] CODED_BLOCK_FLAG_OFFSET = { 0, 4, 8, 12, 16, 0 };
    /**
     * readCoefficients adds SIGNIFICANT_OFFSET[cat] to both the significance base and the
     * last-flag base for cat 0..4; for cat 5 it takes separate fixed bases instead.
     */
    private static final int[] SIGNIFICANT_OFFSET      = { 0, 15, 29, 44, 47, 0 };
    /**
     * ABS_LEVEL_OFFSET is added to 227 for coeff_abs_level_minus1. For cat 2 the level contexts
     * therefore start at 247: +0..4 serve the first bin and +5..9 the later bins.
     */
    private static final int[] ABS_LEVEL_OFFSET        = { 0, 10, 20, 30, 39, 0 };

    /**
     * ctxIdxInc of significant_coeff_flag for 8x8 blocks, frame and field coded, and of
     * last_significant_coeff_flag, by levelListIdx (Table 9-43).
     */
    private static final byte[][] SIGNIFICANT_8x8 = {
        { 0,  1,  2,  3,  4,  5,  5,  4,  4,  3,  3,  4,  4,  4,  5,  5,  4,  4,  4,  4,  3,  3,  6,  7,  7,  7,  8,  9, 10,  9,  8,  7,
          7,  6, 11, 12, 13, 11,  6,  7,  8,  9, 14, 10,  9,  8,  6, 11, 12, 13, 11,  6,  9, 14, 10,  9, 11, 12, 13, 11, 14, 10, 12 },
        { 0,  1,  1,  2,  2,  3,  3,  4,  5,  6,  7,  7,  7,  8,  4,  5,  6,  9, 10, 10,  8, 11, 12, 11,  9,  9, 10, 10,  8, 11, 12, 11,
          9,  9, 10, 10,  8, 11, 12, 11,  9,  9, 10, 10,  8, 13, 13,  9,  9, 10, 10,  8, 13, 13,  9,  9, 10, 10, 14, 14, 14, 14, 14 },
    };

    /**
     * Indexed by scan position for cat 5 only, and added to the last-flag base. Its 63 entries
     * cover positions 0..62; readCoefficients reads no flag at position 63 because its loop stops
     * before maxNumCoeff - 1.
     */
    private static final byte[] LAST_SIGNIFICANT_8x8 = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8 };

    /**
     * The blocks of the left and the upper macroblock behind the neighbour slots 16..19 and
     * 20..23 of Configuration.LEFT_NEIGHBOUR_4x4 / TOP_NEIGHBOUR_4x4, and behind the slots 4..5
     * and 6..7 of LEFT_NEIGHBOUR_2x2 / TOP_NEIGHBOUR_2x2.
     */
    private static final int[] NEIGHBOUR_4x4_BLOCKS = { 5, 7, 13, 15, 10, 11, 14, 15 };
    /**
     * A left slot 4 or 5 gives 8x8 block 1 or 3, the right column of the macroblock to the left. A
     * top slot 6 or 7 gives block 2 or 3, the bottom row of the one above. The chroma AC code adds
     * 1 to this value to skip the DC block.
     */
    private static final int[] NEIGHBOUR_2x2_BLOCKS = { 1, 3, 2, 3 };

    /**
     * The 4x4 blocks (bits of a quadrant, in coding order) covered by each sub-macroblock
     * partition, by the number of partitions and the offset of the second one: 8x8, 8x4, 4x8, 4x4.
     */
    private static final int[] SUB_MASKS_8x8 = { 0xF };
    /**
     * Inside a quadrant the four 4x4 blocks are 0 top-left, 1 top-right, 2 bottom-left and 3
     * bottom-right, so 0x3 and 0xC are the upper and lower halves. readSubMvds shifts a mask left
     * by 4q to move it into quadrant q.
     */
    private static final int[] SUB_MASKS_8x4 = { 0x3, 0xC };
    /**
     * 0x5 takes blocks 0 and 2, the left half; 0xA takes blocks 1 and 3, the right half.
     */
    private static final int[] SUB_MASKS_4x8 = { 0x5, 0xA };
    private static final int[] SUB_MASKS_4x4 = { 0x1, 0x2, 0x4, 0x8 };

    /**
     * The 4x4 blocks covered by the macroblock partitions of 16x16, 16x8 and 8x16, and the first
     * block of each.
     */
    private static final int[][] PART_MASKS = { { 0xFFFF }, { 0x00FF, 0xFF00 }, { 0x0F0F, 0xF0F0 } };
    /**
     * Both tables are indexed by shape: 0 for 16x16, 1 for 16x8, 2 for 8x16. 0x00FF covers blocks
     * 0..7, the two upper quadrants, and the second 16x8 partition starts at block 8. 0x0F0F
     * covers quadrants 0 and 2, the left half, and the second 8x16 partition starts at block 4.
     */
    private static final int[][] PART_FIRST = { { 0 }, { 0, 8 }, { 0, 4 } };


    // --------------------------------------------------
    // mb_type

    /**
     * Reads mb_type of an I slice (ctxIdxOffset 3).
     */
    public static int readISliceMbType(final ArithmeticDecoder decoder, final CabacMacroblock a, final CabacMacroblock b)
    {
        // condTermFlagN is 0 for an unavailable or an I_NxN neighbour (types 26 and 27)
        final int ctxIdxInc = (a != null && a.type < 26 ? 1 : 0) + (b != null && b.type < 26 ? 1 : 0);

        // Only bin 0 uses the neighbour increment, so it has contexts 3..5; the later bins use
        // fixed contexts 6..10. Example: a left I_16x16 neighbour (type 1..24) and an unavailable
        // upper one give context 4.
        return readIntraMbType(decoder, 3 + ctxIdxInc, 6, 7, 8, 9, 10);
    }

    /**
     * Reads mb_type of a P slice (prefix ctxIdxOffset 14, suffix 17): 0..3 for P types, 5 plus
     * the I type for intra macroblocks.
     */
    public static int readPSliceMbType(final ArithmeticDecoder decoder)
    {
        if (decoder.readBit(14) != 0)
        {
            return 5 + readIntraMbType(decoder, 17, 18, 19, 19, 20, 20);
        }

        // P_L0_16x16 "000", P_8x8 "001", P_L0_L0_8x16 "010", P_L0_L0_16x8 "011" (Table 9-36)
        if (decoder.readBit(15) == 0)
        {
            // Bins 0,0,0 give 0 and 0,0,1 give 3. Here the third bin uses context 16, but after a
            // 1 in bin 1 it uses context 17.
            return decoder.readBit(16) == 0 ? 0 : 3;
        }

        // Bins 0,1,0 give 2 and 0,1,1 give 1.
        return decoder.readBit(17) == 0 ? 2 : 1;
    }

    /**
     * Reads mb_type of a B slice (prefix ctxIdxOffset 27, suffix 32): 0..22 for B types, 23 plus
     * the I type for intra macroblocks.
     */
    public static int readBSliceMbType(final ArithmeticDecoder decoder, final CabacMacroblock a, final CabacMacroblock b)
    {
        // condTermFlagN is 0 for an unavailable, B_Skip (-1) or B_Direct_16x16 (0) neighbour
        final int ctxIdxInc = (a != null && a.type > 0 ? 1 : 0) + (b != null && b.type > 0 ? 1 : 0);

        // Bin 0 uses context 27..29; a 0 here means B_Direct_16x16, type 0, with no further bins.
        if (decoder.readBit(27 + ctxIdxInc) == 0)
        {
            return 0;
        }

        // Bin 1 uses context 30. A 0 here leaves one bin at context 32 that picks type 1 or 2.
        if (decoder.readBit(27 + 3) == 0)
        {
            return 1 + decoder.readBit(27 + 5);
        }

        // the next four bins (Table 9-37): 0xxx gives 3..10, 1101 an intra macroblock, 1110 gives
        // 11, 1111 gives 22 and the others take a fifth bin for 12..21
        int bits = decoder.readBit(27 + 4) << 3;

        // Bins 2..5 are packed into bits most significant first: bin 2 at context 31, bins 3..5 at
        // context 32.
        bits |= decoder.readBit(27 + 5) << 2;
        bits |= decoder.readBit(27 + 5) << 1;
        bits |= decoder.readBit(27 + 5);

        // Example: bins 0,1,1,0 give bits 6 and type 9.
        if (bits < 8)
        {
            return bits + 3;
        }

        switch (bits)
        {
            case 13:
                // The intra suffix contexts start at 32. Adding 23 moves the readIntraMbType
                // result 0..25 to 23..48.
                return 23 + readIntraMbType(decoder, 32, 33, 34, 34, 35, 35);
            case 14:
                return 11;
            case 15:
                return 22;
            default:
                // Prefixes 8..12 take one more bin. Example: bits 10 then a 1 give (20 | 1) - 4 =
                // 17, so this branch yields 12..21.
                return ((bits << 1) | decoder.readBit(27 + 5)) - 4;
        }
    }

    /**
     * Reads the I macroblock types (Table 9-36): bin 0 tells I_NxN, then a terminate bin tells
     * I_PCM, then the luma and chroma coded block patterns and the Intra16x16 prediction mode
     * give 1 + predMode + 4 * chroma + 12 * (luma != 0).
     */
    private static int readIntraMbType(final ArithmeticDecoder decoder, final int ctxIdx0, final int ctxIdxLuma, final int ctxIdxChroma0, final int ctxIdxChroma1, final int ctxIdxPred0, final int ctxIdxPred1)
    {
        if (decoder.readBit(ctxIdx0) == 0)
        {
            return 0; // I_NxN
        }

        // The second bin uses the terminate decoding path instead of a context. A 1 selects I_PCM,
        // whose raw samples readIntraPCM then reads.
        if (decoder.readBitTerminate() != 0)
        {
            return 25; // I_PCM
        }

        // Example: luma bin 1, chroma bins 1 then 0, prediction bins 1 then 0 give 1 + 12 + 4 + 2
        // + 0 = 19.
        int type = 1 + 12 * decoder.readBit(ctxIdxLuma);

        if (decoder.readBit(ctxIdxChroma0) != 0)
        {
            // The first chroma bin adds 4 and, only when set, a second bin adds another 4, so the
            // chroma part is 0, 4 or 8.
            type += 4 + 4 * decoder.readBit(ctxIdxChroma1);
        }

        type += decoder.readBit(ctxIdxPred0) << 1;
        return type + decoder.readBit(ctxIdxPred1);
    }

    /**
     * Reads sub_mb_type of a P macroblock (ctxIdxOffset 21): P_L0_8x8 "1", P_L0_8x4 "00",
     * P_L0_4x8 "011", P_L0_4x4 "010" (Table 9-38).
     */
    private static int readPSubMbType(final ArithmeticDecoder decoder)
    {
        if (decoder.readBit(21) != 0)
        {
            return 0;
        }

        if (decoder.readBit(22) == 0)
        {
            return 1;
        }

        // After bins 0,1 a third bin of 1 gives 2 and 0 gives 3.
        return decoder.readBit(23) != 0 ? 2 : 3;
    }

    /**
     * Reads sub_mb_type of a B macroblock (ctxIdxOffset 36, Table 9-38).
     */
    private static int readBSubMbType(final ArithmeticDecoder decoder)
    {
        if (decoder.readBit(36) == 0)
        {
            return 0; // B_Direct_8x8
        }

        if (decoder.readBit(37) == 0)
        {
            // Bins 1,0,x give 1 or 2, the second bin choosing through context 39.
            return 1 + decoder.readBit(39); // B_L0_8x8, B_L1_8x8
        }

        // With bin 2 (context 38) set, bins 1,1,1,1,x give 11 or 12 directly, while 1,1,1,0 go on
        // from 7 with two more bins for 7..10. With bin 2 clear the result is 3 plus two bins,
        // 3..6.
        int type = 3;

        if (decoder.readBit(38) != 0)
        {
            if (decoder.readBit(39) != 0)
            {
                return 11 + decoder.readBit(39); // B_L1_4x4, B_Bi_4x4
            }

            type += 4;
        }

        // Example: bins 1,1,0,1,0 give 3 + 2 + 0 = 5.
        type += decoder.readBit(39) << 1;
        return type + decoder.readBit(39);
    }

    // --------------------------------------------------
    // macroblocks

    public static CabacMacroblock readMacroblockI(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final int type, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        // Type 0 goes to IntraNxN with 4x4 prediction, since no transform_size_8x8_flag is read on
        // this path, and 25 goes to I_PCM. Every other value is handled as an I_16x16 type.
        switch (type)
        {
            case 0:
                return readIntraNxN(decoder, slice, context, address, false, mba, mbb, mbp);
            case 25:
                return readIntraPCM(decoder, slice, context);
            default:
                return readIntra16x16(decoder, slice, context, type, mba, mbb, mbp);
        }
    }

    /**
     * As readMacroblockI, but I_NxN reads transform_size_8x8_flag and gives Intra8x8 (type 27)
     * when it is set. dmbtype is added to the type read: 0 in I slices, 5 in P and 23 in B slices.
     */
    public static CabacMacroblock readMacroblockI_Transform8x8Mode(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final int type, final int dmbtype, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        final CabacMacroblock mb;

        if (type == 0)
        {
            // transform_size_8x8_flag is read before any prediction mode bin, with its context
            // from the neighbours' transform flags.
            mb = readIntraNxN(decoder, slice, context, address, readTransformSize8x8Flag(decoder, mba, mbb) != 0, mba, mbb, mbp);
        }
        else
        {
            mb = readMacroblockI(decoder, slice, context, address, type, mba, mbb, mbp);
        }

        // The slice offset is added after reading. Example: I_PCM in a B slice becomes 25 + 23 =
        // 48, and Intra8x8's 27 becomes 32 in a P slice.
        mb.type += dmbtype;
        return mb;
    }

    private static CabacMacroblock readIntraNxN(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final boolean transform8x8, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        // The mode array comes from the context for this macroblock address. An entry whose prev
        // flag bin is 1 is not written here and keeps what the context put there.
        final byte[] rem_pred_mode = transform8x8 ? context.createIntra8x8RemPredMode(address) : context.createIntra4x4RemPredMode(address);

        // prev_intra4x4/8x8_pred_mode_flag (ctxIdx 68), then rem_intra_pred_mode as 3 bins (ctxIdx
        // 69), least significant first
        for (int i = 0, n = transform8x8 ? 4 : 16; i < n; i++)
        {
            if (decoder.readBit(68) == 0)
            {
                int rem = decoder.readBit(69);

                rem |= decoder.readBit(69) << 1;
                rem |= decoder.readBit(69) << 2;
                // Example: bins 1, 0, 1 give rem 1 | 0 | 4 = 5.
                rem_pred_mode[i] = (byte) rem;
            }
        }

        final int intra_chroma_pred_mode = readIntraChromaPredMode(decoder, slice, mba, mbb);
        final int coded_block_pattern = readCodedBlockPattern(decoder, slice, mba, mbb);

        // With no coded 8x8 block, neither mb_qp_delta nor residual follows, and the constructors
        // without them are used.
        if (coded_block_pattern == 0)
        {
            return transform8x8 ? new Intra8x8(27, rem_pred_mode, intra_chroma_pred_mode) : new IntraNxN(26, rem_pred_mode, intra_chroma_pred_mode);
        }

        final int mb_qp_delta = readMbQpDelta(decoder, mbp);
        // Passing intra as true makes an unavailable neighbour count as coded in the
        // coded_block_flag contexts.
        final int luma_coded_block_flags = readResidualLuma(decoder, slice, context, mba, mbb, true, coded_block_pattern & 15, false, transform8x8);
        final int chroma_coded_block_flags = readResidualChroma(decoder, slice, context, mba, mbb, true, coded_block_pattern >> 4);

        if (transform8x8)
        {
            return new Intra8x8(27, rem_pred_mode, intra_chroma_pred_mode, coded_block_pattern, mb_qp_delta, luma_coded_block_flags, chroma_coded_block_flags);
        }

        return new IntraNxN(26, rem_pred_mode, intra_chroma_pred_mode, coded_block_pattern, mb_qp_delta, luma_coded_block_flags, chroma_coded_block_flags);
    }

    private static CabacMacroblock readIntra16x16(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int type, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        final int intra_chroma_pred_mode = readIntraChromaPredMode(decoder, slice, mba, mbb);
        final int mb_qp_delta = readMbQpDelta(decoder, mbp);
        // mb_qp_delta and the DC block are read for every I_16x16 type. The AC blocks of all four
        // quadrants are read only for types 13..24, whose luma bin added 12 and give pattern 15;
        // the others give pattern 0.
        final int luma_coded_block_flags = readResidualLuma(decoder, slice, context, mba, mbb, true, type > 12 ? 15 : 0, true, false);
        // The chroma pattern comes from column 1 of Configuration.I_MB_16x16_PROPERTIES for this
        // type.
        final int chroma_coded_block_flags = readResidualChroma(decoder, slice, context, mba, mbb, true, Configuration.I_MB_16x16_PROPERTIES[type][1]);

        return new Intra16x16(type, intra_chroma_pred_mode, mb_qp_delta, luma_coded_block_flags, chroma_coded_block_flags);
    }

    /**
     * Reads the samples of an I_PCM macroblock after pcm_alignment_zero_bits and restarts the
     * decoding engine (9.3.1.2).
     */
    private static CabacMacroblock readIntraPCM(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context)
    {
        final IBitReader reader = decoder.reader;
        final int bitDepthY = Configuration.getBitDepthY(slice.header.sps);
        final int bitDepthC = Configuration.getBitDepthC(slice.header.sps);
        final int chroma_format_idc = slice.header.sps.chroma_format_idc;
        final int[] pcm_sample_luma = new int[256];
        // Samples are read in one run: 256 luma, then the whole chroma array, Cb then Cr, each
        // sized from the Configuration chroma block dimensions.
        final int[] pcm_sample_chroma = new int[2 * Configuration.getMbWidthC(chroma_format_idc) * Configuration.getMbHeightC(chroma_format_idc)];

        // The raw samples start on a byte boundary of the same bit reader that the arithmetic
        // engine reads from.
        reader.doByteAlignment();

        for (int i = 0; i < pcm_sample_luma.length; i++)
        {
            pcm_sample_luma[i] = reader.readBits(bitDepthY);
        }

        for (int i = 0; i < pcm_sample_chroma.length; i++)
        {
            pcm_sample_chroma[i] = reader.readBits(bitDepthC);
        }

        // Without this re-initialisation the next bin would be decoded from engine state that
        // predates the raw samples.
        decoder.init(context.cv, reader);
        return new IntraPCM(pcm_sample_luma, pcm_sample_chroma);
    }

    public static CabacMacroblock readMacroblockP(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final int type, final boolean mb_field_decoding_flag, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        // Types 5..30 are intra macroblocks in a P slice. The 5 is removed before reading and
        // added back, so the returned type stays in P-slice numbering.
        if (type >= 5)
        {
            if (slice.header.pps.transform_8x8_mode_flag != 0)
            {
                return readMacroblockI_Transform8x8Mode(decoder, slice, context, address, type - 5, 5, mba, mbb, mbp);
            }

            final CabacMacroblock mb = readMacroblockI(decoder, slice, context, address, type - 5, mba, mbb, mbp);

            mb.type += 5;
            return mb;
        }

        // ref_idx_l0 is present only when more than one reference is active or the macroblock is
        // field decoded. Otherwise every ref_idx stays 0 and no bin is read for it.
        final boolean refIdxPresent = slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag;
        // refs and absMvd are per-macroblock scratch indexed by 4x4 block in coding order. Blocks
        // not yet parsed read as 0 when a later partition looks left or up inside the macroblock.
        final int[] refs = new int[16];
        final int[] absMvd = new int[32];
        final MotionVector[] mvd_l0;
        int sub_mb_type = 0;

        if (type == 3)
        {
            // P_8x8: sub_mb_type, ref_idx_l0 and mvd_l0 per quadrant; mvd_l0 holds the vector
            // difference of each 4x4 block in coding order
            final int[] ref_idx = new int[4];

            mvd_l0 = new MotionVector[16];

            for (int q = 0; q < 4; q++)
            {
                // Two bits per quadrant, quadrant q at bits 2q and 2q+1. Example: types 0,1,3,2
                // pack into 0 + 4 + 48 + 128 = 180.
                sub_mb_type |= readPSubMbType(decoder) << (q << 1);
            }

            // All four ref_idx values are read before any mvd. fill spreads each value over its
            // quadrant, so quadrant 1 sees quadrant 0's index as its left neighbour.
            for (int q = 0; q < 4 && refIdxPresent; q++)
            {
                ref_idx[q] = readRefIdx(decoder, q << 2, refs, mba, mbb, 0);
                fill(refs, 0xF << (q << 2), ref_idx[q]);
            }

            for (int q = 0; q < 4; q++)
            {
                final int sub = (sub_mb_type >> (q << 1)) & 3;

                // Column 1 of P_SMB_PROPERTIES gives the sub-partition count. P_SMB_MV_OFFSETS
                // gives the first block of each sub-partition inside the quadrant.
                readSubMvds(decoder, q, Configuration.P_SMB_PROPERTIES[sub][1], Configuration.P_SMB_MV_OFFSETS[sub], ref_idx[q], absMvd, mvd_l0, mba, mbb, 0);
            }
        }
        else
        {
            // Type 0, 1 or 2 indexes PART_MASKS directly. mvd_l0 then holds one entry per
            // partition, not one per block as with P_8x8.
            final int[] masks = PART_MASKS[type];
            final int[] first = PART_FIRST[type];
            final int[] ref_idx = new int[masks.length];

            mvd_l0 = new MotionVector[masks.length];

            for (int i = 0; i < masks.length && refIdxPresent; i++)
            {
                ref_idx[i] = readRefIdx(decoder, first[i], refs, mba, mbb, 0);
                fill(refs, masks[i], ref_idx[i]);
            }

            for (int i = 0; i < masks.length; i++)
            {
                mvd_l0[i] = readMvd(decoder, first[i], masks[i], ref_idx[i], absMvd, mba, mbb, 0);
            }
        }

        final int coded_block_pattern = readCodedBlockPattern(decoder, slice, mba, mbb);

        if (coded_block_pattern == 0)
        {
            return type == 3 ? new P8x8(type, sub_mb_type, mvd_l0) : new P(type, mvd_l0);
        }

        int transform_size_8x8_flag = 0;

        // The 8x8 transform flag is read only when some luma 8x8 block is coded and the picture
        // parameter set enables the mode. For P_8x8 it also needs every quadrant to be P_L0_8x8,
        // which is exactly when sub_mb_type packs to 0.
        if ((coded_block_pattern & 15) != 0 && slice.header.pps.transform_8x8_mode_flag != 0 && (type != 3 || sub_mb_type == 0))
        {
            transform_size_8x8_flag = readTransformSize8x8Flag(decoder, mba, mbb);
        }

        // mb_qp_delta comes after the transform flag and before all residual; these reads follow
        // bitstream order and cannot be reordered.
        final int mb_qp_delta = readMbQpDelta(decoder, mbp);
        final int luma_coded_block_flags = readResidualLuma(decoder, slice, context, mba, mbb, false, coded_block_pattern & 15, false, transform_size_8x8_flag != 0);
        final int chroma_coded_block_flags = readResidualChroma(decoder, slice, context, mba, mbb, false, coded_block_pattern >> 4);

        if (type == 3)
        {
            return new P8x8(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags, sub_mb_type, mvd_l0);
        }

        return new P(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags, mvd_l0);
    }

    /**
     * As readMacroblockP, with the motion vector differences packed by MotionVector.mv into P_
     * and P8x8_.
     */
    public static CabacMacroblock readMacroblockP_(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final int type, final boolean mb_field_decoding_flag, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        final CabacMacroblock mb = readMacroblockP(decoder, slice, context, address, type, mb_field_decoding_flag, mba, mbb, mbp);

        // Intra types are returned as read; only P macroblocks are repacked.
        if (type >= 5)
        {
            return mb;
        }

        final P p = (P) mb;
        final int[] mvd_l0 = new int[p.mvd_l0.length];

        for (int i = 0; i < mvd_l0.length; i++)
        {
            // MotionVector.mv packs each difference's reference, x and y into one int.
            mvd_l0[i] = MotionVector.mv(p.mvd_l0[i].ref, p.mvd_l0[i].x, p.mvd_l0[i].y);
        }

        if (type == 3)
        {
            // The luma flags are cut to bits 0..15 and sub_mb_type to its eight packed bits before
            // being handed to P8x8_.
            return new P8x8_(type, p.transform_size_8x8_flag, p.mb_qp_delta, p.coded_block_pattern, p.luma_coded_block_flags & 0xFFFF, p.chroma_coded_block_flags, ((P8x8) p).sub_mb_type & 0xFF, mvd_l0);
        }

        return new P_(type, p.transform_size_8x8_flag, p.mb_qp_delta, p.coded_block_pattern, p.luma_coded_block_flags & 0xFFFF, p.chroma_coded_block_flags, mvd_l0);
    }

    public static CabacMacroblock readMacroblockB(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final int address, final int type, final boolean mb_field_decoding_flag, final CabacMacroblock mba, final CabacMacroblock mbb, final CabacMacroblock mbp)
    {
        // Types 23..48 are intra in a B slice and are handled as in readMacroblockP, with offset
        // 23.
        if (type >= 23)
        {
            if (slice.header.pps.transform_8x8_mode_flag != 0)
            {
                return readMacroblockI_Transform8x8Mode(decoder, slice, context, address, type - 23, 23, mba, mbb, mbp);
            }

            final CabacMacroblock mb = readMacroblockI(decoder, slice, context, address, type - 23, mba, mbb, mbp);

            mb.type += 23;
            return mb;
        }

        // Each list has its own presence test, refs and absMvd arrays, so L1 contexts depend only
        // on L1 values read in this macroblock.
        final boolean refIdxPresentL0 = slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag;
        final boolean refIdxPresentL1 = slice.header.num_ref_idx_l1_active_minus1 > 0 || mb_field_decoding_flag;
        final int[] refs0 = new int[16];
        final int[] refs1 = new int[16];
        final int[] absMvd0 = new int[32];
        final int[] absMvd1 = new int[32];
        // noSubMbPartSizeLessThan8x8Flag, and for B_Direct_16x16 direct_8x8_inference_flag
        boolean transform8x8Allowed = type != 0 || slice.header.sps.direct_8x8_inference_flag != 0;
        // These stay null for B_Direct_16x16, which reads no prediction syntax.
        MotionVector[] mvd_l0 = null;
        MotionVector[] mvd_l1 = null;
        int[] sub_mb_type = null;

        if (type == 22)
        {
            // B_8x8: sub_mb_type, ref_idx_l0, ref_idx_l1, mvd_l0 and mvd_l1 per quadrant; direct
            // and unused lists keep a zero difference with reference 0
            final int[] ref_idx_l0 = new int[4];
            final int[] ref_idx_l1 = new int[4];

            sub_mb_type = new int[4];
            mvd_l0 = new MotionVector[16];
            mvd_l1 = new MotionVector[16];

            for (int q = 0; q < 4; q++)
            {
                sub_mb_type[q] = readBSubMbType(decoder);

                // A direct quadrant blocks the 8x8 transform unless direct_8x8_inference_flag is
                // set. Any other sub type blocks it when column 1 of B_SMB_PROPERTIES gives more
                // than one sub-partition.
                if (sub_mb_type[q] == 0 ? slice.header.sps.direct_8x8_inference_flag == 0 : Configuration.B_SMB_PROPERTIES[sub_mb_type[q]][1] > 1)
                {
                    transform8x8Allowed = false;
                }
            }

            for (int q = 0; q < 4 && refIdxPresentL0; q++)
            {
                // Direct quadrants, and quadrants whose B_SMB_L entry marks the list unused, read
                // no ref_idx. They keep 0 in refs, so neighbours see index 0 there.
                if (sub_mb_type[q] != 0 && Configuration.B_SMB_L[sub_mb_type[q]][0])
                {
                    ref_idx_l0[q] = readRefIdx(decoder, q << 2, refs0, mba, mbb, 0);
                    fill(refs0, 0xF << (q << 2), ref_idx_l0[q]);
                }
            }

            for (int q = 0; q < 4 && refIdxPresentL1; q++)
            {
                if (sub_mb_type[q] != 0 && Configuration.B_SMB_L[sub_mb_type[q]][1])
                {
                    ref_idx_l1[q] = readRefIdx(decoder, q << 2, refs1, mba, mbb, 1);
                    fill(refs1, 0xF << (q << 2), ref_idx_l1[q]);
                }
            }

            // The mvds of all four quadrants for L0 come before any for L1.
            for (int list = 0; list < 2; list++)
            {
                final MotionVector[] mvd = list == 0 ? mvd_l0 : mvd_l1;

                for (int q = 0; q < 4; q++)
                {
                    final int sub = sub_mb_type[q];

                    if (sub != 0 && Configuration.B_SMB_L[sub][list])
                    {
                        readSubMvds(decoder, q, Configuration.B_SMB_PROPERTIES[sub][1], Configuration.B_SMB_MV_OFFSETS[sub], list == 0 ? ref_idx_l0[q] : ref_idx_l1[q], list == 0 ? absMvd0 : absMvd1, mvd, mba, mbb, list);
                    }
                    else
                    {
                        for (int i = 0; i < 4; i++)
                        {
                            // These blocks leave absMvd at 0, so neighbouring partitions derive
                            // their contexts from a zero difference here.
                            mvd[(q << 2) + i] = new MotionVector(0, 0, 0);
                        }
                    }
                }
            }
        }
        else if (type != 0)
        {
            // B_16x16 types 1..3 have one partition, the others two (even 16x8, odd 8x16)
            final int shape = type < 4 ? 0 : 1 + (type & 1);
            // Example: type 4 gives shape 1 (16x8) and type 5 gives shape 2 (8x16); types 1..3 use
            // the single 16x16 partition.
            final int[] masks = PART_MASKS[shape];
            final int[] first = PART_FIRST[shape];
            final boolean[][] uses = new boolean[masks.length][2];
            final int[] ref_idx_l0 = new int[masks.length];
            final int[] ref_idx_l1 = new int[masks.length];

            for (int i = 0; i < masks.length; i++)
            {
                // MbPartPredMode: 5 Pred_L0, 6 Pred_L1, 7 BiPred
                final int mode = Configuration.B_MB_PROPERTIES[type][1 + i];

                // Mode 5 sets only the L0 use, mode 6 only L1, and mode 7 both.
                uses[i][0] = mode != 6;
                uses[i][1] = mode != 5;
            }

            for (int i = 0; i < masks.length && refIdxPresentL0; i++)
            {
                if (uses[i][0])
                {
                    ref_idx_l0[i] = readRefIdx(decoder, first[i], refs0, mba, mbb, 0);
                    fill(refs0, masks[i], ref_idx_l0[i]);
                }
            }

            for (int i = 0; i < masks.length && refIdxPresentL1; i++)
            {
                if (uses[i][1])
                {
                    ref_idx_l1[i] = readRefIdx(decoder, first[i], refs1, mba, mbb, 1);
                    fill(refs1, masks[i], ref_idx_l1[i]);
                }
            }

            mvd_l0 = new MotionVector[masks.length];
            mvd_l1 = new MotionVector[masks.length];

            for (int i = 0; i < masks.length; i++)
            {
                // A partition that does not use the list gets a zero difference and leaves the
                // list's absMvd entries untouched.
                mvd_l0[i] = uses[i][0] ? readMvd(decoder, first[i], masks[i], ref_idx_l0[i], absMvd0, mba, mbb, 0) : new MotionVector(0, 0, 0);
            }

            for (int i = 0; i < masks.length; i++)
            {
                mvd_l1[i] = uses[i][1] ? readMvd(decoder, first[i], masks[i], ref_idx_l1[i], absMvd1, mba, mbb, 1) : new MotionVector(0, 0, 0);
            }

        }

        final int coded_block_pattern = readCodedBlockPattern(decoder, slice, mba, mbb);
        int transform_size_8x8_flag = 0;
        int mb_qp_delta = 0;
        int luma_coded_block_flags = 0;
        int chroma_coded_block_flags = 0;

        if (coded_block_pattern != 0)
        {
            // For types 1..21 transform8x8Allowed starts true and nothing clears it; only B_8x8
            // quadrants can clear it.
            if ((coded_block_pattern & 15) != 0 && slice.header.pps.transform_8x8_mode_flag != 0 && transform8x8Allowed)
            {
                transform_size_8x8_flag = readTransformSize8x8Flag(decoder, mba, mbb);
            }

            mb_qp_delta = readMbQpDelta(decoder, mbp);
            luma_coded_block_flags = readResidualLuma(decoder, slice, context, mba, mbb, false, coded_block_pattern & 15, false, transform_size_8x8_flag != 0);
            chroma_coded_block_flags = readResidualChroma(decoder, slice, context, mba, mbb, false, coded_block_pattern >> 4);
        }

        // B_Direct_16x16 carries no motion data, only the residual fields.
        if (type == 0)
        {
            return new B(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags);
        }

        if (type == 22)
        {
            return new B8x8(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags, sub_mb_type, mvd_l0, mvd_l1);
        }

        if (type < 4)
        {
            // Type 1 keeps only the L0 difference, type 2 only the L1 difference, and type 3 both;
            // the unused side is passed as null.
            return new B16x16(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags, type != 2 ? mvd_l0[0] : null, type != 1 ? mvd_l1[0] : null);
        }

        return new BNxM(type, transform_size_8x8_flag, mb_qp_delta, coded_block_pattern, luma_coded_block_flags, chroma_coded_block_flags, mvd_l0, mvd_l1);
    }

    public static void readSliceTrailingBits(final IBitReader reader)
    {
        // the engine has read up to the rbsp_stop_one_bit; the alignment zero bits remain
        reader.doByteAlignment();
    }

    // --------------------------------------------------
    // prediction syntax elements

    /**
     * Reads intra_chroma_pred_mode (ctxIdxOffset 64, TU with cMax 3) where chroma is present.
     */
    private static int readIntraChromaPredMode(final ArithmeticDecoder decoder, final SliceData slice, final CabacMacroblock mba, final CabacMacroblock mbb)
    {
        // Any chromaArrayType other than 1 or 2 reads no bins and reports mode 0.
        if (slice.chromaArrayType != 1 && slice.chromaArrayType != 2)
        {
            return 0;
        }

        // Each available neighbour adds its own condition flag, so bin 0 uses context 64..66.
        final int ctxIdxInc = (mba != null ? mba.getCondTermFlagIntraChromaPredMode() : 0) + (mbb != null ? mbb.getCondTermFlagIntraChromaPredMode() : 0);

        if (decoder.readBit(64 + ctxIdxInc) == 0)
        {
            return 0;
        }

        // The later bins share context 67. Bins 1,0 give 1, bins 1,1,0 give 2, and bins 1,1,1 give
        // 3 with no closing 0 after the third 1.
        if (decoder.readBit(67) == 0)
        {
            return 1;
        }

        return decoder.readBit(67) == 0 ? 2 : 3;
    }

    /**
     * Reads transform_size_8x8_flag (ctxIdxOffset 399).
     */
    private static int readTransformSize8x8Flag(final ArithmeticDecoder decoder, final CabacMacroblock mba, final CabacMacroblock mbb)
    {
        // The context is 399 plus one for each neighbour that reports a set condition flag; an
        // unavailable neighbour adds 0.
        return decoder.readBit(399 + (mba != null ? mba.getCondTermFlagTransformSize8x8Flag() : 0) + (mbb != null ? mbb.getCondTermFlagTransformSize8x8Flag() : 0));
    }

    /**
     * Reads ref_idx_lX of the partition whose first 4x4 block is blk (ctxIdxOffset 54, U). refs
     * holds the reference indices read so far in this macroblock, by 4x4 block.
     */
    private static int readRefIdx(final ArithmeticDecoder decoder, final int blk, final int[] refs, final CabacMacroblock mba, final CabacMacroblock mbb, final int list)
    {
        final int left = Configuration.LEFT_NEIGHBOUR_4x4[blk];
        final int top = Configuration.TOP_NEIGHBOUR_4x4[blk];
        // Slots below 16 are blocks of this macroblock and are read from refs. Higher slots lie in
        // mba or mbb and are turned into that macroblock's 8x8 quadrant by shifting the block
        // index right by 2.
        final int condTermFlagA = left < 16 ? (refs[left] > 0 ? 1 : 0) : getCondTermFlagRefIdx(mba, NEIGHBOUR_4x4_BLOCKS[left - 16] >> 2, list);
        final int condTermFlagB = top < 16 ? (refs[top] > 0 ? 1 : 0) : getCondTermFlagRefIdx(mbb, NEIGHBOUR_4x4_BLOCKS[top - 16] >> 2, list);
        // Example: a left index of 2 and an upper index of 0 give context 54 + 1 + 0 = 55.
        int ctxIdx = 54 + condTermFlagA + 2 * condTermFlagB;
        int refIdx = 0;

        while (decoder.readBit(ctxIdx) != 0)
        {
            refIdx++;
            // The code is unary: the second bin uses context 58 and every later bin 59, so bins
            // 1,1,0 give refIdx 2.
            ctxIdx = refIdx == 1 ? 54 + 4 : 54 + 5;
        }

        return refIdx;
    }

    private static int getCondTermFlagRefIdx(final CabacMacroblock mb, final int block8x8, final int list)
    {
        // An unavailable neighbour contributes 0; otherwise the neighbour macroblock answers for
        // the given quadrant and list.
        return mb == null ? 0 : list == 0 ? mb.getCondTermFlagRefIdxL0(block8x8) : mb.getCondTermFlagRefIdxL1(block8x8);
    }

    /**
     * Reads the mvd of each sub-macroblock partition of quadrant q and sets it, with refIdx, on
     * every 4x4 block the partition covers.
     */
    private static void readSubMvds(final ArithmeticDecoder decoder, final int q, final int numSubMbPart, final byte[] offsets, final int refIdx, final int[] absMvd, final MotionVector[] mvd, final CabacMacroblock mba, final CabacMacroblock mbb, final int list)
    {
        // The partition count picks the mask set. For two partitions, a second-partition offset of
        // 2 means 8x4 (lower half); any other offset means 4x8.
        final int[] masks = numSubMbPart == 1 ? SUB_MASKS_8x8 : numSubMbPart == 4 ? SUB_MASKS_4x4 : offsets[1] == 2 ? SUB_MASKS_8x4 : SUB_MASKS_4x8;

        for (int s = 0; s < numSubMbPart; s++)
        {
            final int mask = masks[s] << (q << 2);
            final MotionVector mv = readMvd(decoder, (q << 2) + offsets[s], mask, refIdx, absMvd, mba, mbb, list);

            for (int blk = 0; blk < 16; blk++)
            {
                if ((mask >> blk & 1) != 0)
                {
                    // Each covered block refers to the same MotionVector object.
                    mvd[blk] = mv;
                }
            }
        }
    }

    /**
     * Reads mvd_lX[0] and mvd_lX[1] of the partition whose first 4x4 block is blk and which covers
     * the blocks of mask. absMvd holds the absolute horizontal (0..15) and vertical (16..31)
     * differences read so far in this macroblock, by 4x4 block.
     */
    private static MotionVector readMvd(final ArithmeticDecoder decoder, final int blk, final int mask, final int refIdx, final int[] absMvd, final CabacMacroblock mba, final CabacMacroblock mbb, final int list)
    {
        // Both components take their first-bin context from neighbour sums computed before this
        // partition writes absMvd: x at offset 40, y at offset 47.
        final int x = readMvdComp(decoder, 40, absMvdSum(blk, 0, absMvd, mba, mbb, list));
        final int y = readMvdComp(decoder, 47, absMvdSum(blk, 1, absMvd, mba, mbb, list));

        for (int i = 0; i < 16; i++)
        {
            if ((mask >> i & 1) != 0)
            {
                // Storing the absolute values for every covered block lets later partitions of
                // this macroblock find them as inside neighbours.
                absMvd[i] = Math.abs(x);
                absMvd[16 + i] = Math.abs(y);
            }
        }

        return new MotionVector(refIdx, x, y);
    }

    private static int absMvdSum(final int blk, final int comp, final int[] absMvd, final CabacMacroblock mba, final CabacMacroblock mbb, final int list)
    {
        final int left = Configuration.LEFT_NEIGHBOUR_4x4[blk];
        final int top = Configuration.TOP_NEIGHBOUR_4x4[blk];
        // comp << 4 selects the vertical half of absMvd. Example: a left of 3 and a top of 2 sum
        // to 5, which readMvdComp maps to increment 1.
        final int a = left < 16 ? absMvd[(comp << 4) + left] : getAbsMvdComp(mba, NEIGHBOUR_4x4_BLOCKS[left - 16], comp, list);
        final int b = top < 16 ? absMvd[(comp << 4) + top] : getAbsMvdComp(mbb, NEIGHBOUR_4x4_BLOCKS[top - 16], comp, list);

        return a + b;
    }

    private static int getAbsMvdComp(final CabacMacroblock mb, final int block, final int comp, final int list)
    {
        return mb == null ? 0 : list == 0 ? mb.getAbsMvdL0Comp(block, comp) : mb.getAbsMvdL1Comp(block, comp);
    }

    /**
     * Reads one mvd component (ctxIdxOffset 40 horizontal, 47 vertical): UEG3 with signedValFlag
     * 1 and uCoff 9. Bin 0 takes ctxIdxInc 0, 1 or 2 from the sum of the neighbours' absolute
     * differences (below 3, up to 32, above 32); bins 1..4+ take 3, 4, 5, 6.
     */
    private static int readMvdComp(final ArithmeticDecoder decoder, final int ctxIdxOffset, final int absMvdComp)
    {
        if (decoder.readBit(ctxIdxOffset + (absMvdComp < 3 ? 0 : absMvdComp > 32 ? 2 : 1)) == 0)
        {
            return 0;
        }

        int value = 1;
        int ctxIdxInc = 3;

        // The prefix stops at value 9. Example: bins 1,1,1,0 and then a sign bin of 1 give -3.
        while (value < 9 && decoder.readBit(ctxIdxOffset + ctxIdxInc) != 0)
        {
            value++;

            if (ctxIdxInc < 6)
            {
                ctxIdxInc++;
            }
        }

        if (value >= 9)
        {
            // Example: nine prefix ones followed by bypass bins 0,1,0,1 add 5, giving 14 before
            // the sign.
            value += readExpGolombBypass(decoder, 3);
        }

        return decoder.readBitBypass() != 0 ? -value : value;
    }

    /**
     * Reads the k-th order Exp-Golomb suffix of a UEGk binarization in bypass mode (9.3.2.3).
     */
    private static int readExpGolombBypass(final ArithmeticDecoder decoder, int k)
    {
        int value = 0;

        // Each leading 1 adds 2^k and raises k. After the closing 0, k more bits follow, most
        // significant first. Example with k = 0: bins 1,0,1 give 1 + 1 = 2.
        while (decoder.readBitBypass() != 0)
        {
            value += 1 << k;
            k++;
        }

        while (k-- > 0)
        {
            value += decoder.readBitBypass() << k;
        }

        return value;
    }

    // --------------------------------------------------
    // coded_block_pattern, mb_qp_delta

    /**
     * Reads coded_block_pattern (9.3.2.6): the luma prefix as four bins by 8x8 block (ctxIdxOffset
     * 73), the chroma suffix as TU with cMax 2 (ctxIdxOffset 77) where chroma is present.
     */
    private static int readCodedBlockPattern(final ArithmeticDecoder decoder, final SliceData slice, final CabacMacroblock mba, final CabacMacroblock mbb)
    {
        int luma = 0;

        for (int b8 = 0; b8 < 4; b8++)
        {
            // Slots below 4 are 8x8 blocks of this macroblock and are read from luma, so they must
            // come before b8 in this loop.
            final int left = Configuration.LEFT_NEIGHBOUR_2x2[b8];
            final int top = Configuration.TOP_NEIGHBOUR_2x2[b8];
            // condTermFlagN is 0 when the neighbouring 8x8 block has coefficients, and for an
            // unavailable or I_PCM neighbour
            final int condTermFlagA = left < 4 ? (luma >> left & 1) ^ 1 : getCodedBlockPatternLumaCondTerm(mba, NEIGHBOUR_2x2_BLOCKS[left - 4]);
            final int condTermFlagB = top < 4 ? (luma >> top & 1) ^ 1 : getCodedBlockPatternLumaCondTerm(mbb, NEIGHBOUR_2x2_BLOCKS[top - 4]);

            // Example: with both neighbours coded the context is 73; with both uncoded it is 76.
            luma |= decoder.readBit(73 + condTermFlagA + 2 * condTermFlagB) << b8;
        }

        if (slice.chromaArrayType != 1 && slice.chromaArrayType != 2)
        {
            return luma;
        }

        if (decoder.readBit(77 + getCodedBlockPatternChromaCondTerm(mba, 0) + 2 * getCodedBlockPatternChromaCondTerm(mbb, 0)) == 0)
        {
            return luma;
        }

        // The second chroma bin uses contexts 81..84. The result 1 means DC only and 2 means DC
        // and AC, shifted into bits 4..5.
        return luma | (decoder.readBit(77 + 4 + getCodedBlockPatternChromaCondTerm(mba, 1) + 2 * getCodedBlockPatternChromaCondTerm(mbb, 1)) + 1) << 4;
    }

    private static int getCodedBlockPatternLumaCondTerm(final CabacMacroblock mb, final int b8)
    {
        return mb == null || mb instanceof IntraPCM || (mb.getCodedBlockPatternLuma() >> b8 & 1) != 0 ? 0 : 1;
    }

    private static int getCodedBlockPatternChromaCondTerm(final CabacMacroblock mb, final int binIdx)
    {
        if (mb == null)
        {
            return 0;
        }

        if (mb instanceof IntraPCM)
        {
            return 1;
        }

        // For bin 0 a neighbour counts when its chroma pattern is non-zero, for bin 1 only when it
        // equals 2. I_PCM counts for both bins and an unavailable neighbour for neither.
        return binIdx == 0 ? (mb.getCodedBlockPatternChroma() != 0 ? 1 : 0) : (mb.getCodedBlockPatternChroma() == 2 ? 1 : 0);
    }

    /**
     * Reads mb_qp_delta (ctxIdxOffset 60): the unary code of the mapped value (Table 9-3), bin 0
     * taking ctxIdxInc 1 when the previous macroblock in decoding order has a non-zero
     * mb_qp_delta.
     */
    private static int readMbQpDelta(final ArithmeticDecoder decoder, final CabacMacroblock mbp)
    {
        int ctxIdx = 60 + (mbp != null ? mbp.getCtxIdxIncMbQpDelta() : 0);
        int k = 0;

        while (decoder.readBit(ctxIdx) != 0)
        {
            k++;
            ctxIdx = k == 1 ? 62 : 63;
        }

        // Bins after the first use 62 and then 63. The count k maps to 0, 1, -1, 2, -2 and so on:
        // k = 4 gives -2 and k = 5 gives 3.
        return (k & 1) != 0 ? (k + 1) >> 1 : -(k >> 1);
    }

    // --------------------------------------------------
    // residual

    /**
     * Reads the luma residual (7.3.5.3) into context.luma / luma64 and returns the coded flags:
     * bit i for 4x4 block i in coding order (all four bits of an 8x8 block with the 8x8
     * transform), bit 16 for the Intra16x16 DC block.
     */
    private static int readResidualLuma(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final CabacMacroblock mba, final CabacMacroblock mbb, final boolean intra, final int codedBlockPatternLuma, final boolean intra16x16, final boolean transform8x8)
    {
        final boolean field = slice.header.field_pic_flag != 0;
        int flags = 0;

        if (intra16x16)
        {
            final int[] dc = context.luma[16];
            // For the DC flag an unavailable neighbour counts 1, an I_16x16 neighbour reports its
            // own DC flag, I_PCM counts 1 and any other type counts 0.
            final int condTermFlagA = mba == null ? 1 : mba.isIntra16x16() ? mba.getLumaCondTermFlagCodedBlockFlag(16) : mba instanceof IntraPCM ? 1 : 0;
            final int condTermFlagB = mbb == null ? 1 : mbb.isIntra16x16() ? mbb.getLumaCondTermFlagCodedBlockFlag(16) : mbb instanceof IntraPCM ? 1 : 0;

            if (decoder.readBit(85 + CODED_BLOCK_FLAG_OFFSET[0] + condTermFlagA + 2 * condTermFlagB) != 0)
            {
                // The DC block is cat 0: 16 coefficients from scan position 0 into luma[16].
                readCoefficients(decoder, dc, 0, 0, 16, field);
                flags |= 1 << 16;
            }
        }

        for (int b8 = 0; b8 < 4; b8++)
        {
            if ((codedBlockPatternLuma >> b8 & 1) == 0)
            {
                continue;
            }

            if (transform8x8)
            {
                // no coded_block_flag for 8x8 blocks outside 4:4:4; the block is coded
                readCoefficients(decoder, context.luma64[b8], 0, 5, 64, field);
                // All four bits are set, so neighbours see every 4x4 block of this 8x8 block as
                // coded.
                flags |= 0xF << (b8 << 2);
                continue;
            }

            // I_16x16 AC blocks are cat 1, with 15 coefficients from position 1; other 4x4 blocks
            // are cat 2, with 16 coefficients from position 0.
            final int cat = intra16x16 ? 1 : 2;

            for (int blk = b8 << 2; blk < (b8 << 2) + 4; blk++)
            {
                final int left = Configuration.LEFT_NEIGHBOUR_4x4[blk];
                final int top = Configuration.TOP_NEIGHBOUR_4x4[blk];
                final int condTermFlagA = left < 16 ? flags >> left & 1 : getLumaCondTerm(mba, NEIGHBOUR_4x4_BLOCKS[left - 16], intra);
                final int condTermFlagB = top < 16 ? flags >> top & 1 : getLumaCondTerm(mbb, NEIGHBOUR_4x4_BLOCKS[top - 16], intra);

                // Example: for cat 2 with both neighbours coded, the context is 85 + 8 + 1 + 2 =
                // 96.
                if (decoder.readBit(85 + CODED_BLOCK_FLAG_OFFSET[cat] + condTermFlagA + 2 * condTermFlagB) != 0)
                {
                    readCoefficients(decoder, context.luma[blk], intra16x16 ? 1 : 0, cat, intra16x16 ? 15 : 16, field);
                    flags |= 1 << blk;
                }
            }
        }

        return flags;
    }

    private static int getLumaCondTerm(final CabacMacroblock mb, final int block, final boolean intra)
    {
        // An unavailable neighbour counts as coded for an intra macroblock and as uncoded
        // otherwise.
        return mb == null ? (intra ? 1 : 0) : mb.getLumaCondTermFlagCodedBlockFlag(block);
    }

    /**
     * Reads the 4:2:0 chroma residual into context.chroma (DC of Cb/Cr at 0/8, AC blocks at 1..4
     * and 9..12) and returns the coded flags: bit 0 DC and bits 1..4 AC of Cb, the same from bit
     * 16 for Cr.
     */
    private static int readResidualChroma(final ArithmeticDecoder decoder, final SliceData slice, final H264ReaderContextECM context, final CabacMacroblock mba, final CabacMacroblock mbb, final boolean intra, final int codedBlockPatternChroma)
    {
        final boolean field = slice.header.field_pic_flag != 0;
        int flags = 0;

        // Pattern 0, and chroma formats other than 1 and 2, return with no bins read.
        if (codedBlockPatternChroma == 0 || (slice.chromaArrayType != 1 && slice.chromaArrayType != 2))
        {
            return 0;
        }

        for (int cbcr = 0; cbcr < 2; cbcr++)
        {
            final int condTermFlagA = getChromaCondTerm(mba, cbcr, 0, intra);
            final int condTermFlagB = getChromaCondTerm(mbb, cbcr, 0, intra);

            // The DC flags use context 85 + 12 + a + 2b, that is 97..100. A set flag records bit 0
            // for Cb or bit 16 for Cr.
            if (decoder.readBit(85 + CODED_BLOCK_FLAG_OFFSET[3] + condTermFlagA + 2 * condTermFlagB) != 0)
            {
                readCoefficients(decoder, context.chroma[cbcr << 3], 0, 3, 4, field);
                flags |= 1 << (cbcr << 4);
            }
        }

        // Pattern 1 stops after the two DC blocks.
        if (codedBlockPatternChroma != 2)
        {
            return flags;
        }

        for (int cbcr = 0; cbcr < 2; cbcr++)
        {
            final int shift = cbcr << 4;

            for (int blk = 0; blk < 4; blk++)
            {
                final int left = Configuration.LEFT_NEIGHBOUR_2x2[blk];
                final int top = Configuration.TOP_NEIGHBOUR_2x2[blk];
                // Inside neighbours read their bit from flags past this component's DC bit.
                // Outside ones ask the neighbour for AC block 1 plus its 2x2 index, block 0 being
                // DC.
                final int condTermFlagA = left < 4 ? flags >> (shift + 1 + left) & 1 : getChromaCondTerm(mba, cbcr, 1 + NEIGHBOUR_2x2_BLOCKS[left - 4], intra);
                final int condTermFlagB = top < 4 ? flags >> (shift + 1 + top) & 1 : getChromaCondTerm(mbb, cbcr, 1 + NEIGHBOUR_2x2_BLOCKS[top - 4], intra);

                if (decoder.readBit(85 + CODED_BLOCK_FLAG_OFFSET[4] + condTermFlagA + 2 * condTermFlagB) != 0)
                {
                    // AC blocks are cat 4, with 15 coefficients from position 1; Cb lands at
                    // chroma[1..4] and Cr at chroma[9..12].
                    readCoefficients(decoder, context.chroma[(cbcr << 3) + 1 + blk], 1, 4, 15, field);
                    flags |= 1 << (shift + 1 + blk);
                }
            }
        }

        return flags;
    }

    private static int getChromaCondTerm(final CabacMacroblock mb, final int cbcr, final int block, final boolean intra)
    {
        if (mb == null)
        {
            return intra ? 1 : 0;
        }

        // I_PCM counts as coded for every chroma block; for other available types the neighbour's
        // own flag decides.
        return mb instanceof IntraPCM ? 1 : mb.getChromaCondTermFlagCodedBlockFlag(cbcr, block);
    }

    /**
     * Reads the significance map and the levels of a coded block (7.3.5.3.3) into coeff, cleared
     * first, at scan positions start .. start + maxNumCoeff - 1.
     */
    private static void readCoefficients(final ArithmeticDecoder decoder, final int[] coeff, final int start, final int cat, final int maxNumCoeff, final boolean field)
    {
        // For cat 0..4 the frame bases are 105 and 166 and the field bases 277 and 338, each plus
        // SIGNIFICANT_OFFSET[cat]. Example: cat 4 in a frame gives a significance base of 152 and
        // a last-flag base of 213.
        final int significantBase = cat == 5 ? (field ? 436 : 402) : (field ? 277 : 105) + SIGNIFICANT_OFFSET[cat];
        final int lastBase = cat == 5 ? (field ? 451 : 417) : (field ? 338 : 166) + SIGNIFICANT_OFFSET[cat];
        final int levelBase = cat == 5 ? 426 : 227 + ABS_LEVEL_OFFSET[cat];
        // significant collects positions in increasing order; the levels are then read from the
        // last position back to the first.
        final int[] significant = new int[maxNumCoeff];
        int numSignificant = 0;
        int i;

        // the whole block is cleared: an AC block without DC is transformed with coefficient 0
        Arrays.fill(coeff, 0);

        // Example for chroma DC (4 positions): significance 1 and last 0 at position 0,
        // significance 0 at position 1, then significance 1 and last 1 at position 2 give
        // positions 0 and 2.
        for (i = 0; i < maxNumCoeff - 1; i++)
        {
            // ctxIdxInc by levelListIdx; chroma DC by Min(levelListIdx / NumC8x8, 2)
            final int significantInc = cat == 5 ? SIGNIFICANT_8x8[field ? 1 : 0][i] : cat == 3 ? Math.min(i, 2) : i;

            // For cat 0..4, including chroma DC, the last flag uses the same increment as the
            // significance flag; cat 5 takes it from LAST_SIGNIFICANT_8x8.
            if (decoder.readBit(significantBase + significantInc) != 0)
            {
                significant[numSignificant++] = i;

                if (decoder.readBit(lastBase + (cat == 5 ? LAST_SIGNIFICANT_8x8[i] : significantInc)) != 0)
                {
                    break;
                }
            }
        }

        // Reaching position maxNumCoeff - 1 without a last flag makes that position significant
        // with no bin read. A break leaves i below that bound, so nothing is added.
        if (i == maxNumCoeff - 1)
        {
            significant[numSignificant++] = i; // the last coefficient is significant
        }

        int numDecodAbsLevelEq1 = 0;
        int numDecodAbsLevelGt1 = 0;

        while (numSignificant-- > 0)
        {
            // coeff_abs_level_minus1: prefix TU with cMax 14, suffix Exp-Golomb of order 0
            int level = 1;

            // The first-bin increment is 0 once any level above 1 has been decoded, otherwise 1
            // plus the count of levels equal to 1, capped at 4. Example: after two levels of 1 and
            // none larger, the increment is 3.
            if (decoder.readBit(levelBase + (numDecodAbsLevelGt1 != 0 ? 0 : Math.min(4, 1 + numDecodAbsLevelEq1))) != 0)
            {
                // Later bins use increment 5 + min(numDecodAbsLevelGt1, 4); for chroma DC the cap
                // is 3 instead of 4.
                final int ctxIdx = levelBase + 5 + Math.min(4 - (cat == 3 ? 1 : 0), numDecodAbsLevelGt1);

                level++;

                // A prefix of 14 ones saturates at level 15, after which an order-0 Exp-Golomb
                // suffix is added.
                while (level < 15 && decoder.readBit(ctxIdx) != 0)
                {
                    level++;
                }

                if (level >= 15)
                {
                    level += readExpGolombBypass(decoder, 0);
                }
            }

            if (level == 1)
            {
                numDecodAbsLevelEq1++;
            }
            else
            {
                numDecodAbsLevelGt1++;
            }

            // The sign is one bypass bin. start shifts AC blocks so their first scan position
            // lands at index 1.
            coeff[start + significant[numSignificant]] = decoder.readBitBypass() != 0 ? -level : level;
        }
    }

    private static void fill(final int[] values, final int mask, final int value)
    {
        for (int i = 0; i < 16; i++)
        {
            if ((mask >> i & 1) != 0)
            {
                values[i] = value;
            }
        }
    }

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private H264ReaderECM()
    {
    }
}
