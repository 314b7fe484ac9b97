/*
 * Holds one parsed H.264 slice header: the syntax elements, nested structures for reference list
 * reordering, weighted prediction and reference picture marking, and links to the active PPS and
 * SPS. Most scalar fields start at -1 and nested structures at null. Elements the stream omits
 * keep those defaults, following the conditions in the syntax table kept after the class.
 * SliceData reads the sps and pps references for the macroblock array, the neighbour tables and
 * the next-address tables, so both must be set before a SliceData is initialised from this header.
 */
package com.quanoria.codec.h264.core;

public final class SliceHeader {

    public static final class ReferencePictureListReordering {

        public static final class ReorderOperation {

            /**
             * The type codes 0, 1 and 2 match the standard's reordering_of_pic_nums_idc codes for
             * subtracting, adding and long-term picture numbers; the meaning of value depends on
             * type.
             */
            public static final int BACKWARD    = 0;
            public static final int FORWARD     = 1;
            public static final int LONG_TERM   = 2;

            public final int  type;
            public final int  value;

            public ReorderOperation(final int type, final int value) {
                this.type  = type;
                this.value = value;
            }
        }

        public final ReorderOperation[] l0;
        public final ReorderOperation[] l1;

        /**
         * For slices with only list 0 (P and SP), l1 is left null, so readers must check it before
         * use.
         */
        public ReferencePictureListReordering(final ReorderOperation[] l0) {
            this.l0 = l0;
            this.l1 = null;
        }

        public ReferencePictureListReordering(final ReorderOperation[] l0, final ReorderOperation[] l1) {
            this.l0 = l0;
            this.l1 = l1;
        }
    }

    public static final class PredictionWeightTable {

        public static final class Weight {

            public final int weight;
            public final int offset;

            public Weight(final int weight, final int offset) {
                this.weight = weight;
                this.offset = offset;
            }
        }

        /**
         * -1 marks the table as not yet read; the chroma denominator has no explicit default and
         * reads 0 until set.
         */
        public int          luma_log2_weight_denom      = -1;
        public int          chroma_log2_weight_denom;
        public Weight[][]   l0;
        public Weight[][]   l1;
    }

    public static final class DecodedReferencePictureMarking {

        /**
         * Holds one memory management control operation code with two operand slots, whose meaning
         * depends on the operation.
         */
        public static final class MMCO {

            public final int operation;
            public final int value1;
            public final int value2;

            public MMCO(final int operation, final int value1, final int value2) {
                this.operation = operation;
                this.value1    = value1;
                this.value2    = value2;
            }
        }

        /**
         * These flags default to 0, and mmco stays null until operations are stored.
         */
        public int no_output_of_prior_pics_flag;
        public int long_term_reference_flag;
        public int adaptive_ref_pic_marking_mode_flag;
        public MMCO[] mmco;
    }

    /*
     * u(2) => unsigned int of 2 bits
     * ue(v) => unsigned int with exponential Golomb coding
     * u(v) => unsigned int of v bits
     */

    public              int     nal_ref_idc = -1;

    /**
     * SliceData doubles this under MBAFF to get a macroblock address, and
     * setFirstMacroblockAddressToZero overwrites it.
     */
    public /* ue(v) */  int     first_mb_in_slice = -1;
    /**
     * Values 5 to 9 in SliceType repeat the types 0 to 4; in the standard they also state that
     * every slice of the picture has that type, so comparisons against P, B, I, SP or SI need the
     * value reduced modulo 5.
     */
    public /* ue(v) */  int     slice_type = -1;                                                                                            // @see com.quanoria.codec.h264.core.SliceType
    public /* ue(v) */  int     pic_parameter_set_id = -1;
    /**
     * Only coded when separate_colour_plane_flag is 1.
     */
    public /* u(2) */   int     colour_plane_id = -1;
    /**
     * Coded in log2_max_frame_num_minus4 + 4 bits; minus4 = 0 gives 4 bits and a range of 0 to 15.
     */
    public /* u(v) */   int     frame_num = -1;                                                                                            // @see sps.log2_max_frame_num_minus4
    /**
     * Only coded when frame_mbs_only_flag is 0, and bottom_field_flag only when this one is set.
     */
    public /* u(1) */   int     field_pic_flag = -1;
    public /* u(1) */   int     bottom_field_flag = -1;
    /**
     * Only coded for IDR pictures (nal_unit_type 5).
     */
    public /* ue(v) */  int     idr_pic_id = -1;
    /**
     * Only coded for pic_order_cnt_type 0, in log2_max_pic_order_cnt_lsb_minus4 + 4 bits.
     */
    public /* u(v) */   int     pic_order_cnt_lsb = -1;
    public /* se(v) */  int     delta_pic_order_cnt_bottom = -1;                                                            //pps.pic_order_present_flag
    /**
     * Up to two entries, coded for pic_order_cnt_type 1 unless delta_pic_order_always_zero_flag is
     * set; the second needs pic_order_present_flag and a frame picture; starts null.
     */
    public int[]       delta_pic_order_cnt;

    /**
     * As a ue(v) element, any decoded value is at least 0, so -1 still marks it as not coded.
     */
    public /* ue(v) */  int     redundant_pic_cnt = -1;                                                                                                                                                             // pps.redundant_pic_cnt_present_flag

    /**
     * Only coded for B slices.
     */
    public /* u(1) */   int     direct_spatial_mv_pred_flag = -1;

    public /* u(1) */   int     num_ref_idx_active_override_flag = -1;

    /**
     * Coded only when the override flag is set; the l1 count is coded only for B slices.
     */
    public /* ue(v) */  int     num_ref_idx_l0_active_minus1 = -1;
    public /* ue(v) */  int     num_ref_idx_l1_active_minus1 = -1;

    /**
     * Stays null until a parser stores the reordering operations for each list.
     */
    public              ReferencePictureListReordering ref_pic_list_reordering = null;

    /**
     * Also coded for B slices when weighted_bipred_idc is 1.
     */
    public              PredictionWeightTable pred_weight_table = null;     // pps.weighted_pred_flag

    /**
     * Only coded when nal_ref_idc is non-zero, i.e. for reference pictures.
     */
    public              DecodedReferencePictureMarking dec_ref_pic_marking = null;

    public /* ue(v) */  int     cabac_init_idc = -1;     // pps.entropy_coding_mode_flag && slice_type != I && slice_type != SI

    /**
     * Always coded; being se(v), -1 is also a legal decoded value here.
     */
    public /* se(v) */  int     slice_qp_delta = -1;

    /**
     * sp_for_switch_flag only for SP slices; slice_qs_delta for both SP and SI.
     */
    public /* u(1) */   int     sp_for_switch_flag = -1;
    public /* se(v) */  int     slice_qs_delta = -1;

    /**
     * Coded only when the PPS enables deblocking filter control; the two offsets are skipped when
     * this is 1.
     */
    public /* ue(v) */  int     disable_deblocking_filter_idc = -1;
    public /* se(v) */  int     slice_alpha_c0_offset_div2 = -1;
    public /* se(v) */  int     slice_beta_offset_div2 = -1;

    /**
     * Coded only with more than one slice group and slice_group_map_type 3 to 5.
     */
    public /* u(v) */   int     slice_group_change_cycle = -1;

    /**
     * Both references are read through by SliceData, so they must point to the parameter sets this
     * slice uses.
     */
    public PictureParameterSet   pps;

    public SequenceParameterSet  sps;
}

/*
slice_header( ) {                                                                                                                                                       C           Descriptor

  first_mb_in_slice                                                                                                                                                     2           ue(v)
  slice_type                                                                                                                                                            2           ue(v)
  pic_parameter_set_id                                                                                                                                                  2           ue(v)
  if( separate_colour_plane_flag = = 1 )
    colour_plane_id                                                                                                                                                     2           u(2)
  frame_num                                                                                                                                                             2           u(v)
  if( !frame_mbs_only_flag ) {
    field_pic_flag                                                                                                                                                      2           u(1)
    if( field_pic_flag ) {
      bottom_field_flag                                                                                                                                                 2           u(1)
    }
  }
  if( nal_unit_type = = 5 )
    idr_pic_id                                                                                                                                                          2           ue(v)
  if( pic_order_cnt_type = = 0 ) {
    pic_order_cnt_lsb                                                                                                                                                   2           u(v)
    if( pic_order_present_flag && !field_pic_flag )
      delta_pic_order_cnt_bottom                                                                                                                                              2           se(v)
  }
  if( pic_order_cnt_type = = 1 && !delta_pic_order_always_zero_flag ) {
    delta_pic_order_cnt[ 0 ]                                                                                                                                                2           se(v)
    if( pic_order_present_flag && !field_pic_flag )
      delta_pic_order_cnt[ 1 ]                                                                                                                                              2           se(v)
  }
  if( redundant_pic_cnt_present_flag )
    redundant_pic_cnt                                                                                                                                                       2           ue(v)
  if( slice_type = = B )
    direct_spatial_mv_pred_flag                                                                                                                                             2           u(1)
  if( slice_type = = P || slice_type = = SP || slice_type = = B ) {
    num_ref_idx_active_override_flag                                                                                                                                        2           u(1)
    if( num_ref_idx_active_override_flag ) {
      num_ref_idx_l0_active_minus1                                                                                                                                          2           ue(v)
      if( slice_type = = B )
        num_ref_idx_l1_active_minus1                                                                                                                                          2           ue(v)
    }
  }
  ref_pic_list_reordering( )                                                                                                                                                2
  if( ( weighted_pred_flag && ( slice_type = = P || slice_type = = SP ) ) || ( weighted_bipred_idc = = 1 && slice_type = = B ) )
    pred_weight_table( )                                                                                                                                                    2
  if( nal_ref_idc != 0 )
    dec_ref_pic_marking( )                                                                                                                                                  2
  if( entropy_coding_mode_flag && slice_type != I && slice_type != SI )
    cabac_init_idc                                                                                                                                                          2           ue(v)
  slice_qp_delta                                                                                                                                                            2           se(v)
  if( slice_type = = SP || slice_type = = SI ) {
    if( slice_type = = SP )
      sp_for_switch_flag                                                                                                                                                    2           u(1)
    slice_qs_delta                                                                                                                                                          2           se(v)
  }
  if( deblocking_filter_control_present_flag ) {
    disable_deblocking_filter_idc                                                                                                                                           2           ue(v)
    if( disable_deblocking_filter_idc != 1 ) {
      slice_alpha_c0_offset_div2                                                                                                                                            2           se(v)
      slice_beta_offset_div2                                                                                                                                                2           se(v)
    }
  }
  if( num_slice_groups_minus1 > 0 &&
      slice_group_map_type >= 3 && slice_group_map_type <= 5 )
    slice_group_change_cycle                                                                                                                                                2           u(v)
}
*/
