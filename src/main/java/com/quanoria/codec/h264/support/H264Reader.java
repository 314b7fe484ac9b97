/*
 * Parses H.264 bitstream syntax into the core model objects through static methods that read from
 * an IBitReader. readNalUnit reads the one-byte NAL header, dispatches on nal_unit_type to the
 * parameter set, SEI, delimiter or slice header readers, and hands each result to an
 * INalUnitReaderCallback. Parameter sets are not stored here, so the container passed in must
 * already hold the SPS and PPS that slice headers and PPS extensions look up by id. Macroblocks
 * are read afterwards through readSliceData, which walks the SliceData's addresses and fills
 * slice.macroblocks with the CAVLC macroblock readers, drawing reusable buffers from
 * H264ReaderContext and coefficient-token context from the left and top neighbours. Every syntax
 * element comes down to readUE, readSE, readTE or readCE, and byte-level helpers strip emulation
 * prevention bytes or turn start codes into length prefixes.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.BinaryTree;
import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.DecoderConfiguration;
import com.quanoria.codec.h264.core.INalUnitContainer;
import com.quanoria.codec.h264.core.MathX;
import com.quanoria.codec.h264.core.PictureParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSetX;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.SliceHeader;
import com.quanoria.codec.h264.core.SupplementalEnhancementInformation;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;
import com.quanoria.codec.h264.core.cavlc.mb.B;
import com.quanoria.codec.h264.core.cavlc.mb.B16x16;
import com.quanoria.codec.h264.core.cavlc.mb.B8x8;
import com.quanoria.codec.h264.core.cavlc.mb.BNxM;
import com.quanoria.codec.h264.core.cavlc.mb.CavlcMacroblock;
import com.quanoria.codec.h264.core.cavlc.mb.Intra16x16;
import com.quanoria.codec.h264.core.cavlc.mb.Intra8x8;
import com.quanoria.codec.h264.core.cavlc.mb.IntraNxN;
import com.quanoria.codec.h264.core.cavlc.mb.IntraPCM;
import com.quanoria.codec.h264.core.cavlc.mb.P;
import com.quanoria.codec.h264.core.cavlc.mb.PB;
import com.quanoria.codec.h264.support.H264ReaderContext.MacroblockCoeffs;
import com.quanoria.codec.util.CodecEntityReader;
import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 reader.
 */
public final class H264Reader {

	/**
	 * Receives each NAL unit parsed by readNalUnit, which calls exactly one method per unit;
	 * nal_ref_idc is the two-bit priority taken from the NAL header byte.
	 */
	public static interface INalUnitReaderCallback {

		/**
		 * Called when only the slice header has been read, so reader sits at the first bit of
		 * slice_data and an implementation can continue with readSliceData on it; self is the same
		 * callback that readNalUnit was given.
		 */
		public void onSliceHeader(int nal_ref_idc, int nal_unit_type, SliceData slice, IBitReader reader,
				INalUnitReaderCallback self);

		/**
		 * Receives the object built by readSupplementalEnhancementInformation for nal_unit_type 6.
		 */
		public void onSupplementalEnhancementInformation(int nal_ref_idc, SupplementalEnhancementInformation sei);

		/**
		 * Receives a freshly parsed SPS; putting it into the container is up to the
		 * implementation, and later slice headers and PPS parsing look it up there.
		 */
		public void onSequenceParameterSet(int nal_ref_idc, SequenceParameterSet sps);

		/**
		 * Receives a freshly parsed PPS, which slice headers later fetch from the container by
		 * pic_parameter_set_id.
		 */
		public void onPictureParameterSet(int nal_ref_idc, PictureParameterSet pps);

		/**
		 * primary_pic_type is the 3-bit field of an access unit delimiter, nal_unit_type 9.
		 */
		public void onAccessUnitDelimiter(int nal_ref_idc, int primary_pic_type);

		/**
		 * Receives the SPS extension parsed from nal_unit_type 13.
		 */
		public void onSequenceParameterSetX(int nal_ref_idc, SequenceParameterSetX spsx);

		/**
		 * Called for each nal_unit_type that readNalUnit has no branch for; the payload of such a
		 * unit is left unread.
		 */
		public void onUnknown(int nal_ref_idc, int nal_unit_type);

	}

	// --------------------------------------------------
	public static class NalUnitReaderCallbackAdapter implements INalUnitReaderCallback {

		/**
		 * Every method of this adapter does nothing, so a subclass overrides only the
		 * notifications it needs while readNalUnit still parses the units it ignores.
		 */
		@Override
		public void onSliceHeader(int nal_ref_idc, int nal_unit_type, SliceData slice, IBitReader reader,
				INalUnitReaderCallback self) {
		}

		@Override
		public void onSupplementalEnhancementInformation(int nal_ref_idc, SupplementalEnhancementInformation sei) {
		}

		@Override
		public void onSequenceParameterSet(int nal_ref_idc, SequenceParameterSet sps) {
		}

		@Override
		public void onPictureParameterSet(int nal_ref_idc, PictureParameterSet pps) {
		}

		@Override
		public void onAccessUnitDelimiter(int nal_ref_idc, int primary_pic_type) {
		}

		@Override
		public void onSequenceParameterSetX(int nal_ref_idc, SequenceParameterSetX spsx) {
		}

		@Override
		public void onUnknown(int nal_ref_idc, int nal_unit_type) {
		}

	}

	// --------------------------------------------------
	/**
	 * rbsp_trailing_bits
	 */
	public static final byte[] RBSP_TRAILING_BITS = { (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
		(byte) 0x04, (byte) 0x02, (byte) 0x01 };

	/**
	 * Counts 0 bits up to the first 1 bit, which is consumed but not counted; e.g. the bits 0001
	 * return 3 and leave the reader after the 1. This is the leading-zero count used by readUE and
	 * by the CAVLC level_prefix.
	 */
	public static final int readZeroBitCount(IBitReader reader) {
		int cnt = 0;

		while (reader.readBit() == 0) {
			cnt++;
		}

		return cnt;
	}

	/**
	 * Removes all "emulation_prevention_three_byte"s from the {@code input} stream. Caller must close the underlying
	 * stream.
	 * 
	 * @see H.264 7.3.1 Syntax in tabular form
	 * @see H.264 7.4.1 Semantics
	 * @param is
	 *            input stream
	 * @return {@code ByteArray}
	 * @throws IOException
	 */
	public static ByteArray removeEmulationPreventionBytes(InputStream is) throws IOException {
		// The output buffer is sized from is.available(), since dropping bytes can only make the
		// result shorter than the input.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(new byte[is.available()]);

		int c = -1;
		// state counts the consecutive zero bytes just written; a 3 after two or more zeros is
		// dropped, and the count restarts so that 00 00 03 00 00 03 becomes 00 00 00 00.
		int state = 0;

		while ((c = is.read()) != -1) {
			if (c == 3 && state > 1) {
				state = 0;
				continue;
			} else if (c == 0) {
				state++;
			} else {
				state = 0;
			}

			baos.write(c);
			// Reading ends as soon as available() reports no more buffered bytes, not only at end
			// of stream.
			if (is.available() == 0) {
				break;
			}
		}

		// Wraps only the bytes actually written, not the whole backing array.
		return new ByteArray(baos.getArray().array, baos.getArray().offset, baos.getWritten());
	}

	/**
	 * Removes all "emulation_prevention_three_byte"s and returns the resulting frame.
	 * 
	 * @see H.264 7.3.1 Syntax in tabular form
	 * @see H.264 7.4.1 Semantics
	 * @param frame
	 *            input frame
	 * @return resulting frame
	 */
	public static ByteArray removeEmulationPreventionBytes(ByteArray frame) {

		// With no buffer given, a new one is allocated only when an emulation prevention byte is
		// present.
		return removeEmulationPreventionBytes(frame, null);
	}

	/**
	 * Removes all "emulation_prevention_three_byte"s and returns the resulting frame.
	 * 
	 * @see H.264 7.3.1 Syntax in tabular form
	 * @see H.264 7.4.1 Semantics
	 * @param frame
	 *            input frame
	 * @param buf
	 *            buffer for instance reuse
	 * @return resulting frame
	 */
	public static ByteArray removeEmulationPreventionBytes(ByteArray frame, byte[] buf) {
		// positions stays null until the first emulation prevention byte, so frames without one
		// need no list and no copy.
		ArrayList<Integer> positions = null;

		int state = 0; // number of consecutive zero bytes
		for (int i = frame.offset, n = frame.offset + frame.length; i < n; i++) {
			switch (frame.array[i]) {
				case 0:
					state++;
					break;
				// A 3 after at least two zeros is recorded by its absolute index; in either case
				// control falls through to default, so the zero count restarts.
				case 3:
					if (state > 1) {
						if (positions == null) {
							positions = new ArrayList<Integer>();
						}
						positions.add(i);
					}
				default:
					state = 0;
			}
		}

		// Without emulation prevention bytes the input array is shared; only trailing zero bytes
		// counted in state are cut off, e.g. a frame ending AB 00 00 loses 2 bytes.
		if (positions == null) {

			return state == 0 ? frame : new ByteArray(frame.array, frame.offset, frame.length - state);
		}

		// One byte per recorded position and the trailing zeros are removed; e.g. 00 00 03 01
		// gives 4 - 1 - 0 = 3 bytes, 00 00 01. A caller-supplied buf must hold at least len bytes
		// and is written from index 0.
		int len = frame.length - positions.size() - state;
		if (buf == null) {
			buf = new byte[len];
		}

		// This extra end position is a sentinel so the copy loop also copies the tail after the
		// last dropped byte, stopping before any trailing zeros.
		positions.add(frame.offset + frame.length - state);

		int foff = frame.offset;
		int boff = 0;
		// Each pass copies the bytes between the previous cut and the next position, then steps
		// over the byte at position; for positions 2 and 4 with offset 0 it copies bytes 0 and 1,
		// then byte 3.
		for (int position : positions) {
			System.arraycopy(frame.array, foff, buf, boff, position - foff);
			boff += position - foff;
			foff = position + 1;
		}

		return new ByteArray(buf, 0, len);
	}

	/**
	 * Rewrites each four-byte start code 00 00 00 01 in place into a big-endian length of the NAL
	 * unit that follows it, up to the next start code or the frame end; e.g. 00 00 00 01 AA BB 00
	 * 00 00 01 CC DD becomes 00 00 00 02 AA BB 00 00 00 02 CC DD. The scan stops four bytes before
	 * the frame end.
	 */
	public static ByteArray replace00000001WithSizeBytes(ByteArray frame) {
		int position = -1;

		for (int i = frame.offset, n = frame.offset + frame.length - 4; i < n; i++) {
			final int tag = IOUtils.readIntBE(frame.array, i);

			if (tag == 1) {
				if (position >= 0) {
					// A start code's length is only known once the next start code is found, so it
					// is written one step late, counting the bytes between the two codes.
					IOUtils.writeIntBE(frame.array, position, i - position - 4);
				}

				position = i;
			}
		}

		if (position >= 0) {
			// The last NAL unit runs to the end of the frame.
			IOUtils.writeIntBE(frame.array, position, frame.offset + frame.length - position - 4);
		}

		// Returns the same instance, whose bytes have now been changed.
		return frame;
	}

	/**
	 * Same as the two-argument overload with a start code size of 32.
	 */
	public static boolean findNextStartCode(final IBitReader reader) {
		return CodecEntityReader.findNextStartCode(reader, 1, 32);
	}

	public static boolean findNextStartCode(final IBitReader reader, final int startCodeSize) {
		return CodecEntityReader.findNextStartCode(reader, 1, startCodeSize);
	}

	/**
	 * Delegates to CodecEntityReader with the same 1 and 32 arguments that findNextStartCode uses.
	 */
	public static int getNextNalUnit(final IBitReader reader, final byte[] buf, final int offset) {
		return CodecEntityReader.getNextNalUnit(reader, 1, 32, buf, offset);
	}

	public static int readNalUnit(IBitReader reader, INalUnitContainer container, INalUnitReaderCallback callback) {
		final int tag = reader.readByte();
		// The mask drops bit 7, forbidden_zero_bit; e.g. header 0x65 gives nal_ref_idc (0x65 >> 5)
		// & 3 = 3 and nal_unit_type 0x65 & 31 = 5, an IDR slice.
		final int priority = (tag >> 5) & 3;
		final int type = tag & 31;

		// Types without a branch, such as the data partition types 2 to 4, go to onUnknown with
		// their payload unread.
		switch (type) {
			default:
				callback.onUnknown(priority, type);
				break;
			case 6:
				SupplementalEnhancementInformation sei = readSupplementalEnhancementInformation(reader, container);
				callback.onSupplementalEnhancementInformation(priority, sei);
				break;
			case 7:
				SequenceParameterSet sps = readSequenceParameterSet(reader);
				callback.onSequenceParameterSet(priority, sps);
				break;
			case 9:
				int primary_pic_type = readAccessUnitDelimiter(reader);
				callback.onAccessUnitDelimiter(priority, primary_pic_type);
				break;
			case 8:
				PictureParameterSet pps = readPictureParameterSet(reader, container);
				callback.onPictureParameterSet(priority, pps);
				break;
			case 13:
				SequenceParameterSetX spsx = readSequenceParameterSetX(reader);
				callback.onSequenceParameterSetX(priority, spsx);
				break;
			case 1:
			case 5:
				// Types 1 and 5 are both slices; only the header is parsed here, and the callback
				// decides whether the macroblocks are read.
				SliceData slice = readSliceDataHeader(reader, container, type, priority);
				callback.onSliceHeader(priority, type, slice, reader, callback);
				break;
		}

		// Returning nal_unit_type lets the caller react to the unit kind without a callback.
		return type;
	}

	// ==================================================
	public static SliceHeader readSliceHeader(IBitReader reader, INalUnitContainer container, int nal_unit_type,
			int nal_ref_idc) {
		// Allocates a new header, whereas readSliceDataHeader reuses the header held by the
		// container's SliceData.
		return readSliceHeader(new SliceHeader(), reader, container, nal_unit_type, nal_ref_idc);
	}

	/**
	 * Shared value for delta_pic_order_cnt when it is not coded; every header that skips it points
	 * at this one array, so it must not be written.
	 */
	private static final int[] DEFAULT_DELTA_PIC_ORDER_CNT = { 0, 0 };

	/**
	 * Fills hdr strictly in bitstream order, so the statements cannot be reordered. Conditionally
	 * coded fields are reset first because hdr may be reused from an earlier slice and would
	 * otherwise keep its values.
	 */
	public static SliceHeader readSliceHeader(SliceHeader hdr, IBitReader reader, INalUnitContainer container,
			int nal_unit_type, int nal_ref_idc) {
		hdr.nal_ref_idc = nal_ref_idc;

		hdr.first_mb_in_slice = readUE(reader);
		// checkRange throws IllegalArgumentException for a slice_type beyond the SLICE_TYPE table
		// before it is used as an index.
		hdr.slice_type = checkRange(readUE(reader), 0, Configuration.SLICE_TYPE.length - 1);
		hdr.pic_parameter_set_id = readUE(reader);

		// SLICE_TYPE maps the coded slice_type to the kind tested below: 0 P, 1 B, 2 I, 3 SP, 4
		// SI.
		final int slice_type = Configuration.SLICE_TYPE[hdr.slice_type];

		// The container must already hold the PPS with this id and the SPS it names; every later
		// step reads fields of both.
		hdr.pps = container.getPictureParameterSet(hdr.pic_parameter_set_id);
		hdr.sps = container.getSequenceParameterSet(hdr.pps.seq_parameter_set_id);

		if (hdr.sps.separate_colour_plane_flag == 1) {
			hdr.colour_plane_id = reader.readBits(2);
		}

		// The width of frame_num comes from the SPS: log2_max_frame_num_minus4 of 0 gives 4 bits,
		// of 12 gives 16 bits.
		hdr.frame_num = reader.readBits(hdr.sps.log2_max_frame_num_minus4 + 4);

		hdr.field_pic_flag = 0;
		hdr.bottom_field_flag = 0;
		// Field flags exist only when the SPS allows field coding, and bottom_field_flag only for
		// field pictures.
		if (hdr.sps.frame_mbs_only_flag == 0) {
			hdr.field_pic_flag = reader.readBit();
			if (hdr.field_pic_flag != 0) {
				hdr.bottom_field_flag = reader.readBit();
			}
		}

		// idr_pic_id is present only in IDR slices, nal_unit_type 5; -1 marks its absence.
		if (nal_unit_type == 5) {
			hdr.idr_pic_id = readUE(reader);
		} else {
			hdr.idr_pic_id = -1;
		}

		hdr.pic_order_cnt_lsb = 0;
		hdr.delta_pic_order_cnt_bottom = 0;
		hdr.delta_pic_order_cnt = DEFAULT_DELTA_PIC_ORDER_CNT;
		// With pic_order_cnt_type 0 the lsb takes log2_max_pic_order_cnt_lsb_minus4 + 4 bits; the
		// bottom delta follows only for frame pictures when the PPS sets pic_order_present_flag.
		if (hdr.sps.pic_order_cnt_type == 0) {
			hdr.pic_order_cnt_lsb = reader.readBits(hdr.sps.log2_max_pic_order_cnt_lsb_minus4 + 4);

			if (hdr.pps.pic_order_present_flag != 0 && hdr.field_pic_flag == 0) {
				hdr.delta_pic_order_cnt_bottom = readSE(reader);
			}
		}

		// Type 1 carries one or two deltas; a new array is created here so the shared default is
		// never changed, with the second entry 0 when it is not coded.
		if (hdr.sps.pic_order_cnt_type == 1 && hdr.sps.delta_pic_order_always_zero_flag == 0) {
			final int delta_pic_order_cnt0 = readSE(reader);

			if (hdr.pps.pic_order_present_flag != 0 && hdr.field_pic_flag == 0) {
				final int delta_pic_order_cnt1 = readSE(reader);

				hdr.delta_pic_order_cnt = new int[] { delta_pic_order_cnt0, delta_pic_order_cnt1 };
			} else {
				hdr.delta_pic_order_cnt = new int[] { delta_pic_order_cnt0, 0 };
			}
		}

		hdr.redundant_pic_cnt = 0;
		if (hdr.pps.redundant_pic_cnt_present_flag != 0) {
			hdr.redundant_pic_cnt = readUE(reader);
		}

		// Active reference counts start from the PPS values and are replaced only when
		// num_ref_idx_active_override_flag is set; list 1 is overridden only in B slices.
		hdr.num_ref_idx_l0_active_minus1 = hdr.pps.num_ref_idx_l0_active_minus1;
		hdr.num_ref_idx_l1_active_minus1 = hdr.pps.num_ref_idx_l1_active_minus1;
		switch (slice_type) {
			case 0/* P */:
			case 3/* SP */:
				hdr.num_ref_idx_active_override_flag = reader.readBit();
				if (hdr.num_ref_idx_active_override_flag != 0) {
					hdr.num_ref_idx_l0_active_minus1 = readUE(reader);
				}
				break;
			case 1/* B */:
				hdr.direct_spatial_mv_pred_flag = reader.readBit();
				hdr.num_ref_idx_active_override_flag = reader.readBit();
				if (hdr.num_ref_idx_active_override_flag != 0) {
					hdr.num_ref_idx_l0_active_minus1 = readUE(reader);
					hdr.num_ref_idx_l1_active_minus1 = readUE(reader);
				}
				break;
		}

		hdr.ref_pic_list_reordering = readReferencePictureListReordering(reader, slice_type);

		// A weight table is coded for P and SP slices when weighted_pred_flag is set, and for B
		// slices only when weighted_bipred_idc is 1.
		if ((hdr.pps.weighted_pred_flag != 0 && (slice_type == 0/* P */ || slice_type == 3/* SP */))
				|| (hdr.pps.weighted_bipred_idc == 1 && slice_type == 1/* B */)) {
			hdr.pred_weight_table = readPredictionWeightTable(reader, hdr);
		} else {
			hdr.pred_weight_table = null;
		}

		// Marking syntax follows only for reference pictures, those with a non-zero nal_ref_idc;
		// null otherwise.
		if (hdr.nal_ref_idc != 0) {
			hdr.dec_ref_pic_marking = readDecodedReferencePictureMarking(reader, nal_unit_type);
		} else {
			hdr.dec_ref_pic_marking = null;
		}

		if (hdr.pps.entropy_coding_mode_flag != 0 && slice_type != 2/* I */ && slice_type != 4/* SI */) {
			hdr.cabac_init_idc = readUE(reader);
		} else {
			hdr.cabac_init_idc = -1;
		}

		hdr.slice_qp_delta = readSE(reader);

		// SP slices add sp_for_switch_flag and slice_qs_delta, SI slices only slice_qs_delta.
		if (slice_type == 3/* SP */) {
			hdr.sp_for_switch_flag = reader.readBit();
			hdr.slice_qs_delta = readSE(reader);
		} else if (slice_type == 4/* SI */) {
			hdr.slice_qs_delta = readSE(reader);
		}

		hdr.disable_deblocking_filter_idc = 0;
		hdr.slice_alpha_c0_offset_div2 = 0;
		hdr.slice_beta_offset_div2 = 0;
		// The two offsets are read unless disable_deblocking_filter_idc is 1, and otherwise stay
		// 0.
		if (hdr.pps.deblocking_filter_control_present_flag != 0) {
			hdr.disable_deblocking_filter_idc = readUE(reader);
			if (hdr.disable_deblocking_filter_idc != 1) {
				hdr.slice_alpha_c0_offset_div2 = readSE(reader);
				hdr.slice_beta_offset_div2 = readSE(reader);
			}
		}

		// For slice group map types 3 to 5 the width of slice_group_change_cycle derives from the
		// map unit count m divided by the change rate d, rounded up, plus one; e.g. m = 99 and d =
		// 2 pass 49 + 1 + 1 = 51 to MathX.ceilLog2. Otherwise -1 marks its absence.
		if (hdr.pps.num_slice_groups_minus1 > 0 && hdr.pps.slice_group_map_type >= 3
				&& hdr.pps.slice_group_map_type <= 5) {
			final int m = (hdr.sps.pic_height_in_map_units_minus1 + 1) * (hdr.sps.pic_width_in_mbs_minus1 + 1);
			final int d = hdr.pps.slice_group_change_rate_minus1 + 1;

			hdr.slice_group_change_cycle = reader.readBits(MathX.ceilLog2(m / d + ((m % d) > 0 ? 1 : 0) + 1));
		} else {
			hdr.slice_group_change_cycle = -1;
		}

		return hdr;
	}

	public static SliceHeader.ReferencePictureListReordering readReferencePictureListReordering(IBitReader reader,
			int slice_type) {
		final int type = Configuration.SLICE_TYPE[slice_type];
		if (type == 2/* I */|| type == 4/* SI */) {
			return null;
		}

		if (type == 1/* B */) {
			SliceHeader.ReferencePictureListReordering.ReorderOperation[] l0 = null;
			SliceHeader.ReferencePictureListReordering.ReorderOperation[] l1 = null;
			// The list 0 flag and its operations come before the list 1 flag, as in the bitstream.
			if (reader.readBit() != 0) {
				l0 = readReferencePictureListReorderingReorderOperations(reader);
			}
			if (reader.readBit() != 0) {
				l1 = readReferencePictureListReorderingReorderOperations(reader);
			}

			return new SliceHeader.ReferencePictureListReordering(l0, l1);
		} else {
			if (reader.readBit() != 0) {
				return new SliceHeader.ReferencePictureListReordering(readReferencePictureListReorderingReorderOperations(reader));
			} else {
				return null;
			}
		}
	}

	/**
	 * Reads reordering_of_pic_nums_idc and its operand repeatedly until idc 3 ends the list; an
	 * immediate 3 yields an empty array.
	 */
	public static SliceHeader.ReferencePictureListReordering.ReorderOperation[] readReferencePictureListReorderingReorderOperations(
			IBitReader reader) {
		int reordering_of_pic_nums_idc = 0;
		final List<SliceHeader.ReferencePictureListReordering.ReorderOperation> operations = new ArrayList<SliceHeader.ReferencePictureListReordering.ReorderOperation>();
		loop: while (true) {
			reordering_of_pic_nums_idc = readUE(reader);
			switch (reordering_of_pic_nums_idc) {
				default:
					// For idc 2 the operand is long_term_pic_num, stored as read; for other values
					// it is abs_diff_pic_num_minus1 and is stored plus one, e.g. idc 0 with
					// operand 4 stores 5.
					operations.add(new SliceHeader.ReferencePictureListReordering.ReorderOperation(
							reordering_of_pic_nums_idc, (reordering_of_pic_nums_idc == 2 ? 0 : 1) + readUE(reader)));
					break;
				case 3:
					break loop;
			}
		}
		return operations.toArray(new SliceHeader.ReferencePictureListReordering.ReorderOperation[operations.size()]);
	}

	/**
	 * Each Weight row has three slots, index 0 for luma and 1 and 2 for the two chroma components;
	 * a slot stays null when its flag is 0, so users must supply default weights themselves.
	 */
	public static SliceHeader.PredictionWeightTable readPredictionWeightTable(IBitReader reader, SliceHeader sliceHeader) {
		final int chromaArrayType = Configuration.getChromaArrayType(sliceHeader.sps);
		final SliceHeader.PredictionWeightTable pwt = new SliceHeader.PredictionWeightTable();

		pwt.luma_log2_weight_denom = readUE(reader);

		// The chroma denominator is gated on chroma_format_idc, while the chroma weight flags
		// below are gated on the ChromaArrayType from Configuration.
		if (sliceHeader.sps.chroma_format_idc != 0) {
			pwt.chroma_log2_weight_denom = readUE(reader);
		}

		// The row count uses the header's active count, which may already hold the slice header's
		// override, so this must be called after those counts are read.
		pwt.l0 = new SliceHeader.PredictionWeightTable.Weight[sliceHeader.num_ref_idx_l0_active_minus1 + 1][3];

		for (int i = 0, n = sliceHeader.num_ref_idx_l0_active_minus1 + 1; i < n; i++) {
			final int luma_weight_l0_flag = reader.readBit();

			if (luma_weight_l0_flag != 0) {
				pwt.l0[i][0] = readWeight(reader);
			}

			if (chromaArrayType != 0) {
				final int chroma_weight_l0_flag = reader.readBit();

				if (chroma_weight_l0_flag != 0) {
					pwt.l0[i][1] = readWeight(reader);
					pwt.l0[i][2] = readWeight(reader);
				}
			}
		}

		// List 1 weights exist only for B slices; pwt.l1 is left unset otherwise.
		if (Configuration.SLICE_TYPE[sliceHeader.slice_type] == 1/* B */) {
			pwt.l1 = new SliceHeader.PredictionWeightTable.Weight[sliceHeader.num_ref_idx_l1_active_minus1 + 1][3];

			for (int i = 0, n = sliceHeader.num_ref_idx_l1_active_minus1 + 1; i < n; i++) {
				final int luma_weight_l1_flag = reader.readBit();

				if (luma_weight_l1_flag != 0) {
					pwt.l1[i][0] = readWeight(reader);
				}

				if (chromaArrayType != 0) {
					final int chroma_weight_l1_flag = reader.readBit();

					if (chroma_weight_l1_flag != 0) {
						pwt.l1[i][1] = readWeight(reader);
						pwt.l1[i][2] = readWeight(reader);
					}
				}
			}
		}

		return pwt;
	}

	/**
	 * Weight and offset are read in this order as two se(v) values.
	 */
	public static SliceHeader.PredictionWeightTable.Weight readWeight(IBitReader reader) {
		final int weight = readSE(reader);
		final int offset = readSE(reader);

		return new SliceHeader.PredictionWeightTable.Weight(weight, offset);
	}

	/**
	 * IDR pictures carry only two flags; non-IDR pictures carry adaptive_ref_pic_marking_mode_flag
	 * and, when it is 1, a list of memory management operations ended by operation 0.
	 */
	public static SliceHeader.DecodedReferencePictureMarking readDecodedReferencePictureMarking(IBitReader reader,
			int nal_unit_type) {
		final boolean idrPicFlag = Configuration.getIdrPicFlag(nal_unit_type);
		if (idrPicFlag) {
			final SliceHeader.DecodedReferencePictureMarking drpm = new SliceHeader.DecodedReferencePictureMarking();
			drpm.no_output_of_prior_pics_flag = reader.readBit();
			drpm.long_term_reference_flag = reader.readBit();

			return drpm;
		}

		final SliceHeader.DecodedReferencePictureMarking drpm = new SliceHeader.DecodedReferencePictureMarking();
		drpm.adaptive_ref_pic_marking_mode_flag = reader.readBit();
		if (drpm.adaptive_ref_pic_marking_mode_flag == 0) {
			return drpm;
		}

		int memory_management_control_operation = 0;
		List<SliceHeader.DecodedReferencePictureMarking.MMCO> mmco = null;

		// Operation 0 ends the list without being stored; mmco stays null, and drpm.mmco unset,
		// when no operation precedes it.
		do {
			memory_management_control_operation = readUE(reader);
			if (memory_management_control_operation == 0) {
				break;
			}

			if (mmco == null) {
				mmco = new ArrayList<SliceHeader.DecodedReferencePictureMarking.MMCO>();
			}

			int operation = memory_management_control_operation;
			// -1 marks an operand the operation does not carry: operation 3 has two operands, 1,
			// 2, 4 and 6 have one, and 5 or any other value has none.
			int value1 = -1;
			int value2 = -1;

			switch (memory_management_control_operation) {
				case 1:
					value1 = readUE(reader);
					break;
				case 6:
					value1 = readUE(reader);
					break;
				case 3:
					value1 = readUE(reader);
					value2 = readUE(reader);
					break;
				case 2:
					value1 = readUE(reader);
					break;
				case 4:
					value1 = readUE(reader);
					break;
			}

			mmco.add(new SliceHeader.DecodedReferencePictureMarking.MMCO(operation, value1, value2));
		} while (true);

		if (mmco != null) {
			drpm.mmco = mmco.toArray(new SliceHeader.DecodedReferencePictureMarking.MMCO[mmco.size()]);
		}

		return drpm;
	}

	/**
	 * Takes the container's reusable SliceData, parses the header into its existing header object
	 * and lets init prepare the slice from it; the reader is left at slice_data.
	 */
	public static SliceData readSliceDataHeader(IBitReader reader, INalUnitContainer container, int nal_unit_type,
			int nal_ref_idc) {
		final SliceData slice = container.getSliceData();

		return slice.init(readSliceHeader(slice.header, reader, container, nal_unit_type, nal_ref_idc));
	}

	/**
	 * Dispatches on slice kind to the matching macroblock loop; a slice with mbaffFrameFlag set is
	 * returned as it is, with nothing read.
	 */
	public static SliceData readSliceData(IBitReader reader, SliceData slice, H264ReaderContext context) {

		if (slice.mbaffFrameFlag) {
			return slice;
		}

		// The coded slice_type is mapped through SLICE_TYPE with the same numbering as
		// readSliceHeader.
		final int slice_type = Configuration.SLICE_TYPE[slice.header.slice_type];

		switch (slice_type) {
			case 0/* P */:
				return readSliceDataP(reader, slice, context);
			case 3/* SP */:
				return readSliceDataSP(reader, slice, context);
			case 2/* I */:
				return readSliceDataI(reader, slice, context);
			case 1/* B */:
				return readSliceDataB(reader, slice, context);
			case 4/* SI */:
				return readSliceDataSI(reader, slice, context);
			default:
				return slice;
		}
	}

	// --------------------------------------------------
	public static SliceData readSliceDataI(IBitReader reader, SliceData slice, H264ReaderContext context) {
		int address = slice.getFirstMacroblockAddress();

		// The transform_8x8_mode_flag test is made once per slice and picks one of two otherwise
		// identical loops; only the second lets I_NxN carry transform_size_8x8_flag.
		if (slice.header.pps.transform_8x8_mode_flag == 0) {
			do {
				// The addresses land in context.neighbours, a buffer reused for each macroblock;
				// entry 0 is used as the left neighbour and entry 1 as the top one, matching how
				// setPredictionTokens treats mba and mbb.
				final int[] neighbours = slice.get2NeighbourMacroblockAddresses(context.neighbours, address);

				final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
				final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

				final CavlcMacroblock mb = readMacroblockI(reader, slice, context, address, readUE(reader), mba, mbb);

				// Each macroblock is stored before moving on so that later macroblocks can use it
				// as their left or top neighbour.
				slice.macroblocks[address] = mb;

				final int next = slice.getNextMacroblockAddress(address);
				// hasMoreData stops at the RBSP stop bit when the slice ends before the last
				// address of the picture.
				if (next < 0 || !hasMoreData(reader)) {
					break;
				}
				address = next;
			} while (true);
		} else {
			do {
				final int[] neighbours = slice.get2NeighbourMacroblockAddresses(context.neighbours, address);

				final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
				final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

				final CavlcMacroblock mb = readMacroblockI_Transform8x8Mode(reader, slice, context, address,
						readUE(reader), mba, mbb);

				slice.macroblocks[address] = mb;

				final int next = slice.getNextMacroblockAddress(address);
				if (next < 0 || !hasMoreData(reader)) {
					break;
				}
				address = next;
			} while (true);
		}

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	// --------------------------------------------------
	public final static P P_SKIP = new P(-1, null);

	/**
	 * Each iteration reads mb_skip_run, stores the shared P_SKIP object at that many addresses,
	 * then reads one coded macroblock; a run that reaches the end of the address order ends the
	 * slice at the last skipped address. Every skipped address refers to the same P_SKIP, so it
	 * must not be modified.
	 */
	public static SliceData readSliceDataP(IBitReader reader, SliceData slice, H264ReaderContext context) {
		int address = slice.getFirstMacroblockAddress();

		do {
			final int mb_skip_run = readUE(reader);
			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					slice.macroblocks[address] = P_SKIP;

					final int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				// The stop bit may follow a skip run directly when the slice ends with skipped
				// macroblocks; the loop then exits without reading mb_type.
				if (!hasMoreData(reader)) {
					break;
				}
			}

			/*
			 * The decoding process for macroblock to slice group map as specified in H.264 8.2.2 is invoked using
			 * mb_field_decoding_flag equal to 0 for consistency with the MBAFF coding mode to obtain neighbouring
			 * macroblock locations.
			 */

			final int[] neighbours = slice.get4NeighbourMacroblockAddresses(context.neighbours, address);

			final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
			final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

			// The mb_type ue(v) is read as the type argument; field decoding is passed as false
			// because this loop handles frames without MBAFF.
			final CavlcMacroblock mb = readMacroblockP(reader, slice, context, address, readUE(reader), false, mba, mbb);

			slice.macroblocks[address] = mb;

			final int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;
		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	/**
	 * MBAFF form of readSliceDataP: mb_field_decoding_flag is read before mb_type when the address
	 * is even, or odd with a non-zero skip run in this iteration, and is passed on so reference
	 * indices are coded even with one active reference.
	 */
	public static SliceData readSliceDataP_Mbaff(IBitReader reader, SliceData slice, H264ReaderContext context) {
		int address = slice.getFirstMacroblockAddress();
		do {
			final int mb_skip_run = readUE(reader);
			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					slice.macroblocks[address] = P_SKIP;
					final int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				if (!hasMoreData(reader)) {
					break;
				}
			}

			final int mb_field_decoding_flag;
			if ((address & 1) == 0 || ((address & 1) == 1 && mb_skip_run > 0)) {
				mb_field_decoding_flag = reader.readBit();
			} else {
				mb_field_decoding_flag = 0;
			}

			final int[] neighbours = slice.get4NeighbourMacroblockAddresses(context.neighbours, address);

			final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
			final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

			final CavlcMacroblock mb = readMacroblockP(reader, slice, context, address, readUE(reader),
					mb_field_decoding_flag != 0, mba, mbb);

			slice.macroblocks[address] = mb;

			final int next = slice.getNextMacroblockAddress(address);

			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;
		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	// --------------------------------------------------
	public final static B B_SKIP = new B(-1);

	/**
	 * Same structure as readSliceDataP, with the shared B_SKIP object for skipped addresses and
	 * readMacroblockB for coded ones; B_SKIP must not be modified either.
	 */
	public static SliceData readSliceDataB(IBitReader reader, SliceData slice, H264ReaderContext context) {

		int address = slice.getFirstMacroblockAddress();
		do {
			final int mb_skip_run = readUE(reader);

			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					slice.macroblocks[address] = B_SKIP;
					final int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				if (!hasMoreData(reader)) {
					break;
				}
			}

			/*
			 * The decoding process for macroblock to slice group map as specified in H.264 8.2.2 is invoked using
			 * mb_field_decoding_flag equal to 0 for consistency with the MBAFF coding mode to obtain neighbouring
			 * macroblock locations.
			 */

			final int[] neighbours = slice.get4NeighbourMacroblockAddresses(context.neighbours, address);

			final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
			final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

			// The mb_type ue(v) is read as the type argument, with field decoding false for frames
			// without MBAFF.
			final CavlcMacroblock mb = readMacroblockB(reader, slice, context, address, readUE(reader), false, mba, mbb);

			slice.macroblocks[address] = mb;

			final int next = slice.getNextMacroblockAddress(address);

			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;

		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	/**
	 * MBAFF form of readSliceDataB, reading mb_field_decoding_flag under the same address and
	 * skip-run rule as readSliceDataP_Mbaff.
	 */
	public static SliceData readSliceDataB_Mbaff(IBitReader reader, SliceData slice, H264ReaderContext context) {

		int address = slice.getFirstMacroblockAddress();
		do {
			final int mb_skip_run = readUE(reader);

			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					slice.macroblocks[address] = B_SKIP;

					final int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				if (!hasMoreData(reader)) {
					break;
				}
			}

			final int mb_field_decoding_flag;
			if ((address & 1) == 0 || ((address & 1) == 1 && mb_skip_run > 0)) {
				mb_field_decoding_flag = reader.readBit();
			} else {
				mb_field_decoding_flag = 0;
			}

			final int[] neighbours = slice.get4NeighbourMacroblockAddresses(context.neighbours, address);
			final CavlcMacroblock mba = (CavlcMacroblock) slice.getMacroblock(neighbours[0]);
			final CavlcMacroblock mbb = (CavlcMacroblock) slice.getMacroblock(neighbours[1]);

			final CavlcMacroblock mb = readMacroblockB(reader, slice, context, address, readUE(reader),
					mb_field_decoding_flag != 0, mba, mbb);

			slice.macroblocks[address] = mb;

			final int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;
		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	// --------------------------------------------------
	public static SliceData readSliceDataSI(IBitReader reader, SliceData slice, H264ReaderContext context) {
		int address = slice.getFirstMacroblockAddress();
		do {
			final int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;
		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	// --------------------------------------------------
	public static SliceData readSliceDataSP(IBitReader reader, SliceData slice, H264ReaderContext context) {
		int address = slice.getFirstMacroblockAddress();
		do {
			final int mb_skip_run = readUE(reader);
			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					slice.macroblocks[address] = P_SKIP;
					final int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				if (!hasMoreData(reader)) {
					break;
				}
			}
			final int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !hasMoreData(reader)) {
				break;
			}
			address = next;
		} while (true);

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockI(IBitReader reader, SliceData slice, H264ReaderContext context,
			int address, int type, CavlcMacroblock mba, CavlcMacroblock mbb) {
		switch (type) {
			default:
				return readIntra16x16(reader, slice, context, address, type, mba, mbb);
			case 0:
				return readIntra4x4(reader, slice, context, address, mba, mbb);
			case 25:
				return readIntraPCM(reader, slice, context, address);
		}
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockI_Transform8x8Mode(IBitReader reader, SliceData slice,
			H264ReaderContext context, int address, int type, CavlcMacroblock mba, CavlcMacroblock mbb) {
		// With the PPS 8x8 mode, I_NxN is followed by transform_size_8x8_flag: 1 selects 8x8 intra
		// prediction and 0 the 4x4 path.
		switch (type) {
			case 0:
				if (reader.readBit() != 0) {
					return readIntra8x8(reader, slice, context, address, mba, mbb);
				} else {
					return readIntra4x4(reader, slice, context, address, mba, mbb);
				}
			default:
				return readIntra16x16(reader, slice, context, address, type, mba, mbb);
			case 25:
				return readIntraPCM(reader, slice, context, address);
		}
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockP(IBitReader reader, SliceData slice, H264ReaderContext context,
			int address, int type, boolean mb_field_decoding_flag, CavlcMacroblock mba, CavlcMacroblock mbb) {

		final CavlcMacroblock mb;

		switch (type) {
			default:
				type -= 5;
				mb = slice.header.pps.transform_8x8_mode_flag == 0 ? readMacroblockI(reader, slice, context, address,
						type, mba, mbb) : readMacroblockI_Transform8x8Mode(reader, slice, context, address, type, mba,
								mbb);
				mb.type += 5;
				break;

			// Type 0 (P_L0_16x16) has one motion vector difference and types 1 and 2 (16x8, 8x16)
			// two; the motion data is read before readPL0 reads coded_block_pattern, matching
			// bitstream order.
			case 0:
				return readPL0(reader, slice, context, address, type,
						readMotionVectorsP_L0_1(reader, slice, context, mb_field_decoding_flag), mba, mbb);
			case 1:
			case 2:
				return readPL0(reader, slice, context, address, type,
						readMotionVectorsP_L0_2(reader, slice, context, mb_field_decoding_flag), mba, mbb);
			case 3:
				return readP8x8(reader, slice, context, address, type, mb_field_decoding_flag, false, mba, mbb);
			// Type 4, P_8x8ref0, passes ref0 true so that no reference indices are read.
			case 4:
				return readP8x8(reader, slice, context, address, type, mb_field_decoding_flag, true, mba, mbb);
		}

		return mb;
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockB(IBitReader reader, SliceData slice, H264ReaderContext context,
			int address, int type, boolean mb_field_decoding_flag, CavlcMacroblock mba, CavlcMacroblock mbb) {
		// B mb_type 0 is B_Direct_16x16; 1 to 3 are single-partition L0, L1 and Bi with prediction
		// mode type + 4 (5 L0, 6 L1, 7 Bi); 22 is B_8x8; other values below 23 are two-partition
		// types; 23 and up are intra types offset by 23.
		switch (type) {
			case 0:
				return readB16x16Direct(reader, slice, context, address, type, mba, mbb);
			case 1:
			case 2:
			case 3: {
				return readB16x16(reader, slice, context, address, type, mb_field_decoding_flag, type + 4, mba, mbb);
			}
			case 22: // B_8x8
				return readB8x8(reader, slice, context, address, type, mb_field_decoding_flag, mba, mbb);
		}
		if (type < 23) {
			return readBNxM(reader, slice, context, address, type, mb_field_decoding_flag, mba, mbb);
		}

		final CavlcMacroblock mb;
		type -= 23;
		mb = slice.header.pps.transform_8x8_mode_flag == 0 ? readMacroblockI(reader, slice, context, address, type,
				mba, mbb) : readMacroblockI_Transform8x8Mode(reader, slice, context, address, type, mba, mbb);
		mb.type += 23;
		return mb;
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockSI(IBitReader reader, SliceData slice, H264ReaderContext context,
			int address, int type, CavlcMacroblock mba, CavlcMacroblock mbb) {
		final CavlcMacroblock mb;
		switch (type) {
			case 0:
				return readIntra4x4(reader, slice, context, address, mba, mbb);
			default:
				type -= 1;
				mb = slice.header.pps.transform_8x8_mode_flag == 0 ? readMacroblockI(reader, slice, context, address,
						type, mba, mbb) : readMacroblockI_Transform8x8Mode(reader, slice, context, address, type, mba,
								mbb);
		}
		mb.type += 1;

		return mb;
	}

	// --------------------------------------------------
	public static CavlcMacroblock readMacroblockSP(IBitReader reader, SliceData slice, H264ReaderContext context,
			int address, int type, boolean mb_field_decoding_flag, CavlcMacroblock mba, CavlcMacroblock mbb) {
		// SP macroblocks share the P macroblock syntax.
		return readMacroblockP(reader, slice, context, address, type, mb_field_decoding_flag, mba, mbb);
	}

	// --------------------------------------------------
	public static IntraNxN readIntra4x4(IBitReader reader, SliceData slice, H264ReaderContext context, int address,
			CavlcMacroblock mba, CavlcMacroblock mbb) {

		// The per-address array from the context receives rem_intra4x4_pred_mode for the 16
		// blocks; entries whose prev_intra4x4_pred_mode_flag is 1 are not written here and keep
		// what the context supplied.
		final byte[] rem_pred_mode = context.createIntra4x4RemPredMode(address);

		for (int i = 0; i < 16; i++) {
			final int prev_intra4x4_pred_mode_flag = reader.readBit();
			if (prev_intra4x4_pred_mode_flag == 0) {
				final int rem_intra4x4_pred_mode = reader.readBits(3);

				rem_pred_mode[i] = (byte) rem_intra4x4_pred_mode;
			}
		}

		final int chroma_pred_mode = readChromaPredMode(reader, slice.chromaArrayType);

		// readIntraME maps the codeNum through the SPS intra table; the low 4 bits mark the 8x8
		// luma quadrants and the bits above give the chroma pattern, e.g. 47 splits into luma 15
		// and chroma 2.
		final int coded_block_pattern = readIntraME(reader, slice);
		// mb_qp_delta is coded only when some residual is present; 0 is used otherwise.
		final int mb_qp_delta = coded_block_pattern == 0 ? 0 : readSE(reader);
		final int CodedBlockPatternLuma = coded_block_pattern & 15;
		final int CodedBlockPatternChroma = coded_block_pattern >> 4;

		// Coefficient storage for this address comes from the context, with neighbour tokens
		// copied in before any residual is read, since the coeff_token tables depend on them.
		final MacroblockCoeffs coeffs = setPredictionTokens(
				context.createMacroblockCoeffs(address, CodedBlockPatternLuma, CodedBlockPatternChroma, false), mba,
				mbb);

		final IntraNxN mb = new IntraNxN(address, 26, rem_pred_mode, chroma_pred_mode, mb_qp_delta, coeffs.lumaAC,
				coeffs.chroma);

		// With no coded blocks the macroblock keeps its empty coefficient storage and nothing more
		// is read.
		if (coded_block_pattern == 0) {
			return mb;
		}

		if (CodedBlockPatternLuma != 0) {
			readLuma(mb.luma, reader, CodedBlockPatternLuma);
		}

		if (CodedBlockPatternChroma != 0) {
			readChroma(mb.chroma, reader, slice.chromaArrayType, CodedBlockPatternLuma, CodedBlockPatternChroma);
		}

		return mb;
	}

	// --------------------------------------------------
	public static IntraNxN readIntra8x8(IBitReader reader, SliceData slice, H264ReaderContext context, int address,
			CavlcMacroblock mba, CavlcMacroblock mbb) {
		// Same flow as readIntra4x4 but with four 8x8 prediction modes; the residual is still read
		// as 4x4 blocks through readLuma.
		final byte[] rem_pred_mode = context.createIntra8x8RemPredMode(address);

		for (int i = 0; i < 4; i++) {
			final int prev_intra8x8_pred_mode_flag = reader.readBit();
			if (prev_intra8x8_pred_mode_flag == 0) {
				final int rem_intra8x8_pred_mode = reader.readBits(3);

				rem_pred_mode[i] = (byte) rem_intra8x8_pred_mode;
			}
		}

		final int chroma_pred_mode = readChromaPredMode(reader, slice.chromaArrayType);

		final int coded_block_pattern = readIntraME(reader, slice);
		final int mb_qp_delta = coded_block_pattern == 0 ? 0 : readSE(reader);
		final int CodedBlockPatternLuma = coded_block_pattern & 15;
		final int CodedBlockPatternChroma = coded_block_pattern >> 4;

		final MacroblockCoeffs coeffs = setPredictionTokens(
				context.createMacroblockCoeffs(address, CodedBlockPatternLuma, CodedBlockPatternChroma, false), mba,
				mbb);

		final Intra8x8 mb = new Intra8x8(address, 27, rem_pred_mode, chroma_pred_mode, mb_qp_delta, coeffs.lumaAC,
				coeffs.chroma);

		if (coded_block_pattern == 0) {
			return mb;
		}

		if (CodedBlockPatternLuma != 0) {
			readLuma(mb.luma, reader, CodedBlockPatternLuma);
		}

		if (CodedBlockPatternChroma != 0) {
			readChroma(mb.chroma, reader, slice.chromaArrayType, CodedBlockPatternLuma, CodedBlockPatternChroma);
		}

		return mb;
	}

	// --------------------------------------------------
	public static Intra16x16 readIntra16x16(IBitReader reader, SliceData slice, H264ReaderContext context, int address,
			int type, CavlcMacroblock mba, CavlcMacroblock mbb) {
		final int chroma_pred_mode = readChromaPredMode(reader, slice.chromaArrayType);
		final int mb_qp_delta = readSE(reader);

		// Intra16x16 types 13 to 24 code all luma AC blocks and types 1 to 12 none; the chroma
		// pattern comes from column 1 of I_MB_16x16_PROPERTIES.
		final int I_16xM_CodedBlockPatternLuma = (type > 12) ? 15 : 0;
		final int I_16xM_CodedBlockPatternChroma = Configuration.I_MB_16x16_PROPERTIES[type][1];

		// This is the only reader that passes true here and then uses coeffs.lumaDC.
		final MacroblockCoeffs coeffs = setPredictionTokens(
				context.createMacroblockCoeffs(address, I_16xM_CodedBlockPatternLuma, I_16xM_CodedBlockPatternChroma,
						true), mba, mbb);

		final Intra16x16 mb = new Intra16x16(type, chroma_pred_mode, mb_qp_delta, coeffs.lumaDC, coeffs.lumaAC,
				coeffs.chroma);

		// The luma DC block is always coded for Intra16x16; its coeff_token table is chosen as for
		// block 0 from the DC token array holding the neighbour copies, and it has up to 16
		// coefficients.
		final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader, DecoderConfiguration.getCoeffTokenTree(0,
				mb.lumaDC.tokens, Configuration.LEFT_NEIGHBOUR_4x4, Configuration.TOP_NEIGHBOUR_4x4));
		if (coeff_token.totalCoeff > 0) {
			mb.lumaDC.tokens[0] = coeff_token;

			mb.lumaDC.levels[0] = readCoeff(mb.lumaDC.levels[0], reader, coeff_token, 16,
					DecoderConfiguration.TREES_TOTAL_ZEROS_4x4);
		}

		// AC blocks hold at most 15 coefficients because the DC value is carried separately; a
		// block without coefficients keeps its token slot unchanged.
		if (I_16xM_CodedBlockPatternLuma != 0) {
			final CoeffTokenVlc[] tokens = mb.lumaAC.tokens;
			final int[][][] levels = mb.lumaAC.levels;

			for (int i = 0; i < 16; i++) {
				final CoeffTokenVlc coeff_token1 = (CoeffTokenVlc) readCE(reader,
						DecoderConfiguration.getCoeffTokenTree(i, tokens, Configuration.LEFT_NEIGHBOUR_4x4,
								Configuration.TOP_NEIGHBOUR_4x4));
				if (coeff_token1.totalCoeff != 0) {
					tokens[i] = coeff_token1;

					levels[i] = readCoeff(levels[i], reader, coeff_token1, 15,
							DecoderConfiguration.TREES_TOTAL_ZEROS_4x4);
				}
			}
		}

		// Chroma residual is read unless ChromaArrayType is 3; luma pattern 0 is passed because
		// readChroma does not use that argument.
		if (slice.chromaArrayType != 3) {
			readChroma(mb.chroma, reader, slice.chromaArrayType, 0, I_16xM_CodedBlockPatternChroma);
		}

		return mb;
	}

	// --------------------------------------------------
	public static IntraPCM readIntraPCM(IBitReader reader, SliceData slice, H264ReaderContext context, int address) {
		// I_PCM samples follow a byte alignment with no entropy coding: 256 luma samples for the
		// 16x16 block at BitDepthY bits each, then two chroma planes sized from the format's
		// chroma macroblock width and height at BitDepthC bits each.
		final int lumaBitDepth = Configuration.getBitDepthY(slice.header.sps);
		final int chromaBitDepth = Configuration.getBitDepthC(slice.header.sps);
		final int chromaFormat = slice.header.sps.chroma_format_idc;

		// pcm_alignment_zero_bits bring the reader to a byte boundary before the first sample.
		reader.doByteAlignment();

		final int[] pcm_sample_luma = new int[256];
		final int[] pcm_sample_chroma = new int[2 * Configuration.getMbWidthC(chromaFormat)
				* Configuration.getMbHeightC(chromaFormat)];

		for (int i = 0; i < pcm_sample_luma.length; i++) {
			pcm_sample_luma[i] = reader.readBits(lumaBitDepth);
		}

		for (int i = 0; i < pcm_sample_chroma.length; i++) {
			pcm_sample_chroma[i] = reader.readBits(chromaBitDepth);
		}

		final IntraPCM mb = new IntraPCM(address, pcm_sample_luma, pcm_sample_chroma);

		return mb;
	}

	// --------------------------------------------------
	public static MotionVector[] readMotionVectorsP_L0_1(IBitReader reader, SliceData slice, H264ReaderContext context,
			boolean mb_field_decoding_flag) {
		// ref_idx_l0 is coded only with more than one active reference or a field macroblock, as
		// te(v) whose range is the active count minus one.
		final int ref_idx = (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) ? readTE(reader,
				slice.header.num_ref_idx_l0_active_minus1) : 0;

		final int x = readSE(reader);
		final int y = readSE(reader);

		final MotionVector[] mvd_l0 = context.createMvdL0(0, 1);

		mvd_l0[0] = new MotionVector(ref_idx, x, y);

		return mvd_l0;
	}

	// --------------------------------------------------
	public static MotionVector[] readMotionVectorsP_L0_2(IBitReader reader, SliceData slice, H264ReaderContext context,
			boolean mb_field_decoding_flag) {
		int ref_idx0 = 0;
		int ref_idx1 = 0;

		// Both reference indices come before both motion vector differences, the order mb_pred
		// uses.
		if (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
			ref_idx0 = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
			ref_idx1 = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
		}

		final int x0 = readSE(reader);
		final int y0 = readSE(reader);
		final int x1 = readSE(reader);
		final int y1 = readSE(reader);

		final MotionVector[] mvd_l0 = context.createMvdL0(0, 2);

		mvd_l0[0] = new MotionVector(ref_idx0, x0, y0);
		mvd_l0[1] = new MotionVector(ref_idx1, x1, y1);

		return mvd_l0;
	}

	// --------------------------------------------------
	public static P readPL0(IBitReader reader, SliceData slice, H264ReaderContext context, int address, int type,
			MotionVector[] mvd_l0, CavlcMacroblock mba, CavlcMacroblock mbb) {
		// A coded_block_pattern of 0 ends the macroblock with no transform flag, qp delta or
		// residual.
		final int coded_block_pattern = readInterME(reader, slice);
		if (coded_block_pattern == 0) {
			return new P(type, mvd_l0);
		}

		int transform_size_8x8_flag = 0;
		// transform_size_8x8_flag is present only with the PPS 8x8 mode and at least one coded
		// luma quadrant.
		if (slice.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 15) > 0) {
			transform_size_8x8_flag = reader.readBit();
		}

		final int mb_qp_delta = readSE(reader);

		final P mb = new P(type, transform_size_8x8_flag, mb_qp_delta, mvd_l0);

		// Residual reading is shared with the B readers through readLumaChroma.
		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	// --------------------------------------------------
	public static P readP8x8(IBitReader reader, SliceData slice, H264ReaderContext context, int address, int type,
			boolean mb_field_decoding_flag, boolean ref0, CavlcMacroblock mba, CavlcMacroblock mbb) {
		final int[] ref_idx_l0;
		final int coded_block_pattern;

		// The four sub_mb_type values are packed two bits each, partition i in bits 2i and 2i + 1;
		// e.g. 0, 1, 2, 3 pack to 0 + 4 + 32 + 192 = 228. Each value must lie in 0 to 3 or it
		// spills into the next partition's bits.
		int sub_mb_type = readUE(reader);
		sub_mb_type += readUE(reader) << 2;
		sub_mb_type += readUE(reader) << 4;
		sub_mb_type += readUE(reader) << 6;

		// Motion vector differences go into 16 slots, four for each 8x8 partition.
		final MotionVector[] mvd_l0 = context.createMvdL0(address, 16);

		// With ref0 (P_8x8ref0), or one active reference in a frame macroblock, no ref_idx_l0 is
		// coded and vectors are built without a reference index.
		if (ref0 || !(slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag)) {
			for (int mbPartIdx = 0; mbPartIdx < 4; mbPartIdx++) {

				// The 2-bit sub type selects both the sub-partition count, column 1 of
				// P_SMB_PROPERTIES, and the slots within the partition's four.
				final byte[] mvd_l0_offsets = Configuration.P_SMB_MV_OFFSETS[(sub_mb_type >> (mbPartIdx << 1)) & 3];
				final int mvd_l0_off = mbPartIdx << 2;

				final int n = Configuration.P_SMB_PROPERTIES[(sub_mb_type >> (mbPartIdx << 1)) & 3][1];
				for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
					final int x = readSE(reader);
					final int y = readSE(reader);

					mvd_l0[mvd_l0_off + mvd_l0_offsets[subMbPartIdx]] = new MotionVector(x, y);
				}
			}

		} else {
			// context.ref_idx_l0 is a scratch array overwritten for each such macroblock; all four
			// indices are read before any vector difference, as the syntax orders them.
			ref_idx_l0 = context.ref_idx_l0;

			ref_idx_l0[0] = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
			ref_idx_l0[1] = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
			ref_idx_l0[2] = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
			ref_idx_l0[3] = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);

			for (int mbPartIdx = 0; mbPartIdx < ref_idx_l0.length; mbPartIdx++) {

				final byte[] mvd_l0_offsets = Configuration.P_SMB_MV_OFFSETS[(sub_mb_type >> (mbPartIdx << 1)) & 3];
				final int mvd_l0_off = mbPartIdx << 2;
				final int ref = ref_idx_l0[mbPartIdx];
				final int n = Configuration.P_SMB_PROPERTIES[(sub_mb_type >> (mbPartIdx << 1)) & 3][1];
				for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
					final int x = readSE(reader);
					final int y = readSE(reader);

					mvd_l0[mvd_l0_off + mvd_l0_offsets[subMbPartIdx]] = new MotionVector(ref, x, y);
				}
			}
		}

		coded_block_pattern = readInterME(reader, slice);

		if (coded_block_pattern == 0) {
			// Without residual the P_8x8 macroblock keeps its packed sub types and vectors, with
			// transform flag and qp delta 0.
			return new P(type, 0 /* transform_size_8x8_flag */, 0, sub_mb_type, mvd_l0);
		}

		int transform_size_8x8_flag = 0;

		// The packed sub_mb_type is 0 only when all four sub types are 0, the one case where this
		// reader allows the 8x8 transform flag.
		if (slice.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 15) > 0 && sub_mb_type == 0) {
			transform_size_8x8_flag = reader.readBit();
		}

		final int mb_qp_delta = readSE(reader);

		final P mb = new P(type, transform_size_8x8_flag, mb_qp_delta, sub_mb_type, mvd_l0);

		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	// --------------------------------------------------
	public static B readB16x16Direct(IBitReader reader, SliceData slice, H264ReaderContext context, int address,
			int type, CavlcMacroblock mba, CavlcMacroblock mbb) {

		final int coded_block_pattern = readInterME(reader, slice);

		if (coded_block_pattern == 0) {
			return new B(type);
		}

		int transform_size_8x8_flag = 0;
		// For B_Direct_16x16 the transform flag additionally requires direct_8x8_inference_flag.
		if (slice.header.pps.transform_8x8_mode_flag != 0 && slice.header.sps.direct_8x8_inference_flag != 0
				&& (coded_block_pattern & 0xf) > 0) {
			transform_size_8x8_flag = reader.readBit();
		}

		final int mb_qp_delta = readSE(reader);

		final B mb = new B(type, transform_size_8x8_flag, mb_qp_delta);

		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	// --------------------------------------------------
	public static B readB16x16(IBitReader reader, SliceData slice, H264ReaderContext context, int address, int type,
			boolean mb_field_decoding_flag, int predictionMode, CavlcMacroblock mba, CavlcMacroblock mbb) {

		// The vector of the list not used stays null: mvd_l1 for Pred_L0 and mvd_l0 for Pred_L1.
		final MotionVector mvd_l0;
		final MotionVector mvd_l1;
		int ref_idx_l0 = 0;
		int ref_idx_l1 = 0;

		// Prediction modes 5 and 6 read one list and any other value, 7 from readMacroblockB,
		// reads both, with both reference indices before both vector differences.
		switch (predictionMode) {
			default: /* case BiPred */{
				if (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
					ref_idx_l0 = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
				}
				if (slice.header.num_ref_idx_l1_active_minus1 > 0 || mb_field_decoding_flag) {
					ref_idx_l1 = readTE(reader, slice.header.num_ref_idx_l1_active_minus1);
				}
				final int l00 = readSE(reader);
				final int l01 = readSE(reader);
				mvd_l0 = new MotionVector(ref_idx_l0, l00, l01);

				final int l10 = readSE(reader);
				final int l11 = readSE(reader);
				mvd_l1 = new MotionVector(ref_idx_l1, l10, l11);
				break;
			}
			case 5: /* case Pred_L0 */{
				if (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
					ref_idx_l0 = readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
				}
				final int l0 = readSE(reader);
				final int l1 = readSE(reader);
				mvd_l0 = new MotionVector(ref_idx_l0, l0, l1);

				mvd_l1 = null;
				break;
			}
			case 6: /* case Pred_L1 */{
				if (slice.header.num_ref_idx_l1_active_minus1 > 0 || mb_field_decoding_flag) {
					ref_idx_l1 = readTE(reader, slice.header.num_ref_idx_l1_active_minus1);
				}
				final int l0 = readSE(reader);
				final int l1 = readSE(reader);
				mvd_l1 = new MotionVector(ref_idx_l1, l0, l1);

				mvd_l0 = null;
				break;
			}
		}

		final int coded_block_pattern = readInterME(reader, slice);
		if (coded_block_pattern == 0) {
			return new B16x16(type, mvd_l0, mvd_l1);
		}

		// transform_size_8x8_flag
		int transform_size_8x8_flag = 0;
		if (slice.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 0xf) > 0) {
			transform_size_8x8_flag = reader.readBit();
		}

		final int mb_qp_delta = readSE(reader);

		final B mb = new B16x16(type, transform_size_8x8_flag, mb_qp_delta, mvd_l0, mvd_l1);

		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	// --------------------------------------------------
	public static B readBNxM(IBitReader reader, SliceData slice, H264ReaderContext context, int address, int type,
			boolean mb_field_decoding_flag, CavlcMacroblock mba, CavlcMacroblock mbb) {

		// properties[1] and properties[2] hold the prediction modes of the two partitions; per the
		// tests below, 6 means no list 0 data, 5 means no list 1 data, and other values read both.
		final byte[] properties = Configuration.B_MB_PROPERTIES[type];

		int ref_idx_l00 = 0;
		int ref_idx_l01 = 0;
		int ref_idx_l10 = 0;
		int ref_idx_l11 = 0;

		// All list 0 indices come first, then list 1 indices, then list 0 and list 1 vectors,
		// following mb_pred order; a partition that does not use a list reads nothing for it and
		// its index stays 0.
		if (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
			ref_idx_l00 = properties[1] == 6 ? 0 : readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
			ref_idx_l01 = properties[2] == 6 ? 0 : readTE(reader, slice.header.num_ref_idx_l0_active_minus1);
		}

		if (slice.header.num_ref_idx_l1_active_minus1 > 0 || mb_field_decoding_flag) {
			ref_idx_l10 = properties[1] == 5 ? 0 : readTE(reader, slice.header.num_ref_idx_l1_active_minus1);
			ref_idx_l11 = properties[2] == 5 ? 0 : readTE(reader, slice.header.num_ref_idx_l1_active_minus1);
		}

		// Entries for a list a partition does not use stay null.
		final MotionVector[] mvd_l0 = new MotionVector[2];
		final MotionVector[] mvd_l1 = new MotionVector[2];

		if (properties[1] != 6) {
			final int x = readSE(reader);
			final int y = readSE(reader);

			mvd_l0[0] = new MotionVector(ref_idx_l00, x, y);
		}

		if (properties[2] != 6) {
			final int x = readSE(reader);
			final int y = readSE(reader);

			mvd_l0[1] = new MotionVector(ref_idx_l01, x, y);
		}

		if (properties[1] != 5) {
			final int x = readSE(reader);
			final int y = readSE(reader);

			mvd_l1[0] = new MotionVector(ref_idx_l10, x, y);
		}

		if (properties[2] != 5) {
			final int x = readSE(reader);
			final int y = readSE(reader);

			mvd_l1[1] = new MotionVector(ref_idx_l11, x, y);
		}

		final int coded_block_pattern = readInterME(reader, slice);
		if (coded_block_pattern == 0) {
			return new BNxM(type, mvd_l0, mvd_l1);
		}

		int transform_size_8x8_flag = 0;
		if (slice.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 15) > 0) {
			transform_size_8x8_flag = reader.readBit();
		}

		final int mb_qp_delta = readSE(reader);

		final B mb = new BNxM(type, transform_size_8x8_flag, mb_qp_delta, mvd_l0, mvd_l1);

		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	// --------------------------------------------------
	private static final int[] ZERO_REF_IDX_L0 = new int[4];
	/**
	 * ZERO_REF_IDX_L1 is the same array as ZERO_REF_IDX_L0; both are shared by every B_8x8
	 * macroblock whose indices are not coded, so neither may be written.
	 */
	private static final int[] ZERO_REF_IDX_L1 = ZERO_REF_IDX_L0;

	/**
	 * Reads four sub_mb_type values, then reference indices and vector differences only for the
	 * lists each sub type uses; B_SMB_L gives each sub type a flag pair, index 0 for list 0 and
	 * index 1 for list 1.
	 */
	public static B readB8x8(IBitReader reader, SliceData slice, H264ReaderContext context, int address, int type,
			boolean mb_field_decoding_flag, CavlcMacroblock mba, CavlcMacroblock mbb) {

		final int[] ref_idx_l0;
		final int[] ref_idx_l1;

		int coded_block_pattern;
		int mb_qp_delta;

		int transform_size_8x8_flag;

		int[] sub_mb_type;
		boolean[][] sub_mb_type_l;

		// --------------------------------------------------
		sub_mb_type = new int[4];
		sub_mb_type_l = new boolean[4][];

		sub_mb_type[0] = readUE(reader);
		sub_mb_type[1] = readUE(reader);
		sub_mb_type[2] = readUE(reader);
		sub_mb_type[3] = readUE(reader);

		sub_mb_type_l[0] = Configuration.B_SMB_L[sub_mb_type[0]];
		sub_mb_type_l[1] = Configuration.B_SMB_L[sub_mb_type[1]];
		sub_mb_type_l[2] = Configuration.B_SMB_L[sub_mb_type[2]];
		sub_mb_type_l[3] = Configuration.B_SMB_L[sub_mb_type[3]];

		// --------------------------------------------------
		if (slice.header.num_ref_idx_l0_active_minus1 > 0 || mb_field_decoding_flag) {
			ref_idx_l0 = new int[4];

			ref_idx_l0[0] = sub_mb_type_l[0][0/* L0 */] ? readTE(reader,
					slice.header.num_ref_idx_l0_active_minus1) : 0;
			ref_idx_l0[1] = sub_mb_type_l[1][0/* L0 */] ? readTE(reader,
					slice.header.num_ref_idx_l0_active_minus1) : 0;
			ref_idx_l0[2] = sub_mb_type_l[2][0/* L0 */] ? readTE(reader,
					slice.header.num_ref_idx_l0_active_minus1) : 0;
			ref_idx_l0[3] = sub_mb_type_l[3][0/* L0 */] ? readTE(reader,
					slice.header.num_ref_idx_l0_active_minus1) : 0;

		} else {
			ref_idx_l0 = ZERO_REF_IDX_L0;
		}

		// --------------------------------------------------
		if (slice.header.num_ref_idx_l1_active_minus1 > 0 || mb_field_decoding_flag) {
			ref_idx_l1 = new int[4];
			ref_idx_l1[0] = sub_mb_type_l[0][1/* L1 */] ? readTE(reader,
					slice.header.num_ref_idx_l1_active_minus1) : 0;
			ref_idx_l1[1] = sub_mb_type_l[1][1/* L1 */] ? readTE(reader,
					slice.header.num_ref_idx_l1_active_minus1) : 0;
			ref_idx_l1[2] = sub_mb_type_l[2][1/* L1 */] ? readTE(reader,
					slice.header.num_ref_idx_l1_active_minus1) : 0;
			ref_idx_l1[3] = sub_mb_type_l[3][1/* L1 */] ? readTE(reader,
					slice.header.num_ref_idx_l1_active_minus1) : 0;

		} else {
			ref_idx_l1 = ZERO_REF_IDX_L1;
		}

		// --------------------------------------------------
		final MotionVector[] mvd_l0 = new MotionVector[16];
		final MotionVector[] mvd_l1 = new MotionVector[16];

		// --------------------------------------------------
		// Mvd L0
		for (int mbPartIdx = 0; mbPartIdx < 4; mbPartIdx++) {
			if (sub_mb_type_l[mbPartIdx][0]) {

				// The sub type gives the sub-partition count and slot offsets, placing vectors at
				// partition * 4 + offset among the 16 slots.
				final byte[] mvd_l0_offsets = Configuration.B_SMB_MV_OFFSETS[sub_mb_type[mbPartIdx]];

				final int mvd_l0_off = mbPartIdx * 4;
				final int ref = ref_idx_l0[mbPartIdx];
				final int n = Configuration.B_SMB_PROPERTIES[sub_mb_type[mbPartIdx]][1];
				for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
					final int x = readSE(reader);
					final int y = readSE(reader);

					mvd_l0[mvd_l0_off + mvd_l0_offsets[subMbPartIdx]] = new MotionVector(ref, x, y);
				}
			}
		}

		// --------------------------------------------------
		// Mvd L1
		for (int mbPartIdx = 0; mbPartIdx < 4; mbPartIdx++) {
			if (sub_mb_type_l[mbPartIdx][1]) {

				final byte[] mvd_l1_offsets = Configuration.B_SMB_MV_OFFSETS[sub_mb_type[mbPartIdx]];

				final int mvd_l1_off = mbPartIdx * 4;
				final int ref = ref_idx_l1[mbPartIdx];
				final int n = Configuration.B_SMB_PROPERTIES[sub_mb_type[mbPartIdx]][1];
				for (int subMbPartIdx = 0; subMbPartIdx < n; subMbPartIdx++) {
					final int x = readSE(reader);
					final int y = readSE(reader);

					mvd_l1[mvd_l1_off + mvd_l1_offsets[subMbPartIdx]] = new MotionVector(ref, x, y);
				}
			}
		}

		// --------------------------------------------------
		coded_block_pattern = readInterME(reader, slice);
		if (coded_block_pattern == 0) {
			return new B8x8(type, sub_mb_type, mvd_l0, mvd_l1);
		}

		// --------------------------------------------------
		transform_size_8x8_flag = 0;
		// The 8x8 transform flag needs every sub-partition to be at least 8x8, which
		// noSubMbPartSizeLessThan8x8 checks.
		if (slice.header.pps.transform_8x8_mode_flag != 0 && (coded_block_pattern & 15) > 0
				&& noSubMbPartSizeLessThan8x8(sub_mb_type, slice.header.sps.direct_8x8_inference_flag)) {
			transform_size_8x8_flag = reader.readBit();
		}

		// --------------------------------------------------
		mb_qp_delta = readSE(reader);

		final B mb = new B8x8(type, transform_size_8x8_flag, mb_qp_delta, sub_mb_type, mvd_l0, mvd_l1);

		return readLumaChroma(reader, slice, context, mb, address, coded_block_pattern, mba, mbb);
	}

	/**
	 * Returns false when a direct sub type, 0, appears without direct_8x8_inference_flag or
	 * another sub type splits into more than one part per column 1 of B_SMB_PROPERTIES; true
	 * otherwise.
	 */
	private static boolean noSubMbPartSizeLessThan8x8(int[] sub_mb_type, int direct_8x8_inference_flag) {
		for (int i = 0; i < 4; i++) {
			if (sub_mb_type[i] == 0 ? direct_8x8_inference_flag == 0
					: Configuration.B_SMB_PROPERTIES[sub_mb_type[i]][1] > 1) {
				return false;
			}
		}
		return true;
	}

	// --------------------------------------------------
	public static <T extends PB> T readLumaChroma(IBitReader reader, SliceData slice, H264ReaderContext context, T mb,
			int address, int coded_block_pattern, CavlcMacroblock mba, CavlcMacroblock mbb) {
		// Shared tail for inter macroblocks: attaches coefficient storage from the context with
		// the neighbour tokens copied in, then reads luma and chroma residual.
		final int CodedBlockPatternLuma = coded_block_pattern & 15;
		final int CodedBlockPatternChroma = coded_block_pattern >> 4;

		final MacroblockCoeffs coeffs = setPredictionTokens(
				context.createMacroblockCoeffs(address, CodedBlockPatternLuma, CodedBlockPatternChroma, false), mba,
				mbb);

		mb.luma = coeffs.lumaAC;
		mb.chroma = coeffs.chroma;

		// 4x4 luma residual is read only when transform_size_8x8_flag is 0.
		if (mb.transform_size_8x8_flag == 0) {
			if (CodedBlockPatternLuma != 0) {
				readLuma(mb.luma, reader, CodedBlockPatternLuma);
			}
		} else {
			System.out.println("TODO : readLuma64");
			// TODO: residual_luma64
		}

		if (CodedBlockPatternChroma != 0) {
			readChroma(mb.chroma, reader, slice.chromaArrayType, CodedBlockPatternLuma, CodedBlockPatternChroma);
		}

		return mb;
	}

	// --------------------------------------------------
	public static final MacroblockCoeffs setPredictionTokens(MacroblockCoeffs coeffs, CavlcMacroblock mba,
			CavlcMacroblock mbb) {
		// Copies coefficient tokens of the left (mba) and top (mbb) macroblocks into extra slots
		// of this macroblock's token arrays so the coeff_token tables for edge blocks can be
		// chosen from one array. Slots 16 to 19 get the left macroblock's luma blocks 5, 7, 13 and
		// 15, its right column, and 20 to 23 the top's 10, 11, 14 and 15, its bottom row. A null
		// neighbour, or null tokens from it, leaves the slots unchanged.
		CoeffTokenVlc[] tokens = null;
		{// >>
			if (mba != null) {
				final CoeffTokenVlc[] left = mba.getLumaPredictionTokens();
				if (left != null) {
					tokens = coeffs.lumaDC == null ? null : coeffs.lumaDC.tokens;
					if (tokens != null) {
						tokens[16] = left[5];
						tokens[17] = left[7];
						tokens[18] = left[13];
						tokens[19] = left[15];
					}

					tokens = coeffs.lumaAC.tokens;
					if (tokens != null) {
						tokens[16] = left[5];
						tokens[17] = left[7];
						tokens[18] = left[13];
						tokens[19] = left[15];
					}
				}

				// For each chroma component the AC token array takes the left macroblock's blocks
				// 1 and 3 into slots 4 and 5, and further down the top's blocks 2 and 3 into slots
				// 6 and 7.
				final CoeffTokenVlc[] left0 = mba.getChromaPredictionTokens(0);
				if (left0 != null) {
					final CoeffBlocks[] ac = coeffs.chroma[1];
					if (ac != null) {
						tokens = ac[0].tokens;
						tokens[4] = left0[1];// 0 + 2*2
						tokens[5] = left0[3];// 1 + 2*2
					}
				}

				final CoeffTokenVlc[] left1 = mba.getChromaPredictionTokens(1);
				if (left1 != null) {
					final CoeffBlocks[] ac = coeffs.chroma[1];
					if (ac != null) {
						tokens = ac[1].tokens;
						tokens[4] = left1[1];// 0 + 2*2
						tokens[5] = left1[3];// 1 + 2*2
					}
				}
			}
		}
		{// ^^
			if (mbb != null) {
				final CoeffTokenVlc[] top = mbb.getLumaPredictionTokens();
				if (top != null) {
					tokens = coeffs.lumaDC == null ? null : coeffs.lumaDC.tokens;
					if (tokens != null) {
						tokens[20] = top[10];
						tokens[21] = top[11];
						tokens[22] = top[14];
						tokens[23] = top[15];
					}

					tokens = coeffs.lumaAC.tokens;
					if (tokens != null) {
						tokens[20] = top[10];
						tokens[21] = top[11];
						tokens[22] = top[14];
						tokens[23] = top[15];
					}
				}

				final CoeffTokenVlc[] top0 = mbb.getChromaPredictionTokens(0);
				if (top0 != null) {
					final CoeffBlocks[] ac = coeffs.chroma[1];
					if (ac != null) {
						tokens = ac[0].tokens;
						tokens[6] = top0[2];// 2 + 2*2
						tokens[7] = top0[3];// 3 + 2*2
					}
				}

				final CoeffTokenVlc[] top1 = mbb.getChromaPredictionTokens(1);
				if (top1 != null) {
					final CoeffBlocks[] ac = coeffs.chroma[1];
					if (ac != null) {
						tokens = ac[1].tokens;
						tokens[6] = top1[2];// 2 + 2*2
						tokens[7] = top1[3];// 3 + 2*2
					}
				}
			}
		}

		return coeffs;
	}

	// --------------------------------------------------
	public static CoeffBlocks readLuma(CoeffBlocks luma, IBitReader reader, int CodedBlockPatternLuma) {

		// Reads residual for the 16 luma 4x4 blocks; bit i of the pattern covers blocks i * 4 to i
		// * 4 + 3.
		final CoeffTokenVlc[] tokens = luma.tokens;
		final int[][][] levels = luma.levels;

		// With all four bits set every block is read in order 0 to 15; otherwise only marked
		// quadrants, e.g. pattern 5 reads blocks 0 to 3 and 8 to 11.
		if (CodedBlockPatternLuma == 15) {
			for (int i = 0; i < 16; i++) {
				// getCoeffTokenTree is given this block's index and the token array holding
				// earlier blocks' tokens, so blocks are read in increasing order and each
				// non-empty token is stored before the next block.
				final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader, DecoderConfiguration.getCoeffTokenTree(
						i, tokens, Configuration.LEFT_NEIGHBOUR_4x4, Configuration.TOP_NEIGHBOUR_4x4));
				// A token with no coefficients is not stored and the block's level array is left
				// as it was.
				if (coeff_token.totalCoeff != 0) {
					tokens[i] = coeff_token;

					levels[i] = readCoeff(levels[i], reader, coeff_token, 16, DecoderConfiguration.TREES_TOTAL_ZEROS_4x4);
				}
			}
		} else {
			for (int i8x8 = 0; i8x8 < 4; i8x8++) {
				if ((CodedBlockPatternLuma & (1 << i8x8)) == 0) {
					continue;
				}

				for (int i4x4 = 0; i4x4 < 4; i4x4++) {
					final int blockAddress = (i8x8 << 2) + i4x4;

					final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader,
							DecoderConfiguration.getCoeffTokenTree(blockAddress, tokens,
									Configuration.LEFT_NEIGHBOUR_4x4, Configuration.TOP_NEIGHBOUR_4x4));
					if (coeff_token.totalCoeff != 0) {
						tokens[blockAddress] = coeff_token;

						levels[blockAddress] = readCoeff(levels[blockAddress], reader, coeff_token, 16,
								DecoderConfiguration.TREES_TOTAL_ZEROS_4x4);
					}
				}
			}
		}

		return luma;
	}

	// --------------------------------------------------
	public static CoeffBlocks[][] readChroma(CoeffBlocks[][] chroma, IBitReader reader, int chromaArrayType,
			int CodedBlockPatternLuma, final int CodedBlockPatternChroma) {
		// chroma[0] holds the DC blocks and chroma[1] the AC blocks, one entry per chroma
		// component.
		final CoeffBlocks[] dc = chroma[0];
		final CoeffBlocks[] ac = chroma[1];

		// significant 2x2 dc
		if ((CodedBlockPatternChroma & 3/* 0x03 */) != 0) {
			{
				CoeffBlocks dc0 = null;

				// Chroma DC uses the fixed table for nC -1 and holds at most 4 coefficients;
				// unlike AC blocks, its token is stored even when it has no coefficients.
				final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader, DecoderConfiguration.TREE_NC_M1);

				if (coeff_token.totalCoeff > 0) {
					(dc0 = dc[0]).tokens[0] = coeff_token;
					dc0.levels[0] = readCoeff(dc0.levels[0], reader, coeff_token, 4,
							DecoderConfiguration.TREES_TOTAL_ZEROS_CHROMA_DC_2x2);
				} else {
					dc[0].tokens[0] = coeff_token;
				}
			}
			{
				CoeffBlocks dc1 = null;

				final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader, DecoderConfiguration.TREE_NC_M1);

				if (coeff_token.totalCoeff > 0) {
					(dc1 = dc[1]).tokens[0] = coeff_token;
					dc1.levels[0] = readCoeff(dc1.levels[0], reader, coeff_token, 4,
							DecoderConfiguration.TREES_TOTAL_ZEROS_CHROMA_DC_2x2);
				} else {
					dc[1].tokens[0] = coeff_token;
				}
			}
		}

		// significant 2x2 ac
		if ((CodedBlockPatternChroma & 2/* 0x02 */) != 0) {
			// AC blocks are read only for chroma pattern 2, four blocks of Cb and then four of Cr,
			// at most 15 coefficients each since the DC is separate.
			for (int iCbCr = 0; iCbCr < 2; iCbCr++) {
				final CoeffTokenVlc[] tokens = ac[iCbCr].tokens;
				final int[][][] levels = ac[iCbCr].levels;

				for (int i4x4 = 0; i4x4 < 4; i4x4++) {
					final CoeffTokenVlc coeff_token = (CoeffTokenVlc) readCE(reader,
							DecoderConfiguration.getCoeffTokenTree(i4x4, tokens, Configuration.LEFT_NEIGHBOUR_2x2,
									Configuration.TOP_NEIGHBOUR_2x2));
					if (coeff_token.totalCoeff != 0) {
						tokens[i4x4] = coeff_token;

						levels[i4x4] = readCoeff(levels[i4x4], reader, coeff_token, 15,
								DecoderConfiguration.TREES_TOTAL_ZEROS_4x4);
					}
				}
			}
		}

		return chroma;
	}

	/**
	 * intra_chroma_pred_mode is coded only for ChromaArrayType 1 and 2; otherwise 0 is returned
	 * and nothing is read.
	 */
	public static int readChromaPredMode(IBitReader reader, int chromaArrayType) {
		switch (chromaArrayType) {
			default:
				return 0;
			case /* ChromaArrayType == */1:
			case /* ChromaArrayType == */2:
				return readUE(reader);
		}
	}

	/**
	 * Reads the levels and runs of a residual block.
	 * 
	 * @see H.264 9.2 CAVLC parsing process for transform coefficient levels
	 * 
	 * @param coeffs
	 * @param reader
	 *            <code>IBitReader</code>
	 * @param coeffToken
	 * @param maxNumCoeff
	 *            <code>MaxNumCoeff</code>
	 * @param totalZerosTrees
	 * @return coefficients array {@code [][]}
	 */
	public static int[][] readCoeff(int[][] coeffs, IBitReader reader, final CoeffTokenVlc coeffToken,
			final int maxNumCoeff, final BinaryTree[] totalZerosTrees) {
		final int totalCoeff = coeffToken.totalCoeff;
		final int trailingOnes = coeffToken.trailingOnes;

		// Row 0 receives levels and row 1 runs, in the order CAVLC codes them, highest frequency
		// first. A reused array must have at least totalCoeff entries per row; its first
		// totalCoeff entries are cleared so that runs never read come out as 0.
		if (coeffs == null) {
			coeffs = new int[2][totalCoeff];
		} else {
			final int[] coeffs0 = coeffs[0];
			final int[] coeffs1 = coeffs[1];
			for (int i = 0; i < totalCoeff; i++) {
				coeffs0[i] = 0;
				coeffs1[i] = 0;
			}
		}

		// level.length = runBefore.length
		final int[] level = coeffs[0];

		if (trailingOnes > 0) {
			for (int i = 0; i < trailingOnes; i++) {
				// Trailing ones carry only a sign bit: 0 gives +1 and 1 gives -1.
				level[i] = 1 - (reader.readBit() << 1);
			}
		}

		if (trailingOnes < totalCoeff) {
			int levelCode;

			// suffixLength starts at 1 when there are more than 10 coefficients and fewer than 3
			// trailing ones, otherwise at 0.
			int suffixLength = totalCoeff > 10 && trailingOnes < 3 ? 1 : 0;

			for (int i = trailingOnes; i < totalCoeff; i++) {

				final int level_prefix = readZeroBitCount(reader);
				// The shifted part caps level_prefix at 15; larger prefixes add the rest through
				// the suffix branches below.
				levelCode = Math.min(15, level_prefix) << suffixLength;

				// Prefixes below 14 carry suffixLength suffix bits, none when suffixLength is 0.
				if (level_prefix < 14) {
					if (suffixLength > 0) {
						levelCode += reader.readBits(suffixLength);
					}
				} else {
					// With suffixLength 0, prefix 14 carries a 4-bit suffix and prefix 15 a 12-bit
					// suffix plus 15; longer prefixes read prefix - 3 bits and add 15 plus (1 <<
					// (prefix - 3)) - 4096.
					if (suffixLength == 0) {
						switch (level_prefix) {
							case 14:
								levelCode += reader.readBits(4);
								break;
							case 15:
								levelCode += reader.readBits(level_prefix - 3) + 15;
								break;
							default:
								levelCode += reader.readBits(level_prefix - 3) + 15 + (1 << (level_prefix - 3)) - 4096;
								break;
						}
					} else {
						// With a non-zero suffixLength, prefix 14 reads suffixLength bits as
						// usual; prefix 15 and longer read prefix - 3 bits, longer ones also
						// adding (1 << (prefix - 3)) - 4096.
						switch (level_prefix) {
							case 14:
								levelCode += reader.readBits(suffixLength);
								break;
							case 15:
								levelCode += reader.readBits(level_prefix - 3);
								break;
							default:
								levelCode += reader.readBits(level_prefix - 3) + (1 << (level_prefix - 3)) - 4096;
								break;
						}
					}
				}

				// When fewer than 3 trailing ones precede it, the first remaining level cannot be
				// plus or minus 1, so its code is shifted up by 2.
				if (i == trailingOnes && trailingOnes < 3) {
					levelCode += 2;
				}

				// Even codes map to positive and odd codes to negative levels: 0 to 1, 1 to -1, 4
				// to 3, 5 to -3. E.g. one trailing one, prefix 2 and suffixLength 0 give 2 + 2 =
				// 4, so level 3.
				level[i] = (levelCode & 1) == 0 ? (levelCode + 2) >> 1 : (-levelCode - 1) >> 1;

				// After the first level suffixLength is at least 1, and it grows by one, up to 6,
				// when the magnitude exceeds 3 << (suffixLength - 1); the level 3 above leaves it
				// at 1, as 3 > 3 is false.
				if (suffixLength == 0) {
					suffixLength = 1;
				}

				if (Math.abs(level[i]) > (3 << (suffixLength - 1)) && suffixLength < 6) {
					suffixLength++;
				}
			}
		}

		// total_zeros is coded only when fewer than maxNumCoeff coefficients are present, using
		// the tree for totalCoeff - 1, so totalCoeff must be at least 1.
		int zerosLeft = (totalCoeff < maxNumCoeff) ? ((Integer) readCE(reader, totalZerosTrees[totalCoeff - 1]))
				.intValue() : 0;
		// With no zeros every run stays 0 from the clearing above.
		if (zerosLeft == 0) {
			return coeffs;
		}

		final int[] run = coeffs[1];

		// run_before is read for all but the last coefficient while zeros remain, using tree
		// zerosLeft - 1 capped at 6; the zeros left belong to the last coefficient. E.g. 3
		// coefficients, total_zeros 2 and a first run of 2 leave zerosLeft 0, so run[1] and run[2]
		// are 0.
		for (int i = 0, n = totalCoeff - 1; i < n & zerosLeft > 0; i++) {
			final int runBefore = run[i] = ((Integer) readCE(reader,
					DecoderConfiguration.TREES_RUN_BEFORE[(zerosLeft > 7) ? 6 : zerosLeft - 1])).intValue();
			zerosLeft -= runBefore;
		}

		run[totalCoeff - 1] = zerosLeft;

		return coeffs;
	}

	/**
	 * H.264 sequence_parameter_set_rbsp
	 * 
	 * @see H.264 7.3.2.1 Sequence parameter set RBSP syntax
	 * @param reader
	 *            the {@code IBitReader} to read from
	 * @return <code>SequenceParameterSet</code>
	 */
	public static SequenceParameterSet readSequenceParameterSet(IBitReader reader) {
		// Fields are read in syntax order into a new SPS; the high-profile fields first get
		// defaults, 4:2:0 chroma and 8-bit depth, so other profiles still have them set.
		final SequenceParameterSet sps = new SequenceParameterSet();

		sps.profile_idc = reader.readByte();

		// constraint_flags keeps the whole byte of constraint flags and reserved bits.
		sps.constraint_flags = reader.readByte();
		sps.level_idc = reader.readByte();

		sps.seq_parameter_set_id = readUE(reader);

		sps.chroma_format_idc = 1;
		sps.separate_colour_plane_flag = 0;
		sps.bit_depth_luma_minus8 = 0;
		sps.bit_depth_chroma_minus8 = 0;
		sps.qpprime_y_zero_transform_bypass_flag = 0;
		// The listed profile_idc values carry chroma format, bit depths, transform bypass and
		// optional scaling matrices; other profiles go straight to log2_max_frame_num_minus4.
		switch (sps.profile_idc) {
			case 44:
			case 83:
			case 86:
			case 100:
			case 110:
			case 122:
			case 244:
				sps.chroma_format_idc = readUE(reader);
				if (sps.chroma_format_idc == 3) {
					sps.separate_colour_plane_flag = reader.readBit();
				}
				sps.bit_depth_luma_minus8 = readUE(reader);
				sps.bit_depth_chroma_minus8 = readUE(reader);
				sps.qpprime_y_zero_transform_bypass_flag = reader.readBit();
				// SPS scaling matrices always include the 8x8 lists.
				sps.scaling_matrix = reader.readBit() == 0 ? null : readScalingMatrix(reader, sps.chroma_format_idc);
		}

		sps.log2_max_frame_num_minus4 = readUE(reader);

		sps.pic_order_cnt_type = readUE(reader);

		sps.delta_pic_order_always_zero_flag = 0;
		// Type 0 codes an lsb width, type 1 a cycle of offsets, and type 2 nothing more.
		switch (sps.pic_order_cnt_type) {
			case 0:
				sps.log2_max_pic_order_cnt_lsb_minus4 = readUE(reader);
				break;
			case 1:
				sps.delta_pic_order_always_zero_flag = reader.readBit();
				sps.offset_for_non_ref_pic = readSE(reader);
				sps.offset_for_top_to_bottom_field = readSE(reader);
				// The cycle length is checked against 0 to 255 before it sizes an array, so a
				// corrupt value throws IllegalArgumentException instead of allocating.
				sps.num_ref_frames_in_pic_order_cnt_cycle = checkRange(readUE(reader), 0, 255);
				sps.offset_for_ref_frame = new int[sps.num_ref_frames_in_pic_order_cnt_cycle];
				for (int i = 0; i < sps.num_ref_frames_in_pic_order_cnt_cycle; i++) {
					sps.offset_for_ref_frame[i] = readSE(reader);
				}
		}

		sps.num_ref_frames = readUE(reader);
		sps.gaps_in_frame_num_value_allowed_flag = reader.readBit();
		sps.pic_width_in_mbs_minus1 = readUE(reader);
		sps.pic_height_in_map_units_minus1 = readUE(reader);
		sps.frame_mbs_only_flag = reader.readBit();

		sps.mb_adaptive_frame_field_flag = 0;
		if (sps.frame_mbs_only_flag == 0) {
			sps.mb_adaptive_frame_field_flag = reader.readBit();
		}

		sps.direct_8x8_inference_flag = reader.readBit();

		sps.frame_crop_offset = reader.readBit() == 0 ? null : readFrameCropOffset(reader);

		sps.vui_parameters = reader.readBit() == 0 ? null : readVuiParameters(reader);

		// init is called only after every field, VUI included, is set, so whatever it derives sees
		// the complete set.
		sps.init();

		// rbsp_trailing_bits are consumed by aligning to the next byte boundary; their value is
		// not checked.
		readTrailingBits(reader);

		return sps;
	}

	public static SequenceParameterSet.ScalingMatrix readScalingMatrix(IBitReader reader, int chroma_format_idc) {
		// The public form always includes 8x8 lists, as an SPS does.
		return readScalingMatrix(reader, chroma_format_idc, 1);
	}

	private static SequenceParameterSet.ScalingMatrix readScalingMatrix(IBitReader reader, int chroma_format_idc,
			int transform_8x8_mode_flag) {
		final SequenceParameterSet.ScalingMatrix scalingMatrix = new SequenceParameterSet.ScalingMatrix(chroma_format_idc);

		// The list count is 6 4x4 lists plus, when transform_8x8_mode_flag is 1, 2 8x8 lists or 6
		// for chroma_format_idc 3; e.g. 4:2:0 gives 8, 4:4:4 gives 12, and a PPS with the flag 0
		// gives 6.
		final int n = 6 + ((chroma_format_idc != 3) ? 2 : 6) * transform_8x8_mode_flag;

		for (int i = 0; i < n; i++) {
			if (reader.readBit() != 0/* seq_scaling_list_present_flag */) {
				// Indices 0 to 5 are 4x4 lists of 16 entries and 6 on are 8x8 lists of 64; a list
				// whose present flag is 0 stays unset.
				if (i < 6) {
					scalingMatrix.scalingList4x4[i] = readScalingList(reader, 16);
				} else {
					scalingMatrix.scalingList8x8[i - 6] = readScalingList(reader, 64);
				}
			}
		}

		return scalingMatrix;
	}

	/*
	 * (x + 256) & 255 takes the next scale modulo 256.
	 */
	public static SequenceParameterSet.ScalingList readScalingList(IBitReader reader, final int size) {
		final int[] scalingList = new int[size];

		boolean useDefaultScalingMatrixFlag = false;
		int delta_scale = 0;
		int lastScale = 8;
		int nextScale = 8;

		// Each delta updates nextScale modulo 256, e.g. lastScale 8 with delta -10 gives 254; once
		// nextScale is 0 no more deltas are read and every later entry repeats the last value.
		for (int i = 0; i < size; i++) {
			if (nextScale != 0/* scale loop */) {
				delta_scale = readSE(reader);
				nextScale = (lastScale + delta_scale + 256) & 255;
				// A 0 reached at the first entry signals the default matrix, and the list then
				// holds 8 in every entry.
				useDefaultScalingMatrixFlag = (i == 0) && (nextScale == 0);
			}

			scalingList[i] = (nextScale == 0) ? lastScale : nextScale;
			lastScale = scalingList[i];
		}

		return new SequenceParameterSet.ScalingList(scalingList, useDefaultScalingMatrixFlag);
	}

	/**
	 * The four crop offsets are read in the order left, right, top, bottom.
	 */
	public static SequenceParameterSet.FrameCropOffset readFrameCropOffset(IBitReader reader) {
		final int left = readUE(reader);
		final int right = readUE(reader);
		final int top = readUE(reader);
		final int bottom = readUE(reader);

		return new SequenceParameterSet.FrameCropOffset(left, right, top, bottom);
	}

	public static SequenceParameterSet.VuiParameters readVuiParameters(IBitReader reader) {
		final SequenceParameterSet.VuiParameters vuip = new SequenceParameterSet.VuiParameters();

		// aspect_ratio_idc 255, Extended_SAR, is followed by an explicit 16-bit width and height.
		vuip.aspect_ratio_info_present_flag = reader.readBit();
		if (vuip.aspect_ratio_info_present_flag != 0) {
			vuip.aspect_ratio_idc = reader.readByte();
			if (vuip.aspect_ratio_idc == 255) {
				vuip.sar_width = reader.readBits(16);
				vuip.sar_height = reader.readBits(16);
			}
		}

		vuip.overscan_info_present_flag = reader.readBit();
		if (vuip.overscan_info_present_flag != 0) {
			vuip.overscan_appropriate_flag = reader.readBit();
		}

		// Each optional group is read when its present flag is 1 and is null otherwise, in syntax
		// order.
		vuip.video_signal_type = reader.readBit() == 0 ? null : readVideoSignalType(reader);

		vuip.chroma_loc_info = reader.readBit() == 0 ? null : readChromaLocInfo(reader);

		vuip.timing_info = reader.readBit() == 0 ? null : readTimingInfo(reader);

		vuip.nal_hrd_parameters = reader.readBit() == 0 ? null : readHrdParameters(reader);

		vuip.vcl_hrd_parameters = reader.readBit() == 0 ? null : readHrdParameters(reader);

		// low_delay_hrd_flag exists only when at least one of the two HRD sets is present.
		if (vuip.nal_hrd_parameters != null || vuip.vcl_hrd_parameters != null) {
			vuip.low_delay_hrd_flag = reader.readBit();
		}

		vuip.pic_struct_present_flag = reader.readBit();

		vuip.bitstream_restriction = reader.readBit() == 0 ? null : readBitstreamRestriction(reader);

		return vuip;
	}

	public static SequenceParameterSet.VuiParameters.VideoSignalType readVideoSignalType(IBitReader reader) {
		final SequenceParameterSet.VuiParameters.VideoSignalType vst = new SequenceParameterSet.VuiParameters.VideoSignalType();

		vst.video_format = reader.readBits(3);
		vst.video_full_range_flag = reader.readBit();
		vst.colour_description = reader.readBit() == 0 ? null : readColourDescription(reader);

		return vst;
	}

	public static SequenceParameterSet.VuiParameters.VideoSignalType.ColourDescription readColourDescription(
			IBitReader reader) {
		final SequenceParameterSet.VuiParameters.VideoSignalType.ColourDescription cd = new SequenceParameterSet.VuiParameters.VideoSignalType.ColourDescription();

		cd.colour_primaries = reader.readByte();
		cd.transfer_characteristics = reader.readByte();
		cd.matrix_coefficients = reader.readByte();

		return cd;
	}

	public static SequenceParameterSet.VuiParameters.ChromaLocInfo readChromaLocInfo(IBitReader reader) {
		final SequenceParameterSet.VuiParameters.ChromaLocInfo cli = new SequenceParameterSet.VuiParameters.ChromaLocInfo();

		cli.chroma_sample_loc_type_top_field = readUE(reader);
		cli.chroma_sample_loc_type_bottom_field = readUE(reader);

		return cli;
	}

	public static SequenceParameterSet.VuiParameters.TimingInfo readTimingInfo(IBitReader reader) {
		final SequenceParameterSet.VuiParameters.TimingInfo ti = new SequenceParameterSet.VuiParameters.TimingInfo();

		// Each 32-bit field is built from its top bit shifted into bit 31 plus the low 31 bits, so
		// values of 2^31 or more come out negative as an int, e.g. 0x80000001 as Integer.MIN_VALUE
		// + 1.
		ti.num_units_in_tick = (reader.readBit() << 31) + reader.readBits(31);
		ti.time_scale = (reader.readBit() << 31) + reader.readBits(31);
		ti.fixed_frame_rate_flag = reader.readBit();

		return ti;
	}

	public static SequenceParameterSet.VuiParameters.HrdParameters readHrdParameters(IBitReader reader) {
		final SequenceParameterSet.VuiParameters.HrdParameters hrdp = new SequenceParameterSet.VuiParameters.HrdParameters();

		// cpb_cnt_minus1 is limited to 0 to 31 before it sizes the three per-CPB arrays.
		hrdp.cpb_cnt_minus1 = checkRange(readUE(reader), 0, 31);
		hrdp.bit_rate_scale = reader.readBits(4);
		hrdp.cpb_size_scale = reader.readBits(4);

		hrdp.bit_rate_value_minus1 = new int[hrdp.cpb_cnt_minus1 + 1];
		hrdp.cpb_size_value_minus1 = new int[hrdp.cpb_cnt_minus1 + 1];
		hrdp.cbr_flag = new int[hrdp.cpb_cnt_minus1 + 1];

		for (int i = 0; i < hrdp.bit_rate_value_minus1.length; i++) {
			hrdp.bit_rate_value_minus1[i] = readUE(reader);
			hrdp.cpb_size_value_minus1[i] = readUE(reader);
			hrdp.cbr_flag[i] = reader.readBit();
		}

		// The four lengths take 5 bits each; the delay lengths are kept minus one, and SEI parsing
		// adds the one back.
		hrdp.initial_cpb_removal_delay_length_minus1 = reader.readBits(5);
		hrdp.cpb_removal_delay_length_minus1 = reader.readBits(5);
		hrdp.dpb_output_delay_length_minus1 = reader.readBits(5);
		hrdp.time_offset_length = reader.readBits(5);

		return hrdp;
	}

	public static SequenceParameterSet.VuiParameters.BitstreamRestriction readBitstreamRestriction(IBitReader reader) {
		final SequenceParameterSet.VuiParameters.BitstreamRestriction br = new SequenceParameterSet.VuiParameters.BitstreamRestriction();

		br.motion_vectors_over_pic_boundaries_flag = reader.readBit();
		br.max_bytes_per_pic_denom = readUE(reader);
		br.max_bits_per_mb_denom = readUE(reader);
		br.log2_max_mv_length_horizontal = readUE(reader);
		br.log2_max_mv_length_vertical = readUE(reader);
		br.num_reorder_frames = readUE(reader);
		br.max_dec_frame_buffering = readUE(reader);

		return br;
	}

	public static SequenceParameterSetX readSequenceParameterSetX(IBitReader reader) {
		final SequenceParameterSetX spsx = new SequenceParameterSetX();

		spsx.seq_parameter_set_id = readUE(reader);
		// The alpha fields follow only for a non-zero aux_format_idc.
		spsx.aux_format_idc = readUE(reader);
		if (spsx.aux_format_idc != 0) {
			spsx.bit_depth_aux_minus8 = readUE(reader);
			spsx.alpha_incr_flag = reader.readBit();
			spsx.alpha_opaque_value = reader.readBits(spsx.bit_depth_aux_minus8 + 1);
			spsx.alpha_transparent_value = reader.readBits(spsx.bit_depth_aux_minus8 + 1);
		}
		spsx.additional_extension_flag = reader.readBit();

		readTrailingBits(reader);

		return spsx;
	}

	/**
	 * Reads pic_parameter_set_rbsp; the extension fields and init need the SPS named by
	 * seq_parameter_set_id, which must already be in the container.
	 */
	public static PictureParameterSet readPictureParameterSet(IBitReader reader, INalUnitContainer container) {
		final PictureParameterSet pps = new PictureParameterSet();

		pps.pic_parameter_set_id = readUE(reader);
		pps.seq_parameter_set_id = readUE(reader);
		pps.entropy_coding_mode_flag = reader.readBit();
		pps.pic_order_present_flag = reader.readBit();
		// num_slice_groups_minus1 is limited to 0 to 7 before it sizes arrays.
		pps.num_slice_groups_minus1 = checkRange(readUE(reader), 0, 7);
		pps.slice_group_map_type = 0;
		if (pps.num_slice_groups_minus1 > 0) {
			pps.slice_group_map_type = readUE(reader);
			// Map type 0 has a run length per group, 2 a rectangle per group except the last, 3 to
			// 5 a direction and change rate, and 6 an explicit group id per map unit; other types,
			// such as 1, carry nothing more.
			switch (pps.slice_group_map_type) {
				case 0:
					pps.run_length_minus1 = new int[pps.num_slice_groups_minus1 + 1];
					for (int i = 0; i < pps.run_length_minus1.length; i++) {
						pps.run_length_minus1[i] = readUE(reader);
					}
					break;
				case 2:
					pps.top_left = new int[pps.num_slice_groups_minus1];
					pps.bottom_right = new int[pps.num_slice_groups_minus1];
					for (int i = 0; i < pps.top_left.length; i++) {
						pps.top_left[i] = readUE(reader);
						pps.bottom_right[i] = readUE(reader);
					}
					break;
				case 3:
				case 4:
				case 5:
					pps.slice_group_change_direction_flag = reader.readBit();
					pps.slice_group_change_rate_minus1 = readUE(reader);
					break;
				case 6:
					// The map unit count is bounded by the bits left in the reader, as each id
					// takes at least one bit, so a corrupt value throws instead of allocating a
					// huge array.
					pps.pic_size_in_map_units_minus1 = checkRange(readUE(reader), 0, reader.getAvailableBits());
					pps.slice_group_id = new int[pps.pic_size_in_map_units_minus1 + 1];

					// Each id takes Ceil(Log2(num_slice_groups)) bits: 2 groups use 1, 3 or 4 use
					// 2, and 5 to 8 use 3.
					int numberBitsPerSliceGroupId = 1;
					if (pps.num_slice_groups_minus1 + 1 > 4) {
						numberBitsPerSliceGroupId = 3;
					} else if (pps.num_slice_groups_minus1 + 1 > 2) {
						numberBitsPerSliceGroupId = 2;
					}

					for (int i = 0; i < pps.slice_group_id.length; i++) {
						pps.slice_group_id[i] = reader.readBits(numberBitsPerSliceGroupId);
					}
					break;
			}
		}

		pps.num_ref_idx_l0_active_minus1 = readUE(reader);
		pps.num_ref_idx_l1_active_minus1 = readUE(reader);

		pps.weighted_pred_flag = reader.readBit();
		pps.weighted_bipred_idc = reader.readBits(2);

		pps.pic_init_qp_minus26 = readSE(reader);
		pps.pic_init_qs_minus26 = readSE(reader);
		pps.chroma_qp_index_offset = readSE(reader);

		pps.deblocking_filter_control_present_flag = reader.readBit();
		pps.constrained_intra_pred_flag = reader.readBit();
		pps.redundant_pic_cnt_present_flag = reader.readBit();

		// Defaults for when the optional tail is absent: no 8x8 transform and a second chroma
		// offset equal to the first.
		pps.transform_8x8_mode_flag = 0;
		pps.second_chroma_qp_index_offset = pps.chroma_qp_index_offset;

		// The optional tail is read only when data remains that is not just rbsp_trailing_bits.
		if (!checkIfTrailingBitsFollows(reader) && hasMoreData(reader)) {
			pps.transform_8x8_mode_flag = reader.readBit();
			// PPS scaling matrices include 8x8 lists only when transform_8x8_mode_flag is set.
			pps.scaling_matrix = reader.readBit() == 0 ? null : readScalingMatrix(reader,
					container.getSequenceParameterSet(pps.seq_parameter_set_id).chroma_format_idc,
					pps.transform_8x8_mode_flag);
			pps.second_chroma_qp_index_offset = readSE(reader);
		}

		pps.init(container.getSequenceParameterSet(pps.seq_parameter_set_id));

		readTrailingBits(reader);

		return pps;
	}

	public static SupplementalEnhancementInformation readSupplementalEnhancementInformation(IBitReader reader,
			INalUnitContainer container) {
		// Parses the header of one SEI message and, for payload types 0, 1, 5 and 6, reads its
		// fields to move the reader past them.
		final SupplementalEnhancementInformation sei = new SupplementalEnhancementInformation();

		int payloadType = 0;
		// payloadType and payloadSize each consist of 0xFF bytes adding 255 apiece plus a final
		// byte; e.g. FF 05 gives 260.
		while (reader.showBits(8) == 0xff) {
			payloadType += reader.readByte();
		}
		payloadType += reader.readByte();

		int payloadSize = 0;
		while (reader.showBits(8) == 0xff) {
			payloadSize += reader.readByte();
		}
		payloadSize += reader.readByte();

		switch (payloadType) {
			default:
				// Types below 36 without a branch print a message; their payload is not read.
				if (payloadType < 36) {
					System.out.println("Payload type: " + payloadType + " is not supported");
				}
				break;
			// Buffering period: for each CPB of the NAL and then the VCL HRD, an initial removal
			// delay and offset of initial_cpb_removal_delay_length_minus1 + 1 bits each.
			case 0: {
				final int seq_parameter_set_id = readUE(reader);
				final SequenceParameterSet sps = container.getSequenceParameterSet(seq_parameter_set_id);

				// H.264 Annex D.2.2
				if (sps != null && sps.vui_parameters != null) {
					if (sps.vui_parameters.nal_hrd_parameters != null) {
						final int len = sps.vui_parameters.nal_hrd_parameters.initial_cpb_removal_delay_length_minus1 + 1;
						for (int i = 0, n = sps.vui_parameters.nal_hrd_parameters.cpb_cnt_minus1 + 1; i < n; i++) {
							// read initial_cpb_removal_delay[ i ]
							reader.readBits(len);
							// read initial_cpb_removal_delay_offset[ i ]
							reader.readBits(len);
						}
					}
					if (sps.vui_parameters.vcl_hrd_parameters != null) {
						final int len = sps.vui_parameters.vcl_hrd_parameters.initial_cpb_removal_delay_length_minus1 + 1;
						for (int i = 0, n = sps.vui_parameters.vcl_hrd_parameters.cpb_cnt_minus1 + 1; i < n; i++) {
							// read initial_cpb_removal_delay[ i ]
							reader.readBits(len);
							// read initial_cpb_removal_delay_offset[ i ]
							reader.readBits(len);
						}
					}
				}
				break;
			}
			// Picture timing: removal and output delays appear only when that SPS has NAL HRD
			// parameters, then pic_struct and its clock timestamps when pic_struct_present_flag is
			// set.
			case 1: {
				// uses the sequence parameter set with id 0
				final SequenceParameterSet sps = container.getSequenceParameterSet(0);

				final SequenceParameterSet.VuiParameters vui_parameters = sps == null ? null : sps.vui_parameters;
				final boolean cpbDpbDelaysPresentFlag = vui_parameters == null ? false
						: vui_parameters.nal_hrd_parameters == null ? false : true;

				if (cpbDpbDelaysPresentFlag) {
					final int len = sps.vui_parameters.nal_hrd_parameters.cpb_removal_delay_length_minus1 + 1;
					// read cpb_removal_delay
					reader.readBits(len);
					// read dpb_output_delay
					reader.readBits(sps.vui_parameters.nal_hrd_parameters.dpb_output_delay_length_minus1 + 1);
				}

				if (vui_parameters != null && vui_parameters.pic_struct_present_flag != 0) {
					final int pic_struct = reader.readBits(4);
					// NUM_CLOCK_TS gives the number of clock timestamps for each 4-bit pic_struct.
					for (int i = 0, n = NUM_CLOCK_TS[pic_struct]; i < n; i++) {
						final int clock_timestamp_flag = reader.readBit();
						if (clock_timestamp_flag != 0) {
							reader.readBits(2);// ct_type
							reader.readBit();// nuit_field_based_flag
							reader.readBits(5);// counting_type
							final int full_timestamp_flag = reader.readBit();
							reader.readBit();// discontinuity_flag
							reader.readBit();// cnt_dropped_flag
							reader.readByte();// n_frames
							int seconds_value = 0;
							int minutes_value = 0;
							int hours_value = 0;
							// With full_timestamp_flag, seconds, minutes and hours are all
							// present; otherwise each is preceded by its own flag and a later one
							// appears only if the earlier one did.
							if (full_timestamp_flag != 0) {
								seconds_value = reader.readBits(6);
								minutes_value = reader.readBits(6);
								hours_value = reader.readBits(5);
							} else if (reader.readBit() != 0) {
								seconds_value = reader.readBits(6);
								if (reader.readBit() != 0) {
									minutes_value = reader.readBits(6);
									if (reader.readBit() != 0) {
										hours_value = reader.readBits(5);
									}
								}
							}
							// The time_offset width comes from the NAL HRD parameters and is 0
							// without them.
							final int time_offset_length = (vui_parameters.nal_hrd_parameters == null) ? 0
									: vui_parameters.nal_hrd_parameters.time_offset_length;
							if (time_offset_length > 0) {
								reader.readBits(time_offset_length);// time_offset
							}
						}
					}
				}

				break;
			}
			case 5: {
				// UUID
				for (int i = 0; i < 16; i++) {
					reader.readByte();
				}

				final byte[] user_data = new byte[checkRange(payloadSize - 16, 0, reader.getAvailableBits() >> 3)];
				for (int i = 0; i < user_data.length; i++) {
					user_data[i] = (byte) reader.readByte();
				}
				break;
			}
			case 6: {
				// Recovery point fields are read in syntax order.
				readUE(reader);// recovery_frame_cnt
				reader.readBit();// exact_match_flag
				reader.readBit();// broken_link_flag
				reader.readBits(2);// changing_group_slice_idc
				break;
			}
		}

		return sei;
	}

	/**
	 * One entry for each 4-bit pic_struct value, so any value read stays inside the table; values
	 * 9 to 15 give no timestamps.
	 */
	private static final byte[] NUM_CLOCK_TS = { 1, 1, 1, 2, 2, 3, 3, 2, 3, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * The 3-bit primary_pic_type is followed by alignment to the byte boundary.
	 */
	public static int readAccessUnitDelimiter(IBitReader reader) {
		final int primary_pic_type = reader.readBits(3);

		readTrailingBits(reader);

		return primary_pic_type;
	}

	public static void readSliceTrailingBits(IBitReader reader) {
		readTrailingBits(reader);
	}

	public static boolean checkIfTrailingBitsFollows(IBitReader reader) {
		// Tests whether the bits left begin with rbsp_trailing_bits, a 1 followed by zeros to the
		// byte boundary; e.g. with 13 bits left the next 5 must be 10000, and when byte aligned
		// the next byte must be 0x80.
		final int abits = reader.getAvailableBits();

		final int bits = abits & 7;
		if (bits == 0) {
			return reader.showBits(8) == 0x80;
		}

		final int value = reader.showBits(bits);
		final boolean isRbspTrailingBits = value == 1 << (bits - 1);
		if (!isRbspTrailingBits) {
			return false;
		}

		if (abits < 8) {
			return true;
		}

		if (abits < 32 && isRbspTrailingBits) {
			return false;
		}

		return isRbspTrailingBits;
	}

	public static void readTrailingBits(IBitReader reader) {
		// Only aligns to the next byte; the stop bit and zero bits are skipped, not checked.
		reader.doByteAlignment();
	}

	public static boolean hasMoreData(IBitReader reader) {
		// More than 8 bits left always counts as more data; with 1 to 8 left the data ends exactly
		// when they are a 1 followed by zeros, e.g. 100 is the stop bit while 101 is data; 0 bits
		// left is no data.
		final int available = reader.getAvailableBits();
		if (available > 8) {
			return true;
		}
		return available == 0 ? false
				: reader.showBits(available) != 1 << (available - 1); // not RBSP stop bit
	}

	/**
	 * Returns decoded context-adaptive entropy-coded element {@code Object}.
	 * 
	 * @param reader
	 *            the {@code IBitReader} to read from
	 * @param tree
	 *            {@code BinaryTree} which is not to be altered
	 * @return decoded entity {@code Object}
	 * 
	 * @see IBitReader
	 * @see BinaryTree
	 */
	public static Object readCE(final IBitReader reader, BinaryTree tree) {
		// Walks the tree from its root, one bit per level, until a node with a value; only the
		// local reference moves, so the shared tree itself is not changed.
		Object value;
		do {
			final int bit = reader.readBit();
			tree = tree.getChild(bit);
		} while ((value = tree.value) == null);

		return value;
	}

	// --------------------------------------------------
	public final static int readInterME(IBitReader reader, SliceData slice) {
		// H.264 Table 9-4 - Assignment of codeNum to values of coded_block_pattern
		return slice.header.sps.inter_me_mapping[readUE(reader)]; // Table 9-4, coded_block_pattern(inter)
	}

	// --------------------------------------------------
	public final static int readIntraME(IBitReader reader, SliceData slice) {
		// H.264 Table 9-4 - Assignment of codeNum to values of coded_block_pattern
		return slice.header.sps.intra_me_mapping[readUE(reader)]; // Table 9-4, coded_block_pattern(intra)
	}

	// --------------------------------------------------

	/**
	 * Returns signed Exp-Golomb-coded value
	 * 
	 * @param reader
	 *            the {@code IBitReader} to read from
	 * @return Exp-Golomb-coded signed value
	 * 
	 * @see H.264 9.1 Parsing process for Exp-Golomb codes
	 */
	public static int readSE(IBitReader reader) {
		// Maps codeNum k to (-1)^(k+1) times ceil(k/2): 0 to 0, 1 to 1, 2 to -1, 3 to 2, 4 to -2;
		// e.g. 3 gives (1 + 1) * (2 - 1) = 2.
		final int value = readUE(reader);
		return ((value >> 1) + (value & 1)) * (((value & 1) << 1) - 1);
	}

	/**
	 * Returns truncated Exp-Golomb-coded value
	 * 
	 * @param reader
	 *            the {@code IBitReader} to read from
	 * @param max
	 *            maximum value
	 * @return truncated Exp-Golomb-coded value
	 * 
	 * @see H.264 9.1 Parsing process for Exp-Golomb codes
	 */
	public static int readTE(IBitReader reader, int max) {
		// Ranges above 1 use plain ue(v); a range of 0 or 1 is a single inverted bit, so bit 1
		// reads as 0 and bit 0 as 1.
		return (max > 1) ? readUE(reader) : (~reader.readBit() & 0x1);
	}

	/**
	 * Returns unsigned Exp-Golomb-coded value
	 * 
	 * @param reader
	 *            the {@code IBitReader} to read from
	 * @return unsigned Exp-Golomb-coded value
	 * 
	 * @see H.264 9.1 Parsing process for Exp-Golomb codes
	 */
	public static int readUE(IBitReader reader) {
		// A leading 1 is codeNum 0. Otherwise the first zero plus those counted by
		// readZeroBitCount, which also consumes the terminating 1, give leadingZeroBits, and the
		// value is 2^leadingZeroBits - 1 plus that many suffix bits; e.g. 00101 gives 2 leading
		// zeros and 3 + 1 = 4.
		final int bit0 = reader.readBit();
		if (bit0 != 0) {
			return 0;
		}

		final int leadingZeroBits = 1 + readZeroBitCount(reader);
		return ((1 << leadingZeroBits) - 1) + reader.readBits(leadingZeroBits);
	}

	/**
	 * Guards several parsed counts and indices before they size arrays or index tables, throwing
	 * IllegalArgumentException with the value and bounds when out of range.
	 */
	private static int checkRange(final int value, final int min, final int max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException("Value " + value + " is out of range [" + min + ", " + max + "]");
		}
		return value;
	}

	/**
	 * Hidden constructor.
	 */
	private H264Reader() {
		super();
	}

}
