/*
 * Hands out reusable per-macroblock buffers for a reader: remaining intra prediction mode arrays,
 * coefficient block sets and a motion vector difference array. All of them are allocated up front,
 * so parsing allocates nothing except the small chroma row array. Each buffer is picked by address
 * & 0xff, so addresses 44 and 300 land in the same slot. A buffer stays valid only until its slot
 * is requested again. Each create call resets the part it returns to a fixed start state before
 * handing it out.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

public final class H264ReaderContextX extends H264ReaderContext {

	private static final byte[] INTRA4x4_REM_PRED_MODE = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 2, 2, 2, 2, 2, 2 };

	/**
	 * Only these 8 entries are copied for 8x8 requests, so entries 8 to 23 of the slot keep
	 * whatever an earlier call left there.
	 */
	private static final byte[] INTRA8x8_REM_PRED_MODE = { -1, -1, -1, -1, 2, 2, 2, 2 };

	private static final CoeffTokenVlc[] LUMA = { CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, null, null, null, null, null, null, null, null };

	private static final CoeffTokenVlc[] CHROMA = { CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, null, null, null, null };

	private MotionVector[] mvd_l0 = new MotionVector[16];

	/**
	 * These level arrays are created once per context and passed to all 256 coefficient sets built
	 * in the constructor. All slots therefore share the same level storage, and only the token
	 * arrays belong to one slot.
	 */
	private final int[][][] lumaDcLevels = new int[1][2][16];

	private final int[][][] lumaAcLevels = new int[16][2][16];

	private final int[][][] cbDcLevels = new int[1][2][16];

	private final int[][][] cbAcLevels = new int[4][2][16];

	private final int[][][] crDcLevels = new int[1][2][16];

	private final int[][][] crAcLevels = new int[4][2][16];

	/**
	 * Single result object, re-set on each createMacroblockCoeffs call, so a caller must finish
	 * with one result before requesting the next.
	 */
	private final MacroblockCoeffs mbc = new MacroblockCoeffs();

	private final byte[][] intra_rem_pred_mode = new byte[ 256][24];

	// one preallocated coefficient set per (address & 0xff)
	private final MacroblockCoeffs[] mbcs = new MacroblockCoeffs[256];

	public H264ReaderContextX() {
		for (int i = 0; i < mbcs.length; i++) {
			mbcs[i] = createMacroblockCoeffs();
		}
	}

	@Override
	public byte[] createIntra4x4RemPredMode(int address) {
		byte[] rem_pred_mode = intra_rem_pred_mode[address & 0xff];
		System.arraycopy(INTRA4x4_REM_PRED_MODE, 0, rem_pred_mode, 0, 24);
		return rem_pred_mode;
	}

	@Override
	public byte[] createIntra8x8RemPredMode(int address) {
		byte[] rem_pred_mode = intra_rem_pred_mode[address & 0xff];
		System.arraycopy(INTRA8x8_REM_PRED_MODE, 0, rem_pred_mode, 0, 8);
		return rem_pred_mode;
	}

	@Override
	public MacroblockCoeffs createMacroblockCoeffs(int address, int codedBlockPatternLuma, int codedBlockPatternChroma, boolean intra16x16) {
		MacroblockCoeffs coeffs = mbcs[address & 0xff];
		if (intra16x16) {
			System.arraycopy(LUMA, 0, coeffs.lumaDC.tokens, 0, 24);
		}
		System.arraycopy(LUMA, 0, coeffs.lumaAC.tokens, 0, 24);

		// A zero chroma pattern uses the inherited CHROMA_IF_PATTERN_0. Otherwise a new two-row
		// array takes the DC blocks when either low bit is set, and the AC blocks, with their
		// tokens reset, when bit 2 is set. For example, pattern 1 gives DC only and pattern 2
		// gives both.
		CoeffBlocks[][] chroma = CHROMA_IF_PATTERN_0;
		if (codedBlockPatternChroma != 0) {
			chroma = new CoeffBlocks[2][];
			if ((codedBlockPatternChroma & 3) != 0) {
				chroma[0] = coeffs.chroma[0];
			}
			if ((codedBlockPatternChroma & 2) != 0) {
				System.arraycopy(CHROMA, 0, coeffs.chroma[1][0].tokens, 0, 8);
				System.arraycopy(CHROMA, 0, coeffs.chroma[1][1].tokens, 0, 8);
				chroma[1] = coeffs.chroma[1];
			}
		}

		mbc.set(coeffs.lumaDC, coeffs.lumaAC, chroma);

		return mbc;
	}

	@Override
	public MotionVector[] createMvdL0(int address, int size) {
		// The same array is returned whatever address and size are passed.
		return mvd_l0;
	}

	private MacroblockCoeffs createMacroblockCoeffs() {
		final MacroblockCoeffs mbc = new MacroblockCoeffs();
		mbc.set(new CoeffBlocks( new CoeffTokenVlc[24], lumaDcLevels), new CoeffBlocks(new CoeffTokenVlc[24], lumaAcLevels), new CoeffBlocks[][] { { new CoeffBlocks(new CoeffTokenVlc[1], cbDcLevels), new CoeffBlocks(new CoeffTokenVlc[1], crDcLevels) }, { new CoeffBlocks(new CoeffTokenVlc[8], cbAcLevels), new CoeffBlocks(new CoeffTokenVlc[8], crAcLevels) } });
		return mbc;
	}

}
