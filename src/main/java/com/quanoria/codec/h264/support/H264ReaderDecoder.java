/*
 * Parses CAVLC slice data macroblock by macroblock and decodes each one straight into the ycbcr
 * picture planes as it is read. readAndDecodeSliceData resets the decoder context and dispatches
 * on the slice type to the I, P or B loop. Each loop starts at the slice's first macroblock
 * address and walks next addresses until none remains or the reader has no more data, then stores
 * the last address handled in the slice. Each parsed macroblock is passed to the decoder context's
 * setMacroblock before the next address is read. Scratch state shared between steps (neighbours,
 * prediction buffer, qp, motion vectors) lives in the decoder context.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;
import com.quanoria.codec.h264.core.cavlc.mb.B;
import com.quanoria.codec.h264.core.cavlc.mb.CavlcMacroblock;
import com.quanoria.codec.h264.core.cavlc.mb.P;

public final class H264ReaderDecoder {

	/**
	 * Reads and decodes the slice data, dispatching on the slice type.
	 *
	 * @param reader
	 * @param slice
	 */
	public static SliceData readAndDecodeSliceData(final IBitReader reader, final SliceData slice, final H264ReaderContext readerContext, final byte[][] ycbcr, final H264DecoderContext decoderContext) {
		// Runs before any early return, so the decoder context is reset for this slice even when
		// no data is decoded.
		decoderContext.init(slice);

		// MBAFF slices are returned without reading any data.
		if (slice.mbaffFrameFlag) {
			// TODO implement
			return slice;
		}

		// An out-of-range slice_type would index past SLICE_TYPE, so such slices are returned
		// unread.
		if (slice.header.slice_type < 0 || slice.header.slice_type >= Configuration.SLICE_TYPE.length) {
			return slice;
		}

		switch (Configuration.SLICE_TYPE[slice.header.slice_type]) {
		case 0:
			return readAndDecodeSliceDataP(reader, slice, readerContext, ycbcr, decoderContext);
		case 1:
			return readAndDecodeSliceDataB(reader, slice, readerContext, ycbcr, decoderContext);
		case 2:
			return readAndDecodeSliceDataI(reader, slice, readerContext, ycbcr, decoderContext);
		}

		return slice;
	}

	/**
	 * Reads and decodes the data of an I slice.
	 *
	 * @param reader
	 * @param slice
	 */
	public static SliceData readAndDecodeSliceDataI(final IBitReader reader, final SliceData slice, final H264ReaderContext readerContext, final byte[][] ycbcr, final H264DecoderContext decoderContext) {
		int address = slice.getFirstMacroblockAddress();

		// An address outside addressCoordinates would fail the coordinate lookup inside the loop,
		// so the slice is returned without reading.
		if (address < 0 || address >= slice.header.sps.addressCoordinates.length) {
			return slice;
		}

		// The transform 8x8 mode flag only selects which macroblock parser is used; the two loops
		// are otherwise the same.
		if (slice.header.pps.transform_8x8_mode_flag == 0) {
			while (true) {
				//
				// process neighbours
				//

				int[] nma = slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address);
				// The first two of the four neighbour addresses supply mba and mbb for parsing;
				// all four are later passed to decodeI.
				CavlcMacroblock mba = (CavlcMacroblock)slice.getMacroblock(nma[0]);
				CavlcMacroblock mbb = (CavlcMacroblock)slice.getMacroblock(nma[1]);

				//
				// parse macroblock
				//

				CavlcMacroblock mb = H264Reader.readMacroblockI(reader, slice, readerContext, address, H264Reader.readUE(reader), mba, mbb);
				decoderContext.setMacroblock(slice, address, mb);
				
				//
				// decode macroblock
				//

				int xy = slice.header.sps.addressCoordinates[address];
				// addressCoordinates packs x into the high 16 bits and y into the low 16 bits, so
				// 0x00030002 gives x = 3 and y = 2.
				int x = (xy >> 16) & 0xFFFF;
				int y = (xy >>  0) & 0xFFFF;
				// The last argument is 0 here, 5 in P slices and 23 in B slices, matching the
				// mb.type thresholds those loops use to choose between the inter and intra paths.
				H264Decoder.decodeI(ycbcr, slice, decoderContext, mb, address, x, y, nma, decoderContext.qp, 0);

				int next = slice.getNextMacroblockAddress(address);

				// Stops at the last address of the slice or when no bits remain; address still
				// names the macroblock just decoded, which is what gets recorded.
				if (next < 0 || !H264Reader.hasMoreData(reader)) {
					break;
				}

				address = next;
			}
		} else {
			while (true) {
				//
				// process neighbours
				//

				int[] nma = slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address);
				CavlcMacroblock mba = (CavlcMacroblock)slice.getMacroblock(nma[0]);
				CavlcMacroblock mbb = (CavlcMacroblock)slice.getMacroblock(nma[1]);

				//
				// parse macroblock
				//

				CavlcMacroblock mb = H264Reader.readMacroblockI_Transform8x8Mode(reader, slice, readerContext, address, H264Reader.readUE(reader), mba, mbb);
				decoderContext.setMacroblock(slice, address, mb);

				//
				// decode macroblock
				//

				int xy = slice.header.sps.addressCoordinates[address];
				int x = (xy >> 16) & 0xFFFF;
				int y = (xy >>  0) & 0xFFFF;
				H264Decoder.decodeI(ycbcr, slice, decoderContext, mb, address, x, y, nma, decoderContext.qp, 0);

				int next = slice.getNextMacroblockAddress(address);

				if (next < 0 || !H264Reader.hasMoreData(reader)) {
					break;
				}

				address = next;
			}
		}
		slice.setLastMacroblockAddress(address);
		return slice;
	}

	/**
	 * Reads and decodes the data of a P slice.
	 *
	 * @param reader
	 * @param slice
	 */
	public static SliceData readAndDecodeSliceDataP(final IBitReader reader, final SliceData slice, final H264ReaderContext readerContext, final byte[][] ycbcr, final H264DecoderContext decoderContext) {
		int address = slice.getFirstMacroblockAddress();

		if (address < 0 || address >= slice.header.sps.addressCoordinates.length) {
			return slice;
		}

		while (true) {
			//
			// read runs of "P skipped macroblocks"
			//

			int mb_skip_run = H264Reader.readUE(reader);

			if (mb_skip_run > 0) {
				// Tracks the last skipped address, so that address rather than the following one
				// is recorded if the data ends right after the run.
				int last = address;
				for (int i = 0; i < mb_skip_run; i++) {
					// Each skipped macroblock is registered as P_SKIP, and its prediction is
					// copied into the picture only when predictP_Skip returns true.
					decoderContext.setSkipMacroblock(slice, address, H264Reader.P_SKIP);
					
					//
					// decode skipped macroblock
					//

					int xy = slice.header.sps.addressCoordinates[address];
					int x = (xy >> 16) & 0xFFFF;
					int y = (xy >>  0) & 0xFFFF;
					if (H264Prediction.predictP_Skip(x, y, slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address), decoderContext)) {
						decoderContext.copyPredictionToPicture(ycbcr, x, y);
					}

					int next = slice.getNextMacroblockAddress(address);
					// If the slice ends inside the run, the current skipped address is recorded as
					// last and nothing more is read.
					if (next < 0) {
						// no next macroblock address in the slice
						slice.setLastMacroblockAddress(address);
						return slice;
					}

					last = address;
					address = next;
				}
				// With consecutive addresses, a run of 3 starting at 10 skips 10, 11 and 12,
				// leaving last = 12 and address = 13; if no data follows, 12 is recorded.
				if (!H264Reader.hasMoreData(reader)) {
					slice.setLastMacroblockAddress(last);
					return slice;
				}
			}
			
			//
			// process neighbours
			//

			int[] nma = slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address);
			CavlcMacroblock mba = (CavlcMacroblock)slice.getMacroblock(nma[0]);
			CavlcMacroblock mbb = (CavlcMacroblock)slice.getMacroblock(nma[1]);

			//
			// parse macroblock
			//

			CavlcMacroblock mb = H264Reader.readMacroblockP(reader, slice, readerContext, address, H264Reader.readUE(reader), false, mba, mbb);

			//
			// decode macroblock
			//

			int xy = slice.header.sps.addressCoordinates[address];
			int x = (xy >> 16) & 0xFFFF;
			int y = (xy >>  0) & 0xFFFF;
			decoderContext.setMacroblock(slice, address, mb);

			// Types below 5 are predicted from motion data; all others take the intra path.
			if (mb.type < 5) {
				final P pmb =(P)mb;

				// predict and add macroblock predictions to
				// residual if any to compose prediction
				H264Prediction.predictP_(pmb.type, pmb.mvd_l0,
						pmb.sub_mb_type, x, y, nma[0] >= 0, nma[1] >= 0, nma[2] >= 0, nma[3] >= 0, decoderContext);

				// apply the residual

				final CoeffBlocks residualLuma = pmb.luma;

				if (residualLuma != null) {
					// With 4x4 transforms, all 16 luma blocks are checked. Only blocks with a
					// nonzero totalCoeff are rescaled into decoderContext.left and added to the
					// prediction at their MAP_4x4_IN_16x16 position.
					if (pmb.transform_size_8x8_flag == 0) {
						for (int i = 0; i < 16; i++) {
							CoeffTokenVlc coeffToken = residualLuma.tokens[i];
							if (coeffToken.totalCoeff != 0) {
								H264Decoder.performIDCT4x4add(decoderContext.prediction.y, H264Prediction.MAP_4x4_IN_16x16[i], H264Decoder.rescaleCoefficients4x4(decoderContext.left, 0, residualLuma.levels[i], coeffToken.totalCoeff, decoderContext.qp, decoderContext.rescaleLevel4x4));
							}
						}
					} else {
						// With 8x8 transforms, only the first four token entries are read, and
						// each is rescaled into a fresh 64-int buffer.
						for (int i = 0; i < 4; i++) {
							CoeffTokenVlc coeffToken = residualLuma.tokens[i];
							if (coeffToken.totalCoeff != 0) {
								H264Decoder.performIDCT8x8add(decoderContext.prediction.y, H264Prediction.MAP_8x8_IN_16x16[i], H264Decoder.rescaleCoefficients8x8(new int[64], 0, residualLuma.levels[i], coeffToken.totalCoeff, decoderContext.qp, decoderContext.rescaleLevel8x8));
							}
						}
					}
				}

				if (pmb.chroma != null) {
					H264Decoder.applyChromaResiduals(slice, decoderContext, decoderContext.qp, pmb.chroma);
				}

				// The prediction, which now holds the residual, is written to the picture only
				// after both luma and chroma have been applied.
				decoderContext.copyPredictionToPicture(ycbcr, x, y);
			} else {
				// set motion vector data to null for the intra macroblock
				decoderContext.copyMotionVector4x4(decoderContext.mvs0, x, y, MotionVector.NULL);

				// correct neighbour addresses for that macroblock
				nma[0] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[0], 5);
				// Both neighbour addresses are corrected with threshold 5 before intra decoding
				// uses them.
				nma[1] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[1], 5);
				H264Decoder.decodeI(ycbcr, slice, decoderContext, mb, address, x, y, nma, decoderContext.qp, 5);
			}

			int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !H264Reader.hasMoreData(reader)) {
				break;
			}

			address = next;
		}
		slice.setLastMacroblockAddress(address);
		return slice;
	}

	/**
	 * Reads and decodes the data of a B slice.
	 *
	 * @param reader
	 * @param slice
	 */
	public static SliceData readAndDecodeSliceDataB(final IBitReader reader, final SliceData slice, final H264ReaderContext readerContext, final byte[][] ycbcr, final H264DecoderContext decoderContext) {
		// Prints a fixed line to standard output every time a B slice is decoded.
		System.out.println("readAndDecodeSliceDataB readAndDecodeSliceDataB");

		int address = slice.getFirstMacroblockAddress();

		if (address < 0 || address >= slice.header.sps.addressCoordinates.length) {
			return slice;
		}

		while (true) {
			//
			// read runs of "B skipped macroblocks"
			//

			int mb_skip_run = H264Reader.readUE(reader);

			if (mb_skip_run > 0) {
				for (int i = 0; i < mb_skip_run; i++) {
					// Each skipped macroblock is registered as B_SKIP. predictB_Skip receives only
					// the position and the availability of the four neighbours, and its prediction
					// is copied only when it returns true.
					decoderContext.setSkipMacroblock(slice, address, H264Reader.B_SKIP);
					//
					// decode skipped macroblock
					//

					int[] nma = slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address);

					int xy = slice.header.sps.addressCoordinates[address];
					int x = (xy >> 16) & 0xFFFF;
					int y = (xy >>  0) & 0xFFFF;
					if (H264Prediction.predictB_Skip(x, y, nma[0] >= 0, nma[1] >= 0, nma[2] >= 0, nma[3] >= 0, decoderContext)) {
						decoderContext.copyPredictionToPicture(ycbcr, x, y);
					}

					int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						// no next macroblock address in the slice
						slice.setLastMacroblockAddress(address);
						return slice;
					}
					address = next;
				}
				// Here address has already advanced past the run, so the address after the last
				// skipped macroblock is the one recorded at the end, whereas the P loop keeps the
				// last skipped one.
				if (!H264Reader.hasMoreData(reader)) {
					break;
				}
			}

			//
			// process neighbours
			//

			int[] nma = slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address);
			CavlcMacroblock mba = (CavlcMacroblock)slice.getMacroblock(nma[0]);
			CavlcMacroblock mbb = (CavlcMacroblock)slice.getMacroblock(nma[1]);

			//
			// parse macroblock
			//

			CavlcMacroblock mb = H264Reader.readMacroblockB(reader, slice, readerContext, address, H264Reader.readUE(reader), false, mba, mbb);
			decoderContext.setMacroblock(slice, address, mb);

			//
			// decode macroblock
			//

			int xy = slice.header.sps.addressCoordinates[address];
			int x = (xy >> 16) & 0xFFFF;
			int y = (xy >>  0) & 0xFFFF;

			// Types below 23 take the motion path; all others are decoded as intra with threshold
			// 23.
			if (mb.type < 23) {
				boolean hasA = nma[0] >= 0;
				boolean hasB = nma[1] >= 0;
				boolean hasC = nma[2] >= 0;
				boolean hasD = nma[3] >= 0;
				
				// predictB_ receives null for both motion arguments, so only the type, position
				// and neighbour availability reach it.
				final B bmb =(B)mb;

				// predict and add macroblock predictions to
				// residual if any to compose prediction
				H264Prediction.predictB_(bmb.type
						, null
						, null
						, x, y, hasA, hasB, hasC, hasD, decoderContext);

				// apply the residual

				final CoeffBlocks residualLuma = bmb.luma;

				// Residual handling matches the P loop: either 16 4x4 blocks or 4 8x8 blocks,
				// skipping blocks without coefficients.
				if (residualLuma != null) {
					if (bmb.transform_size_8x8_flag == 0) {
						for (int i = 0; i < 16; i++) {
							CoeffTokenVlc coeffToken = residualLuma.tokens[i];
							if (coeffToken.totalCoeff != 0) {
								H264Decoder.performIDCT4x4add(decoderContext.prediction.y, H264Prediction.MAP_4x4_IN_16x16[i], H264Decoder.rescaleCoefficients4x4(decoderContext.left, 0, residualLuma.levels[i], coeffToken.totalCoeff, decoderContext.qp, decoderContext.rescaleLevel4x4));
							}
						}
					} else {
						for (int i = 0; i < 4; i++) {
							CoeffTokenVlc coeffToken = residualLuma.tokens[i];
							if (coeffToken.totalCoeff != 0) {
								H264Decoder.performIDCT8x8add(decoderContext.prediction.y, H264Prediction.MAP_8x8_IN_16x16[i], H264Decoder.rescaleCoefficients8x8(new int[64], 0, residualLuma.levels[i], coeffToken.totalCoeff, decoderContext.qp, decoderContext.rescaleLevel8x8));
							}
						}
					}
				}

				if (bmb.chroma != null) {
					H264Decoder.applyChromaResiduals(slice, decoderContext, decoderContext.qp, bmb.chroma);
				}

				decoderContext.copyPredictionToPicture(ycbcr, x, y);
			} else {
				// set motion vector data to null for the intra macroblock
				decoderContext.copyMotionVector4x4(decoderContext.mvs0, x, y, MotionVector.NULL);

				// correct neighbour addresses for that macroblock
				nma[0] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[0], 23);
				nma[1] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[1], 23);
				// Both neighbour addresses are corrected with threshold 23 before intra decoding.
				H264Decoder.decodeI(ycbcr, slice, decoderContext, mb, address, x, y, nma, decoderContext.qp, 23);
			}

			int next = slice.getNextMacroblockAddress(address);

			if (next < 0 || !H264Reader.hasMoreData(reader)) {
				break;
			}

			address = next;
		}

		slice.setLastMacroblockAddress(address);

		return slice;
	}

	private H264ReaderDecoder() {
		// private to prevent instantiation
	}

}
