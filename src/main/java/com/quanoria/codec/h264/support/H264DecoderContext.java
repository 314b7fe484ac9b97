/*
 * Holds the decoding state for one sequence parameter set: picture sizes, a pool of frame buffers,
 * the picture-order-count tracker, the decoded picture buffer, two reference lists, per-block
 * motion-vector grids, per-macroblock QP values and scratch arrays for prediction and deblocking.
 * Per picture, allocateFrame must run first: it advances the picture order count, takes a frame,
 * clears motion vectors and builds reference lists by slice type. init then sets the slice QP,
 * setMacroblock and setSkipMacroblock record each macroblock's QP, and the copy methods write
 * predictions and motion vectors into the frame. mark finally hands reference pictures to the
 * decoded picture buffer, using the picture order count from allocateFrame.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.core.video.FrameBuffer;
import com.quanoria.codec.core.video.Macroblock16Prediction;
import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.core.video.VideoBlock;
import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.Macroblock;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.util.ArrayUtils;
import com.quanoria.video.core.YCbCr;

public final class H264DecoderContext {

    /**
     * Bundles two reference arrays with two motion-vector arrays; the constructor stores the given
     * arrays as they are.
     */
    public static final class RefInfo {

        public final DecodedPictureBuffer.Ref[] refs0;
        public final MotionVector[] mvs0;
        public final DecodedPictureBuffer.Ref[] refs1;
        public final MotionVector[] mvs1;

        public RefInfo(final DecodedPictureBuffer.Ref[] refs0, final MotionVector[] mvs0, final DecodedPictureBuffer.Ref[] refs1, final MotionVector[] mvs1) {
            this.refs0 = refs0;
            this.mvs0 = mvs0;
            this.refs1 = refs1;
            this.mvs1 = mvs1;
        }
    }
    public final SequenceParameterSet sps;
    /**
     * Picture Width in Samples (Luma)
     */
    public final int picWidthInSamplesL;
    /**
     * Picture Height in Samples (Luma)
     */
    public final int picHeightInSamplesL;
    /**
     * Picture Width in Samples (Chroma)
     */
    public final int picWidthInSamplesC;
    /**
     * Picture Height in Samples (Chroma)
     */
    public final int picHeightInSamplesC;
    /**
     * Filled with MotionVector.ZERO by createMvZeros and passed to ArrayUtils.clear when
     * allocateFrame resets mvs0 and mvs1.
     */
    private final static MotionVector[] MV_ZEROS = createMvZeros();
    /**
     * Row stride of the motion-vector grids written by the copyMotionVector methods, set to
     * picWidthInSamplesL / 4; a 320-sample-wide picture gives 80.
     */
    public final int mvw;
    public final int[][] rescaleLevel4x4;
    public final int[][] rescaleLevel8x8;
    public final FrameBuffer buffer;
    public final PictureOrderCount poc;
    public final DecodedPictureBuffer dpb;

    /**
     * The QP fields below are set together by setQP and change whenever a macroblock carries a
     * nonzero mb_qp_delta.
     */
    public int qp = 0;
    public int qp_div_6 = 0;
    public int[] qp_rescaleLevel4x4;
    public int qp_qbits4x4;
    public boolean qp_4x4_condition;
    public int[] qp_rescaleLevel8x8;
    public int qp_qbits8x8;
    public boolean qp_8x8_condition;

    /**
     * One QP per macroblock, indexed by macroblock address, so later stages can read the QP each
     * macroblock was decoded with.
     */
    public final int[] qps;
    public final MotionVector[] mvs0;
    public final int[] imvs0;
    public final MotionVector[] mvs1;
    public final MotionVector[] idrmvs;
    public final int[] imvs1;
    public final ReferencePictureList ref0;
    public final ReferencePictureList ref1;
    public final int[] neighbours = new int[4];
    // beg: intra preds
    public final int[] left = new int[16];
    public final int[] top = new int[17]; // topright has to be stored
    public final Macroblock16Prediction prediction = new Macroblock16Prediction();
    // end: intra preds
    // beg: Deblocking
    public final int[][] deblocker_vbSs0 = new int[4][4];
    public final int[][] deblocker_hbSs0 = new int[4][4];

    // end: Deblocking
    public H264DecoderContext(final SequenceParameterSet sps) {

        this.sps = sps;

        this.picWidthInSamplesL = Configuration.getPicWidthInSamplesL(sps);
        this.picHeightInSamplesL = Configuration.getFrameHeightInMbs(sps) * 16;


        this.picWidthInSamplesC = Configuration.getPicWidthInSamplesC(sps);
        this.picHeightInSamplesC = this.picHeightInSamplesL / 2; // TODO: field, interlace


        this.mvs0 = new MotionVector[this.picWidthInSamplesL * Configuration.getFrameHeightInMbs(sps)];
        this.mvs1 = new MotionVector[this.mvs0.length];
        this.imvs0 = new int[this.picWidthInSamplesL * Configuration.getFrameHeightInMbs(sps)];
        this.imvs1 = new int[this.imvs0.length];

        // Every entry is set to MotionVector.NULL at the end of the constructor.
        this.idrmvs = new MotionVector[this.mvs0.length];

        this.mvw = this.picWidthInSamplesL / 4;

        this.qps = new int[(sps.pic_width_in_mbs_minus1 + 1) * Configuration.getFrameHeightInMbs(sps)];

        this.rescaleLevel4x4 = Configuration.RESCALE_LEVEL_4x4;
        this.rescaleLevel8x8 = Configuration.RESCALE_LEVEL_8x8;

        // The pool holds num_ref_frames + 3 frames, so num_ref_frames 4 gives 7 buffers.
        this.buffer = new FrameBuffer(this.createBuffers(sps.num_ref_frames + 3));
        this.poc = new PictureOrderCount();
        // Math.max keeps the decoded picture buffer's capacity at one or more even when
        // num_ref_frames is 0.
        this.dpb = new DecodedPictureBuffer(Configuration.getMaxFrameNum(sps), this.buffer, Math.max(1, sps.num_ref_frames));

        this.ref0 = new ReferencePictureList(0);
        this.ref1 = new ReferencePictureList(1);

        for (int i = 0; i < this.idrmvs.length; i++) {
            this.idrmvs[i] = MotionVector.NULL;
        }

    }

    /**
     * Shallow copy: the new array holds the same MotionVector references as the source.
     */
    public static MotionVector[] copy(MotionVector[] mvs) {
        MotionVector[] copy = new MotionVector[mvs.length];
        System.arraycopy(mvs, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * The picture order count is updated first because buildReferencePictureListsB and mark read
     * it through getLastPictureOrderCount.
     */
    public byte[][] allocateFrame(final boolean idr, final SliceData slice) {
        this.poc.onSliceLayer(idr, slice);

        final byte[][] ycbcr = this.buffer.get();

        // Slice types outside the two mapped cases fall to default and leave the taken frame as
        // buffer.get() returned it.
        switch (Configuration.SLICE_TYPE[slice.header.slice_type]) {

            case 0: {
                ArrayUtils.clear(this.mvs0, MV_ZEROS);

                for (int i = 0; i < this.imvs0.length; i++) {
                    this.imvs0[i] = 0;
                }
                this.buildReferencePictureListsP(slice);
                // The new frame starts as a copy of the first list-0 reference picture, so that
                // picture must already be in the list built on the line above.
                YCbCr.copy(ref0.getPicture(0), ycbcr);

                break;
            }

            case 1: {
                ArrayUtils.clear(this.mvs0, MV_ZEROS);
                ArrayUtils.clear(this.mvs1, MV_ZEROS);

                for (int i = 0; i < this.imvs0.length; i++) {
                    this.imvs0[i] = 0;
                    this.imvs1[i] = 0;
                }
                this.buildReferencePictureListsB(slice);
                break;
            }

            default: {
                break;
            }
        }

        return ycbcr;
    }

    public int getLastPictureOrderCount() {
        return this.poc.getPictureOrderCount();
    }

    /**
     * Call for slice init
     */
    public void init(final SliceData slice) {
        // The slice QP is assigned, then setQP checks its range and derives the rescale table and
        // shift values.
        this.setQP(this.qp = Configuration.getSliceQPY(slice.header));
    }

    /**
     * With a nonzero delta the new QP is looked up at index qp + mb_qp_delta + 52, so qp 26 and
     * delta -3 read entry 75; the result stays in qp, so later macroblocks in the slice start from
     * it.
     */
    public void setMacroblock(final SliceData slice, final int address, final Macroblock mb) {
        slice.macroblocks[address] = mb;
        if (mb.mb_qp_delta == 0) {
            this.qps[address] = this.qp;
        } else {
            final int qp_delta = this.qp + mb.mb_qp_delta + 52;
            if (qp_delta < 0 || qp_delta >= Configuration.QP_DIV_52_RESIDUE.length) {
                throw new IllegalArgumentException("mb_qp_delta out of range: " + mb.mb_qp_delta);
            }
            this.qps[address] = this.qp = Configuration.QP_DIV_52_RESIDUE[qp_delta];
            this.setQP(this.qp);
        }
    }

    /**
     * Skipped macroblocks carry no QP delta, so they keep the current QP.
     */
    public void setSkipMacroblock(final SliceData slice, final int address, final Macroblock skip) {
        slice.macroblocks[address] = skip;
        this.qps[address] = this.qp;
    }

    /**
     * Each QP_DIV_6_VALUES entry packs two fields: bits above the low four pick the rescale table
     * row, and the low four bits are subtracted from 4 and 6 to give the shift amounts. An entry
     * of 0x43 would select row 4 and give qp_qbits4x4 1 and qp_qbits8x8 3.
     */
    public void setQP(final int qp) {
        if (qp < 0 || qp >= Configuration.QP_DIV_6_VALUES.length) {
            throw new IllegalArgumentException("QP out of range: " + qp);
        }
        this.qp = qp;

        final int qp_div_6_values = Configuration.QP_DIV_6_VALUES[this.qp];
        this.qp_rescaleLevel4x4 = this.rescaleLevel4x4[qp_div_6_values >> 4];
        this.qp_qbits4x4 = 4 - (qp_div_6_values & 0x0F);
        this.qp_4x4_condition = this.qp >= 24;

        this.qp_rescaleLevel8x8 = this.rescaleLevel8x8[qp_div_6_values >> 4];
        this.qp_qbits8x8 = 6 - (qp_div_6_values & 0x0F);
        this.qp_8x8_condition = this.qp >= 36;
    }

    /**
     * Pictures with nal_ref_idc 0 are not stored in the decoded picture buffer.
     */
    public void mark(final boolean idr, final SliceData slice, final byte[][] ycbcr) {
        if (slice.header.nal_ref_idc == 0) {
            return; // not a reference frame
        }
        final int poc = this.getLastPictureOrderCount();

        this.dpb.mark(idr, poc, slice.header, ycbcr);
    }

    /**
     * The chroma array holds Cb in its first half and Cr in its second, so 128 values split into
     * 64 for each; the assembled block is then written to the frame at x, y.
     */
    public void copyIntraPCM(final byte[][] ycbcr, final int x, final int y, final int[] luma, final int[] chroma) {
        System.arraycopy(luma, 0, this.prediction.y, 0, luma.length);
        System.arraycopy(chroma, 0, this.prediction.cb, 0, chroma.length / 2);
        System.arraycopy(chroma, chroma.length / 2, this.prediction.cr, 0, chroma.length / 2);
        this.copyPredictionToPicture(ycbcr, x, y);
    }

    /**
     * Chroma positions are the luma sample positions halved, so a macroblock at luma (32, 16)
     * writes its 8x8 chroma blocks at (16, 8).
     */
    public void copyPredictionToPicture(final byte[][] ycbcr, final int x, final int y) {
        final int cx = x >> 1;
        final int cy = y >> 1; // TODO: field, interlace
        VideoBlock.copy16x16(ycbcr[0], x, y, this.picWidthInSamplesL, this.prediction.y);

        VideoBlock.copy8x8(ycbcr[1], cx, cy, this.picWidthInSamplesC, this.prediction.cb);
        VideoBlock.copy8x8(ycbcr[2], cx, cy, this.picWidthInSamplesC, this.prediction.cr);
    }

    /**
     * Fills the 4x4 motion vector entries of the macroblock at sample position x,y.
     */
    public void copyMotionVector4x4(final int[] mvs, final int x, final int y, final int mv) {
        // Writes one value into four rows of four entries, each row mvw entries after the
        // previous. With mvw 80, x 16 and y 0 the base offset is 4, filling entries 4 to 7, 84 to
        // 87, 164 to 167 and 244 to 247.
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
    }

    /**
     * Same 4x4 area, but the top two rows take mv0 and the bottom two take mv1.
     */
    public void copyMotionVector4x2(final int[] mvs, final int x, final int y, final int mv0, final int mv1) {
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv0;
        mvs[mvoff + 3] = mv0;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv0;
        mvs[mvoff + 3] = mv0;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv1;
        mvs[mvoff + 1] = mv1;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv1;
        mvs[mvoff + 1] = mv1;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
    }

    /**
     * Same 4x4 area, but the left two columns take mv0 and the right two take mv1.
     */
    public void copyMotionVector2x4(final int[] mvs, final int x, final int y, final int mv0, final int mv1) {
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
    }

    /**
     * Object variant of the int version above; every slot receives the same MotionVector
     * reference.
     */
    public void copyMotionVector4x4(final MotionVector[] mvs, final int x, final int y, final MotionVector mv) {
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv;
        mvs[mvoff + 1] = mv;
        mvs[mvoff + 2] = mv;
        mvs[mvoff + 3] = mv;
    }

    /**
     * Top two rows hold mv0 and bottom two hold mv1, each slot referencing the same object as the
     * argument.
     */
    public void copyMotionVector4x2(final MotionVector[] mvs, final int x, final int y, final MotionVector mv0, final MotionVector mv1) {
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv0;
        mvs[mvoff + 3] = mv0;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv0;
        mvs[mvoff + 3] = mv0;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv1;
        mvs[mvoff + 1] = mv1;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv1;
        mvs[mvoff + 1] = mv1;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
    }

    /**
     * Left two columns hold mv0 and right two hold mv1, each slot referencing the same object as
     * the argument.
     */
    public void copyMotionVector2x4(final MotionVector[] mvs, final int x, final int y, final MotionVector mv0, final MotionVector mv1) {
        int mvoff = ((y * this.mvw) + x) >> 2;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
        mvoff += this.mvw;
        mvs[mvoff + 0] = mv0;
        mvs[mvoff + 1] = mv0;
        mvs[mvoff + 2] = mv1;
        mvs[mvoff + 3] = mv1;
    }

    /**
     * chroma_format_idc 2 and 3 select the 4:2:2 and 4:4:4 layouts; every other value, 0 included,
     * gets the 4:2:0 layout.
     */
    private byte[][][] createBuffers(final int size) {
        final int width = this.sps.picWidthInMbs * 16;
        final int height = Configuration.getPicHeightInMbs(this.sps) * 16;

        switch (this.sps.chroma_format_idc) {
            case 2:
                // Chroma_Format_422
                return YCbCr.allocate422Array(size, width, height);
            case 3:
                // Chroma_Format_444
                return YCbCr.allocate444Array(size, width, height);
            default:
                // Monochrome or Chroma_Format_420
                return YCbCr.allocate420Array(size, width, height);
        }
    }

    /**
     * field_pic_flag chooses the frame or field builder; the list length is
     * num_ref_idx_l0_active_minus1 + 1, and the reordering commands are null when the header has
     * none.
     */
    private void buildReferencePictureListsP(final SliceData slice) {
        if (slice.header.field_pic_flag == 0) {
            this.dpb.buildReferenceList0PFrame(
                    this.ref0.refs,
                    slice.header.frame_num,
                    slice.header.num_ref_idx_l0_active_minus1 + 1,
                    slice.header.ref_pic_list_reordering != null ? slice.header.ref_pic_list_reordering.l0 : null);
        } else {
            this.dpb.buildReferenceList0PField(
                    this.ref0.refs,
                    slice.header.frame_num,
                    slice.header.num_ref_idx_l0_active_minus1 + 1,
                    slice.header.ref_pic_list_reordering != null ? slice.header.ref_pic_list_reordering.l0 : null);
        }
    }

    /**
     * Needs the current picture order count, which allocateFrame has already updated, to build
     * both lists; the lists are filled in place in ref0.refs and ref1.refs.
     */
    private void buildReferencePictureListsB(final SliceData slice) {
        final int pictureOrderCount = this.getLastPictureOrderCount();
        if (slice.header.field_pic_flag == 0) {
            this.dpb.buildReferenceListsBFrame(
                    slice.header.frame_num, pictureOrderCount,
                    this.ref0.refs,
                    slice.header.num_ref_idx_l0_active_minus1 + 1,
                    slice.header.ref_pic_list_reordering != null ? slice.header.ref_pic_list_reordering.l0 : null,
                    this.ref1.refs,
                    slice.header.num_ref_idx_l1_active_minus1 + 1,
                    slice.header.ref_pic_list_reordering != null ? slice.header.ref_pic_list_reordering.l1 : null);
            // identical lists: swap the first two entries of list 1
            if (this.ref1.size() > 1 && DecodedPictureBuffer.equals(ref0.refs, ref1.refs)) {
                final DecodedPictureBuffer.Ref ref = this.ref1.refs[1];
                this.ref1.refs[1] = this.ref1.refs[0];
                this.ref1.refs[0] = ref;
            }
        } else {
            System.out.println("buildReferenceList0BField is not implemented!!!");
        }
    }

    /**
     * Builds the 512-slot source array used by MV_ZEROS.
     */
    private static MotionVector[] createMvZeros() {
        final MotionVector[] mvs = new MotionVector[512];
        for (int i = 0; i < mvs.length; i++) {
            mvs[i] = MotionVector.ZERO;
        }
        return mvs;
    }
}
