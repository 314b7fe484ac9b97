/*
 * Derives picture order counts from slice headers using the three H.264 picture order count types.
 * onSliceLayer must see the slices in decoding order. It acts only on the first slice of each
 * picture, updates the top and bottom field counts, and keeps the previous values that the next
 * picture's derivation depends on. getPictureOrderCount then reads the result for the current
 * picture, so it is meaningful only after that picture's first slice has been passed in.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.h264.core.Configuration;
import com.quanoria.codec.h264.core.SliceData;

public final class PictureOrderCount {

    /**
     * A field picture updates only its own count, and the other keeps its earlier value.
     */
    private int topFieldOrderCnt;
    private int bottomFieldOrderCnt;
    /**
     * Type 0 state is reset on IDR and updated only by reference pictures.
     */
    private int prevPicOrderCntMsb = 0;
    private int prevPicOrderCntLsb = 0;
    /**
     * Type 1 and type 2 state is updated by the first slice of every picture, reference or not.
     */
    private int prevFrameNum;
    private int prevFrameNumOffset;
    private int fieldPicture; // 0 frame, 1 top field, 2 bottom field

    /**
     * The smaller of both counts for a frame (8.2.1), a field's own count for a field.
     */
    public int getPictureOrderCount() {
        return this.fieldPicture == 0 ? Math.min(this.topFieldOrderCnt, this.bottomFieldOrderCnt) : this.fieldPicture == 1 ? this.topFieldOrderCnt : this.bottomFieldOrderCnt;
    }

    public void onSliceLayer(final boolean idr, final SliceData slice) {
        if (!slice.isFirstPictureSlice()) {
            return;
        }
        // bottom_field_flag 0 or 1 maps to 1 for a top field and 2 for a bottom field.
        this.fieldPicture = slice.header.field_pic_flag == 0 ? 0 : 1 + slice.header.bottom_field_flag;
        final int frame_num = slice.header.frame_num;
        final int maxPicOrderCntLsb = Configuration.getMaxPicOrderCntLsb(slice.header.sps);
        switch (slice.header.sps.pic_order_cnt_type) {
            case 0:
                int picOrderCntMsb = 0;

                if (idr) {
                    this.prevPicOrderCntMsb = 0;
                    this.prevPicOrderCntLsb = 0;
                }

                final int picOrderCntLsb = slice.header.pic_order_cnt_lsb;

                // Detects a wrap of the lsb counter. With maxPicOrderCntLsb 16, previous lsb 14
                // and current lsb 2, the drop of 12 is at least half of 16, so msb steps up by 16.
                // Previous 2 and current 14 step it down by 16.
                if ((picOrderCntLsb < this.prevPicOrderCntLsb) && (this.prevPicOrderCntLsb - picOrderCntLsb >= (maxPicOrderCntLsb >> 1))) {
                    picOrderCntMsb = this.prevPicOrderCntMsb + maxPicOrderCntLsb;
                } else if ((picOrderCntLsb > this.prevPicOrderCntLsb) && (picOrderCntLsb - this.prevPicOrderCntLsb > (maxPicOrderCntLsb >> 1))) {
                    picOrderCntMsb = this.prevPicOrderCntMsb - maxPicOrderCntLsb;
                } else {
                    picOrderCntMsb = this.prevPicOrderCntMsb;
                }

                if (slice.header.field_pic_flag == 0) {
                    topFieldOrderCnt = picOrderCntMsb + picOrderCntLsb;
                    bottomFieldOrderCnt = topFieldOrderCnt + slice.header.delta_pic_order_cnt_bottom;
                } else if (slice.header.bottom_field_flag == 0) {
                    topFieldOrderCnt = picOrderCntMsb + picOrderCntLsb;
                } else {
                    bottomFieldOrderCnt = picOrderCntMsb + picOrderCntLsb;
                }
                // Only reference pictures become the baseline for the next wrap check.
                if (slice.header.nal_ref_idc != 0) {
                    this.prevPicOrderCntLsb = picOrderCntLsb;
                    this.prevPicOrderCntMsb = picOrderCntMsb;
                }
                break;
            case 1:
                int expectedDeltaPerPicOrderCntCycle, expectedPicOrderCnt;
                int picOrderCntCycleCnt, frameNumInPicOrderCntCycle;

                final int num_ref_frames_in_pic_order_cnt_cycle = slice.header.sps.num_ref_frames_in_pic_order_cnt_cycle;

                // If frame_num restarts below the previous value, it has wrapped, and the offset
                // grows by MaxFrameNum. Previous 15 and current 0 with MaxFrameNum 16 add 16.
                final int frameNumOffset = idr ? 0 : prevFrameNum > frame_num ? prevFrameNumOffset + Configuration.getMaxFrameNum(slice.header.sps) : prevFrameNumOffset;

                int absFrameNum = 0;
                // With an empty cycle absFrameNum stays 0. This also keeps the division and modulo
                // below from running with a zero divisor.
                if (num_ref_frames_in_pic_order_cnt_cycle != 0) {
                    absFrameNum = frameNumOffset + frame_num;
                }

                // Non-reference pictures take an absolute frame number one lower.
                if ((slice.header.nal_ref_idc == 0) && (absFrameNum > 0)) {
                    absFrameNum--;
                }

                picOrderCntCycleCnt = 0;
                frameNumInPicOrderCntCycle = 0;
                if (absFrameNum > 0) {
                    // With cycle length 2, offsets {2, 4} and absFrameNum 5, the cycle count is 2
                    // and the position is 0. The expected count is then 2 * 6 + 2 = 14.
                    picOrderCntCycleCnt = (absFrameNum - 1) / num_ref_frames_in_pic_order_cnt_cycle;
                    frameNumInPicOrderCntCycle = (absFrameNum - 1) % num_ref_frames_in_pic_order_cnt_cycle;
                }

                expectedDeltaPerPicOrderCntCycle = 0;
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    expectedDeltaPerPicOrderCntCycle += slice.header.sps.offset_for_ref_frame[i];
                }

                expectedPicOrderCnt = 0;
                if (absFrameNum > 0) {
                    expectedPicOrderCnt = picOrderCntCycleCnt * expectedDeltaPerPicOrderCntCycle;
                    for (int i = 0; i <= frameNumInPicOrderCntCycle; i++) {
                        expectedPicOrderCnt += slice.header.sps.offset_for_ref_frame[i];
                    }
                }

                if (slice.header.nal_ref_idc == 0) {
                    expectedPicOrderCnt += slice.header.sps.offset_for_non_ref_pic;
                }

                if (slice.header.field_pic_flag == 0) {
                    this.topFieldOrderCnt = expectedPicOrderCnt + slice.header.delta_pic_order_cnt[0];
                    this.bottomFieldOrderCnt = this.topFieldOrderCnt + slice.header.sps.offset_for_top_to_bottom_field + slice.header.delta_pic_order_cnt[1];
                } else if (slice.header.bottom_field_flag == 0) {
                    this.topFieldOrderCnt = expectedPicOrderCnt + slice.header.delta_pic_order_cnt[0];
                } else {
                    // A bottom field picture has only one coded delta, so it uses
                    // delta_pic_order_cnt[0] plus the top-to-bottom offset.
                    this.bottomFieldOrderCnt = expectedPicOrderCnt + slice.header.sps.offset_for_top_to_bottom_field + slice.header.delta_pic_order_cnt[0];
                }

                this.prevFrameNumOffset = frameNumOffset;
                this.prevFrameNum = frame_num;
                break;
            case 2:
                final int tempPicOrderCnt;

                final int frameNumOffset2 = idr ? 0 : this.prevFrameNum > frame_num ? this.prevFrameNumOffset + Configuration.getMaxFrameNum(slice.header.sps) : this.prevFrameNumOffset;

                // Reference pictures get even counts and non-reference ones the odd count just
                // below. Offset 0 and frame_num 3 give 6 or 5, and IDR gives 0.
                tempPicOrderCnt = idr ? 0 : slice.header.nal_ref_idc == 0 ? 2 * (frameNumOffset2 + frame_num) - 1 : 2 * (frameNumOffset2 + frame_num);

                if (slice.header.field_pic_flag == 0) {
                    this.topFieldOrderCnt = tempPicOrderCnt;
                    // Both fields of a frame share the count, so the frame's minimum equals it.
                    this.bottomFieldOrderCnt = tempPicOrderCnt;
                } else if (slice.header.bottom_field_flag != 0) {
                    this.bottomFieldOrderCnt = tempPicOrderCnt;
                } else {
                    this.topFieldOrderCnt = tempPicOrderCnt;
                }

                this.prevFrameNumOffset = frameNumOffset2;
                this.prevFrameNum = frame_num;
                break;
            // Any other type leaves the previous counts and state in place.
            default:
                break;
        }
    }
}
