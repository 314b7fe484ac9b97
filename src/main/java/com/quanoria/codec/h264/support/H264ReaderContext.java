/*
 * Creates the per-macroblock containers that the coefficient and prediction-mode reading fills:
 * default prediction-mode arrays, coefficient-block sets shaped by the chroma coded block pattern,
 * and motion-vector-difference arrays. The prediction-mode and motion-vector arrays are new on
 * every call, but createMacroblockCoeffs returns one reused MacroblockCoeffs, so each call
 * overwrites the previous result and callers must finish with it first.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.cavlc.CoeffBlocks;
import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

public class H264ReaderContext {

    public static class MacroblockCoeffs {

        public CoeffBlocks lumaDC;
        public CoeffBlocks lumaAC;
        public CoeffBlocks[][] chroma;

        public void set(final CoeffBlocks lumaDC, final CoeffBlocks lumaAC, final CoeffBlocks[][] chroma) {
            this.lumaDC = lumaDC;
            this.lumaAC = lumaAC;
            this.chroma = chroma;
        }
    }
    /**
     * Shared by every instance and returned whenever the chroma pattern is 0; both rows stay null,
     * and writes into it would show up in every later such macroblock.
     */
    protected final static CoeffBlocks[][] CHROMA_IF_PATTERN_0 = new CoeffBlocks[2][];
    final public int[] neighbours = new int[4];
    final public int[] ref_idx_l0 = new int[4];
    private final MacroblockCoeffs mbc = new MacroblockCoeffs();

    /**
     * Returns a new 24-entry array: 16 entries of -1 followed by 8 entries of 2.
     */
    public byte[] createIntra4x4RemPredMode(final int address) {
        return new byte[]{-1, -1, -1, -1,
                    -1, -1, -1, -1,
                    -1, -1, -1, -1,
                    -1, -1, -1, -1,

                    2, 2, 2, 2,
                    2, 2, 2, 2};
    }

    /**
     * Returns a new 8-entry array: 4 entries of -1 followed by 4 entries of 2.
     */
    public byte[] createIntra8x8RemPredMode(final int address) {
        return new byte[]{-1, -1, -1, -1,
                    2, 2, 2, 2};
    }

    /**
     * Luma DC blocks exist only for intra 16x16 macroblocks; luma AC blocks are always created.
     * Chroma DC pairs appear when either low pattern bit is set and AC pairs only when bit 1 is
     * set, so pattern 1 leaves chroma[1] null while pattern 2 fills both rows.
     */
    public MacroblockCoeffs createMacroblockCoeffs(final int address, final int codedBlockPatternLuma, final int codedBlockPatternChroma, boolean intra16x16) {

        final CoeffBlocks lumaDC = intra16x16 ? new CoeffBlocks(new CoeffTokenVlc[]{
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    null, null, null, null, null, null, null, null}, 1) : null;
        final CoeffBlocks lumaAC = new CoeffBlocks(new CoeffTokenVlc[]{
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    CoeffTokenVlc.ZERO,
                    null, null, null, null, null, null, null, null}, 16);
        CoeffBlocks[][] chroma = CHROMA_IF_PATTERN_0;

        if (codedBlockPatternChroma != 0) {
            chroma = new CoeffBlocks[2][];
            if ((codedBlockPatternChroma & 3) != 0) {
                chroma[0] = new CoeffBlocks[]{new CoeffBlocks(new CoeffTokenVlc[1], 1), new CoeffBlocks(new CoeffTokenVlc[1], 1)};
            }
            if ((codedBlockPatternChroma & 2) != 0) {
                CoeffBlocks[] ac = new CoeffBlocks[2];
                ac[0] = new CoeffBlocks(new CoeffTokenVlc[]{CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, null, null, null, null}, 4);
                ac[1] = new CoeffBlocks(new CoeffTokenVlc[]{CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, CoeffTokenVlc.ZERO, null, null, null, null}, 4);
                chroma[1] = ac;
            }
        }
        mbc.set(lumaDC, lumaAC, chroma);
        return mbc;
    }

    /**
     * Returns a new array of the given size with every slot null.
     */
    public MotionVector[] createMvdL0(final int address, final int size) {
        return new MotionVector[size];
    }
}
