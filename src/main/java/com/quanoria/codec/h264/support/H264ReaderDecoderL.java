package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;
import com.quanoria.codec.h264.core.cavlc.mb.CavlcMacroblock;
import com.quanoria.codec.h264.core.cavlc.mb.P_;

public final class H264ReaderDecoderL {

	public static SliceData readAndDecodeSliceData(final IBitReader reader, final SliceData slice, final H264ReaderContext readerContext, final byte[][] ycbcr, final H264DecoderContext decoderContext) {
		decoderContext.init(slice);

		// MBAFF slices are returned unread.
		if (slice.mbaffFrameFlag) {
			return slice;
		}

		if (slice.header.slice_type < 0 || slice.header.slice_type >= Configuration.SLICE_TYPE.length) {
			return slice;
		}

		switch (Configuration.SLICE_TYPE[slice.header.slice_type]) {
		case 0:
			return readAndDecodeSliceDataP(reader, slice, readerContext, ycbcr, decoderContext);
		case 1:
			return H264ReaderDecoder.readAndDecodeSliceDataB(reader, slice, readerContext, ycbcr, decoderContext);
		case 2:
			return H264ReaderDecoder.readAndDecodeSliceDataI(reader, slice, readerContext, ycbcr, decoderContext);
		}

		return slice;
	}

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
				// Keeps the last skipped address; if the data ends after the run, address is reset
				// to it before breaking, so that address is the one the final
				// setLastMacroblockAddress records.
				int lastSkipped = address;
				for (int i = 0; i < mb_skip_run; i++) {
					// Instead of calling setSkipMacroblock, the skip type is written into
					// slice.macroblocks and the current qp is stored in qps for this address
					// directly.
					slice.macroblocks[address] = H264Reader.P_SKIP;
					decoderContext.qps[address] = decoderContext.qp;

					//
					// decode skipped macroblock
					//

					int xy = slice.header.sps.addressCoordinates[address];
					int x = (xy >> 16) & 0xFFFF;
					int y = (xy >>  0) & 0xFFFF;
					// H264PredictionL supplies the skip prediction, which is copied only when it
					// returns true.
					if (H264PredictionL.predictP_Skip(x, y, slice.get4NeighbourMacroblockAddresses(decoderContext.neighbours, address), decoderContext)) {
						decoderContext.copyPredictionToPicture(ycbcr, x, y);
					}

					int next = slice.getNextMacroblockAddress(address);
					if (next < 0) {
						// no next macroblock address in the slice
						slice.setLastMacroblockAddress(address);
						return slice;
					}

					lastSkipped = address;
					address = next;
				}
				if (!H264Reader.hasMoreData(reader)) {
					address = lastSkipped;
					// For a run of 2 starting at 7 with consecutive addresses, 7 and 8 are skipped
					// and address reaches 9; it is reset here to 8.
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

			CavlcMacroblock mb = H264ReaderL.readMacroblockP(reader, slice, readerContext, address, H264Reader.readUE(reader), false, mba, mbb);

			//
			// decode macroblock
			//

			int xy = slice.header.sps.addressCoordinates[address];
			int x = (xy >> 16) & 0xFFFF;
			int y = (xy >>  0) & 0xFFFF;
			decoderContext.setMacroblock(slice, address, mb);

			// Types below 5 take the motion path through the P_ fields; residual handling uses the
			// same H264Decoder and H264Prediction helpers as H264ReaderDecoder.
			if (mb.type < 5) {
			final	P_ pmb = (P_) mb;
				// predict and add macroblock predictions to
				// residual if any to compose prediction
				H264PredictionL.predictP_(pmb.type, pmb.mvd_l0, pmb.sub_mb_type, x, y, nma[0] >= 0, nma[1] >= 0, nma[2] >= 0, nma[3] >= 0, decoderContext);

				// apply the residual

				final CoeffBlocks residualLuma = pmb.luma;

				if (residualLuma != null) {
					if (pmb.transform_size_8x8_flag == 0) {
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

				if (pmb.chroma != null) {
					H264Decoder.applyChromaResiduals(slice, decoderContext, decoderContext.qp, pmb.chroma);
				}

				decoderContext.copyPredictionToPicture(ycbcr, x, y);
			} else {
				// set motion vector data to null for the intra macroblock
				decoderContext.copyMotionVector4x4(decoderContext.imvs0, x, y, -67108864);

				// correct neighbour addresses for that macroblock
				nma[0] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[0], 5);
				nma[1] = H264Prediction.correctNeighbourMacroblockAddress(slice, nma[1], 5);
				H264Decoder.decodeI(ycbcr, slice, decoderContext, mb, address, x, y, nma, decoderContext.qp, 5);
			}

			// Ends at the slice's last address or when no bits remain, recording the macroblock
			// just decoded.
			int next = slice.getNextMacroblockAddress(address);
			if (next < 0 || !H264Reader.hasMoreData(reader)) {
				break;
			}

			address = next;
		}
		slice.setLastMacroblockAddress(address);
		return slice;
	}

}
