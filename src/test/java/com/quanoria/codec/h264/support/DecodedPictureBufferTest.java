package com.quanoria.codec.h264.support;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.quanoria.codec.core.video.FrameBuffer;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.SliceHeader;
import com.quanoria.codec.h264.core.SliceHeader.DecodedReferencePictureMarking.MMCO;
import com.quanoria.codec.h264.core.SliceHeader.ReferencePictureListReordering.ReorderOperation;

/**
 * Reference picture marking and list modification of ITU-T H.264 8.2.4 and 8.2.5 across a
 * frame_num wrap (MaxFrameNum 16, three reference frames), and the picture order count of 8.2.1.
 */
@Timeout(10)
class DecodedPictureBufferTest {

    private final FrameBuffer buffer = new FrameBuffer(new byte[6][3][1]);
    private final DecodedPictureBuffer dpb = new DecodedPictureBuffer(16, buffer, 3);

    /** Decodes a reference frame into free planes and marks it with the given operations. */
    private byte[][] mark(final boolean idr, final int frameNum, final MMCO... mmco) {
        final SliceHeader header = new SliceHeader();
        header.frame_num = frameNum;
        if (mmco.length > 0) {
            header.dec_ref_pic_marking = new SliceHeader.DecodedReferencePictureMarking();
            header.dec_ref_pic_marking.adaptive_ref_pic_marking_mode_flag = 1;
            header.dec_ref_pic_marking.mmco = mmco;
        }
        final byte[][] planes = buffer.get();
        dpb.mark(idr, 2 * frameNum, header, planes);
        return planes;
    }

    private List<byte[][]> list0(final int frameNum, final ReorderOperation... reordering) {
        final DecodedPictureBuffer.Ref[] refs = new DecodedPictureBuffer.Ref[32];
        dpb.buildReferenceList0PFrame(refs, frameNum, 3, reordering);
        return List.of(refs[0].ycbcr, refs[1].ycbcr, refs[2].ycbcr);
    }

    /**
     * After frame_num wraps, MMCO 1 and a list modification name frames of the previous cycle by
     * negative picture numbers; the planes of the frames still referenced are not handed out.
     */
    @Test
    void markingAndListModificationAcrossFrameNumWrap() {
        mark(true, 0);
        for (int frameNum = 1; frameNum < 14; frameNum++) {
            mark(false, frameNum);
        }
        final byte[][] f14 = mark(false, 14);
        mark(false, 15);
        final byte[][] f0 = mark(false, 0);
        // frame_num 1, difference_of_pic_nums_minus1 1: picNumX -1 is frame 15
        final byte[][] f1 = mark(false, 1, new MMCO(1, 1, 0));
        assertEquals(List.of(f1, f0, f14), list0(2));
        // frame_num 2, abs_diff_pic_num_minus1 3: picNum -2 is frame 14
        assertEquals(List.of(f14, f1, f0), list0(2, new ReorderOperation(ReorderOperation.BACKWARD, 4)));
        assertFalse(List.of(f1, f0, f14).contains(buffer.get()));
    }

    /** A field's picture order count is its own (8.2.1), not the smaller one left by a frame. */
    @Test
    void fieldPictureOrderCountIsTheFieldsOwn() {
        final PictureOrderCount poc = new PictureOrderCount();
        final SliceData slice = new SliceData();
        slice.header = new SliceHeader();
        slice.header.sps = new SequenceParameterSet();
        slice.header.sps.pic_order_cnt_type = 2;
        slice.header.sps.log2_max_frame_num_minus4 = 0;
        slice.header.first_mb_in_slice = 0;
        slice.header.nal_ref_idc = 1;
        slice.header.field_pic_flag = 0;
        slice.header.frame_num = 1;
        poc.onSliceLayer(false, slice);
        assertEquals(2, poc.getPictureOrderCount());
        slice.header.field_pic_flag = 1;
        slice.header.bottom_field_flag = 0;
        slice.header.frame_num = 2;
        poc.onSliceLayer(false, slice);
        assertEquals(4, poc.getPictureOrderCount());
    }
}
