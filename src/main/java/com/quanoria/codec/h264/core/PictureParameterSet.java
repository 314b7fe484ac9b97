/*
 * Holds the fields of a picture parameter set as public values filled in from outside, plus tables
 * that init derives from them. Every int field starts at -1 and every array at null. Once the
 * fields are set, init is called with the matching sequence parameter set. It builds the pair of
 * chroma QP offsets, the next-macroblock chain and the neighbour table.
 */
package com.quanoria.codec.h264.core;

import com.quanoria.codec.core.video.Core;

/**
 * see pic_parameter_set_rbsp()
 */
public final class PictureParameterSet {
    public int pic_parameter_set_id =                            -1;
    public int seq_parameter_set_id =                            -1;
    public int entropy_coding_mode_flag =                        -1;
    public int pic_order_present_flag =                          -1;
    public int num_slice_groups_minus1 =                         -1;
    public int slice_group_map_type =                            -1;
    public int[] run_length_minus1 =                             null;
    public int[] top_left =                                      null;
    public int[] bottom_right =                                  null;
    public int slice_group_change_direction_flag =               -1;
    public int slice_group_change_rate_minus1 =                  -1;
    public int pic_size_in_map_units_minus1 =                    -1;
    public int[] slice_group_id =                                null;
    public int num_ref_idx_l0_active_minus1 =                    -1;
    public int num_ref_idx_l1_active_minus1 =                    -1;
    public int weighted_pred_flag =                              -1;
    public int weighted_bipred_idc =                             -1;
    public int pic_init_qp_minus26 =                             -1;
    public int pic_init_qs_minus26 =                             -1;
    public int chroma_qp_index_offset =                          -1;
    public int deblocking_filter_control_present_flag =          -1;
    public int constrained_intra_pred_flag =                     -1;
    public int redundant_pic_cnt_present_flag =                  -1;
    public int transform_8x8_mode_flag =                         -1;
    public SequenceParameterSet.ScalingMatrix scaling_matrix =                         null;
    public int second_chroma_qp_index_offset =                   -1;
    public int[] chroma_qp_index_offsets;

    public int[] nextAddress;
    public int[][] neighbours;

    public void init(final SequenceParameterSet sps) {
        // Copies both offsets as they are at call time, so later changes to either field do not
        // reach this array.
        chroma_qp_index_offsets = new int[] { chroma_qp_index_offset, second_chroma_qp_index_offset };
        // Only a single slice group is handled. Any other count throws IllegalArgumentException
        // before nextAddress or neighbours are set.
        if (num_slice_groups_minus1 == 0) {
            nextAddress = new int[sps.picSizeInMbs];
            // Each macroblock address links to the next one in raster order, and the last entry
            // holds -1 as an end marker. With picSizeInMbs 3, the chain is 1, 2, -1.
            for (int i = 0; i < nextAddress.length; ++i) {
                nextAddress[i] = i + 1;
            }
            nextAddress[nextAddress.length - 1] = -1;
            // The neighbour table is sized from the picture width in macroblocks and the height
            // returned by Configuration.getPicHeightInMbs.
            neighbours = Core.createMacroblockNeighbours(sps.picWidthInMbs, Configuration.getPicHeightInMbs(sps));
        } else {
            throw new IllegalArgumentException("getMbToSliceGroupMap: sh.pps.num_slice_groups_minus1 > 0 not implemented");
        }
    }
}
