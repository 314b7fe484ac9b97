/*
 * Parses the macroblock layer of a P slice in CAVLC mode. readMacroblockP picks a reader from the
 * macroblock type. The motion-vector readers pull reference indices and motion vector differences.
 * readPL0 or readP8x8 then read the coded block pattern, an optional transform size flag and the
 * QP delta, and hand the residual to H264Reader.readLumaChroma. Every read takes bits from the
 * shared IBitReader in bitstream order, so the order of calls inside each method cannot change.
 * Types from 5 upward are intra macroblocks and go to the intra readers of H264Reader.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cavlc.mb.CavlcMacroblock;
import com.quanoria.codec.h264.core.cavlc.mb.P_;

/**
 * Specific macroblock related implementation.
 * 
 */
public final class H264ReaderL {

    /**
     * Types 0 to 4 are inter partitionings handled here. mba and mbb are passed through to the
     * residual reader.
     */
    public static CavlcMacroblock readMacroblockP(final IBitReader reader, final SliceData sd, final H264ReaderContext ctx, final int address, final int type, final boolean mb_field_decoding_flag, final CavlcMacroblock mba, final CavlcMacroblock mbb) {
        switch (type) {
        case 0: // P_L0_16x16
            // The motion vectors are evaluated as an argument before readPL0 runs, because they
            // come before the coded block pattern in the bitstream.
            return readPL0(reader, sd, ctx, address, type, readMotionVectorsP_L0_1(reader, sd, ctx, mb_field_decoding_flag), mba, mbb);
        case 1: // P_L0_L0_16x8
        case 2: // P_L0_L0_8x16
            // 16x8 and 8x16 share one reader because both carry exactly two partitions with one
            // vector each.
            return readPL0(reader, sd, ctx, address, type, readMotionVectorsP_L0_2(reader, sd, ctx, mb_field_decoding_flag), mba, mbb);
        case 3: // P_8x8
            // The ref0 flag tells readP8x8 not to read any reference indices.
            return readP8x8(reader, sd, ctx, address, type, mb_field_decoding_flag, false, mba, mbb);
        case 4: // P_8x8ref0
            return readP8x8(reader, sd, ctx, address, type, mb_field_decoding_flag, true, mba, mbb);
        default:
            // Intra types are renumbered by subtracting 5, so type 5 is read as intra type 0. The
            // reader is chosen by whether the picture parameter set enables 8x8 transforms.
            final CavlcMacroblock mb = sd.header.pps.transform_8x8_mode_flag == 0 ? H264Reader.readMacroblockI(reader, sd, ctx, address, type - 5, mba, mbb) : H264Reader.readMacroblockI_Transform8x8Mode(reader, sd, ctx, address, type - 5, mba, mbb);
            // Adding 5 back keeps the stored type in P-slice numbering, so type 5 is stored as 5
            // again.
            mb.type += 5;
            return mb;
        }
    }

    public static P_ readPL0(final IBitReader reader, final SliceData sd, final H264ReaderContext ctx, final int address, final int type, final int[] mvd_l0, final CavlcMacroblock mba, final CavlcMacroblock mbb) {
        final int coded_block_pattern = H264Reader.readInterME(reader, sd);
        // A pattern of 0 means no residual follows. Neither the transform flag nor the QP delta is
        // present, and the macroblock is built from its type and vectors alone.
        if (coded_block_pattern == 0) {
            return new P_(type, mvd_l0);
        }
        int transform_size_8x8_flag = 0;
        // The low four bits of the pattern cover luma. The flag is only in the stream when 8x8
        // transforms are enabled and some luma block is coded, so pattern 0x20 skips it and 0x21
        // reads it.
        if (sd.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 0x0f) > 0) {
            transform_size_8x8_flag = reader.readBit();
        }
        final int mb_qp_delta = H264Reader.readSE(reader);
        final P_ mb = new P_(type, transform_size_8x8_flag, mb_qp_delta, mvd_l0);
        return H264Reader.readLumaChroma(reader, sd, ctx, mb, address, coded_block_pattern, mba, mbb);
    }

    public static P_ readP8x8(final IBitReader reader, final SliceData sd, final H264ReaderContext ctx, final int address, final int type, final boolean mb_field_decoding_flag, final boolean ref0, final CavlcMacroblock mba, final CavlcMacroblock mbb) {
        // The four sub-macroblock types are packed two bits each, with partition i at bits 2i.
        // Sub-types 0, 1, 2 and 3 give 0 + 4 + 32 + 192 = 228.
        int sub_mb_type = H264Reader.readUE(reader);
        sub_mb_type += (H264Reader.readUE(reader) << 2);
        sub_mb_type += (H264Reader.readUE(reader) << 4);
        sub_mb_type += (H264Reader.readUE(reader) << 6);

        // There are sixteen slots, four per 8x8 partition. Every slot is preset to the same
        // constant, so slots that no sub-partition writes keep it.
        final int[] mvd_l0 = new int[16];
        for (int i = 0; i < mvd_l0.length; i++) {
            mvd_l0[i] = -134217728;
        }

        // Indices are coded only for non-ref0 macroblocks when more than one reference is active
        // or the macroblock is field decoded. All four are read before any vector, in bitstream
        // order, and are kept in ctx.ref_idx_l0.
        if (!ref0 && (sd.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag)) {
            final int[] ref_idx_l0 = ctx.ref_idx_l0;
            ref_idx_l0[0] = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
            ref_idx_l0[1] = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
            ref_idx_l0[2] = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
            ref_idx_l0[3] = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);

            for (int mbPartIdx = 0; mbPartIdx < ref_idx_l0.length; mbPartIdx++) {
                // Extracts this partition's sub-type: for 228 and partition 2, (228 >> 4) & 3 = 2.
                // It selects both the slot offsets and, from column 1 of the properties table, the
                // count n of vectors to read.
                final byte[] mvd_l0_offsets = Configuration.P_SMB_MV_OFFSETS[(sub_mb_type >> (mbPartIdx << 1)) & 0x03];
                // Partition i owns slots 4i to 4i + 3, so partition 1 writes only within slots 4
                // to 7.
                final int mvd_l0_off = mbPartIdx << 2;
                final int ref = ref_idx_l0[mbPartIdx];
                final int n = Configuration.P_SMB_PROPERTIES[(sub_mb_type >> (mbPartIdx << 1)) & 0x03][1];
                for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
                    final int x = H264Reader.readSE(reader);
                    final int y = H264Reader.readSE(reader);
                    mvd_l0[mvd_l0_off + mvd_l0_offsets[subMbPartIdx]] = MotionVector.mv(ref, x, y);
                }
            }
        } else { // ref0
            // With no coded indices, either because of P_8x8ref0 or a single active frame
            // reference, each vector is stored through the two-argument mv without a reference
            // index.
            for (int mbPartIdx = 0; mbPartIdx < 4; mbPartIdx++) {
                final byte[] mvd_l0_offsets = Configuration.P_SMB_MV_OFFSETS[(sub_mb_type >> (mbPartIdx << 1)) & 0x03];
                final int mvd_l0_off = mbPartIdx << 2;
                final int n = Configuration.P_SMB_PROPERTIES[(sub_mb_type >> (mbPartIdx << 1)) & 0x03][1];
                for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
                    final int x = H264Reader.readSE(reader);
                    final int y = H264Reader.readSE(reader);
                    mvd_l0[mvd_l0_off + mvd_l0_offsets[subMbPartIdx]] = MotionVector.mv(x, y);
                }
            }
        }
        final int coded_block_pattern = H264Reader.readInterME(reader, sd);
        if (coded_block_pattern == 0) {
            // With no residual, the transform flag and QP delta are stored as 0.
            return new P_(type, 0, 0, sub_mb_type, mvd_l0);
        }
        int transform_size_8x8_flag = 0;
        // Here the flag also needs sub_mb_type == 0, which holds only when all four packed
        // sub-types are 0.
        if (sd.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 0x0f) > 0 && sub_mb_type == 0) {
            transform_size_8x8_flag = reader.readBit();
        }
        final int mb_qp_delta = H264Reader.readSE(reader);
        final P_ mb = new P_(type, transform_size_8x8_flag, mb_qp_delta, sub_mb_type, mvd_l0);
        return H264Reader.readLumaChroma(reader, sd, ctx, mb, address, coded_block_pattern, mba, mbb);
    }

    public static int[] readMotionVectorsP_L0_1(final IBitReader reader, final SliceData sd, final H264ReaderContext ctx, final boolean mb_field_decoding_flag) {
        // A frame macroblock with at most one active reference has no coded index and uses 0.
        // Otherwise readTE reads the index, with the active count minus one as its range.
        final int ref_idx = sd.header.num_ref_idx_l0_active_minus1 <= 0 && !mb_field_decoding_flag ? 0 : H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
        final int x = H264Reader.readSE(reader);
        final int y = H264Reader.readSE(reader);
        final int[] mvd_l0 = new int[1];
        mvd_l0[0] = MotionVector.mv(ref_idx, x, y);
        return mvd_l0;
    }

    public static int[] readMotionVectorsP_L0_2(final IBitReader reader, final SliceData sd, final H264ReaderContext ctx, final boolean mb_field_decoding_flag) {
        int ref_idx0 = 0;
        int ref_idx1 = 0;
        // The same rule as the single-vector reader applies. Both indices are read before either
        // vector pair.
        if (sd.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
            ref_idx0 = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
            ref_idx1 = H264Reader.readTE(reader, sd.header.num_ref_idx_l0_active_minus1);
        }
        final int x0 = H264Reader.readSE(reader);
        final int y0 = H264Reader.readSE(reader);
        final int x1 = H264Reader.readSE(reader);
        final int y1 = H264Reader.readSE(reader);
        // The bitstream order is index 0, index 1, then x0, y0, x1, y1. Each stored int combines
        // one index with its pair.
        final int[] mvd_l0 = new int[2];
        mvd_l0[0] = MotionVector.mv(ref_idx0, x0, y0);
        mvd_l0[1] = MotionVector.mv(ref_idx1, x1, y1);
        return mvd_l0;
    }

    private H264ReaderL() {
    }
}
