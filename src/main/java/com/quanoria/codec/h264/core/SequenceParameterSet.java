/*
 * Holds a parsed H.264 sequence parameter set: the syntax elements read from the stream, nested
 * value classes for scaling lists, cropping and VUI data, and a block of derived values. Scalar
 * syntax fields start at -1 (some flags at 0) and nested structures at null until a parser assigns
 * them. Once the syntax fields are filled, init() must run. It computes the derived values through
 * Configuration, in an order where later steps use earlier results. It also allocates the
 * macroblock array that every SliceData built on this set shares.
 */
package com.quanoria.codec.h264.core;

import com.quanoria.codec.core.video.Core;

public final class SequenceParameterSet {

    /**
     * Pairs one scaling list with the flag saying whether the default matrix replaces it; the
     * constructor keeps the caller's array reference, so both sides see the same contents.
     */
    public static final class ScalingList {

        public final int[]     scalingList;
        public final boolean   useDefaultScalingMatrixFlag;

        public ScalingList(final int[] scalingList, final boolean useDefaultScalingMatrixFlag) {
            this.scalingList                 = scalingList;
            this.useDefaultScalingMatrixFlag = useDefaultScalingMatrixFlag;
        }
    }

    public static final class ScalingMatrix {

        public final ScalingList[] scalingList4x4;
        public final ScalingList[] scalingList8x8;

        public ScalingMatrix(ScalingList[] scalingList4x4, ScalingList[] scalingList8x8) {
            this.scalingList4x4 = scalingList4x4;
            this.scalingList8x8 = scalingList8x8;
        }

        public ScalingMatrix(int chroma_format_idc) {
            // Sizes the slots as the standard does: six 4x4 lists always, and six 8x8 lists only
            // for chroma_format_idc 3 (4:4:4), otherwise two. For example, chroma_format_idc 1
            // gives arrays of 6 and 2, with every slot null until filled.
            this(new ScalingList[6], new ScalingList[chroma_format_idc != 3 ? 2 : 6]);
        }
    }

    public static final class FrameCropOffset {

        public final int left;
        public final int right;
        public final int top;
        public final int bottom;

        public FrameCropOffset(int left, int right, int top, int bottom) {
            this.left   = left;
            this.right  = right;
            this.top    = top;
            this.bottom = bottom;
        }

        /**
         * Compares the four offsets after the null, identity and type checks; since the class is
         * final, instanceof is enough to keep subclasses with other equality rules out.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof FrameCropOffset)) {
                return false;
            }

            final FrameCropOffset fco = (FrameCropOffset) o;
            if (this.left != fco.left) {
                return false;
            }
            if (this.right != fco.right) {
                return false;
            }
            if (this.top != fco.top) {
                return false;
            }
            if (this.bottom != fco.bottom) {
                return false;
            }

            return true;
        }

        /**
         * Sums the offsets, so equal objects always hash equally; for example (8, 0, 4, 0) hashes
         * to 12, as does (0, 12, 0, 0), which equals reports as different.
         */
        @Override
        public int hashCode() {
            return this.left + this.right + this.top + this.bottom;
        }
    }

    /**
     * Mirrors the VUI syntax: flags default to 0, and numeric elements default to -1 as a
     * not-yet-read marker, since every unsigned code decodes to at least 0. Nested blocks stay
     * null unless assigned, so readers must check them before use.
     */
    public static final class VuiParameters {

        public static final class VideoSignalType {

            public static final class ColourDescription {

                /*
                 * u(8) => unsigned int of 8 bits
                 */

                public /* u(8) */ int colour_primaries          = -1;
                public /* u(8) */ int transfer_characteristics  = -1;
                public /* u(8) */ int matrix_coefficients       = -1;
            }

            /*
             * u(3) => unsigned int of 3 bits
             */

            public /* u(3) */    int                 video_format = -1;
            public /* u(1) */    int                 video_full_range_flag = 0;
            /**
             * Present in the stream only when the signal type carries a colour description flag,
             * so readers must check it for null.
             */
            public               ColourDescription   colour_description = null;
        }

        public static final class ChromaLocInfo {

            /*
             * ue(v) => unsigned int with exponential Golomb coding
             */

            public /* ue(v) */   int     chroma_sample_loc_type_top_field        = -1;
            public /* ue(v) */   int     chroma_sample_loc_type_bottom_field     = -1;
        }

        public static final class TimingInfo {

            /*
             * u(32) => unsigned long of 32 bits
             */

            public /* u(32) */   long    num_units_in_tick   = -1;
            /**
             * u(32) values reach 2^32 - 1, past int range, hence long; one clock tick lasts
             * num_units_in_tick / time_scale seconds, e.g. 1001 / 60000.
             */
            public /* u(32) */   long    time_scale          = -1;
            public /* u(1) */    int     fixed_frame_rate_flag = 0;
        }

        public static final class HrdParameters {

            /*
             * ue(v) => unsigned int with exponential Golomb coding
             */

            public /* ue(v) */               int     cpb_cnt_minus1 = -1;
            public /* u(4) */                int     bit_rate_scale = -1;
            public /* u(4) */                int     cpb_size_scale = -1;

            /**
             * Per-CPB arrays: in the syntax each carries cpb_cnt_minus1 + 1 values, so
             * cpb_cnt_minus1 0 means one entry; they start null.
             */
            public               /* ue(v) */ int[]   bit_rate_value_minus1;
            public               /* ue(v) */ int[]   cpb_size_value_minus1;
            public               /* u(1) */  int[]   cbr_flag;

            /**
             * Each *_minus1 value is a bit count minus one for the matching timing field, e.g. 23
             * means 24-bit fields; time_offset_length is a plain length with no minus one.
             */
            public /* u(5) */                int     initial_cpb_removal_delay_length_minus1     = -1;
            public /* u(5) */                int     cpb_removal_delay_length_minus1             = -1;
            public /* u(5) */                int     dpb_output_delay_length_minus1              = -1;
            public /* u(5) */                int     time_offset_length                          = -1;
        }

        public static final class BitstreamRestriction {

            public /* u(1) */  int     motion_vectors_over_pic_boundaries_flag = 0;

            /*
             * ue(v) => unsigned int with exponential Golomb coding
             */

            public /* ue(v) */ int     max_bytes_per_pic_denom                 = -1;
            public /* ue(v) */ int     max_bits_per_mb_denom                   = -1;
            public /* ue(v) */ int     log2_max_mv_length_horizontal           = -1;
            public /* ue(v) */ int     log2_max_mv_length_vertical             = -1;
            /**
             * Bounds the frames that may precede a frame in decoding order yet follow it in output
             * order; max_dec_frame_buffering below bounds the decoded picture buffer in frames.
             */
            public /* ue(v) */ int     num_reorder_frames                      = -1;
            public /* ue(v) */ int     max_dec_frame_buffering                 = -1;
        }

        public /* u(1) */    int                 aspect_ratio_info_present_flag;
        /**
         * Only aspect_ratio_idc 255 (Extended_SAR) carries explicit sar_width and sar_height in
         * the stream; for other values the sar fields are not coded.
         */
        public /* u(8) */    int                 aspect_ratio_idc = -1;

        /*
         * u(16) => unsigned int of 16 bits
         */

        public /* u(16) */   int                 sar_width = -1;
        public /* u(16) */   int                 sar_height = -1;

        public /* u(1) */    int                 overscan_info_present_flag;
        public /* u(1) */    int                 overscan_appropriate_flag;
        public               VideoSignalType     video_signal_type;
        public               ChromaLocInfo       chroma_loc_info;
        public               TimingInfo          timing_info;
        /**
         * NAL and VCL HRD blocks share one structure, and each is coded only under its own present
         * flag; low_delay_hrd_flag is coded only when at least one of them is.
         */
        public               HrdParameters       nal_hrd_parameters;
        public               HrdParameters       vcl_hrd_parameters;
        public /* u(1) */    int                 low_delay_hrd_flag;
        public /* u(1) */    int                 pic_struct_present_flag;
        public               BitstreamRestriction bitstream_restriction;
    }

    /*
     * u(8) => unsigned int of 8 bits
     * ue(v) => unsigned int with exponential Golomb coding
     * se(v) => signed int with exponential Golomb coding
     * u(1) => unsigned int of 1 bit
     */

                         /* u(8) */   public int        profile_idc = -1;
                                      /**
                                       * Packs the constraint flag bits that sit between
                                       * profile_idc and level_idc in the stream.
                                       */
                                      public int        constraint_flags = -1;
                         /* u(8) */   public int        level_idc = -1;
                         /* ue(v) */  public int        seq_parameter_set_id = -1;
    
              /* ue(v) */ public int        chroma_format_idc = -1;
    /**
     * Only coded for chroma_format_idc 3; when set, the standard treats ChromaArrayType as 0.
     */
    public /* u(1) */ int        separate_colour_plane_flag = -1;
    public /* ue(v) */ int        bit_depth_luma_minus8 = -1;
    public /* ue(v) */ int        bit_depth_chroma_minus8 = -1;
    public /* u(1) */ int        qpprime_y_zero_transform_bypass_flag = -1;
    /**
     * Stays null unless scaling matrices are signalled; its 8x8 slot count follows
     * chroma_format_idc through the ScalingMatrix constructor.
     */
    public            ScalingMatrix scaling_matrix = null;
    
                         /* ue(v) */  public int        log2_max_frame_num_minus4 = -1;
                         /* ue(v) */  public int        pic_order_cnt_type = -1;
                         /* ue(v) */  public int        log2_max_pic_order_cnt_lsb_minus4 = -1;
    
              /* u(1) */  public int        delta_pic_order_always_zero_flag = -1;
    /**
     * Signed se(v) elements can legitimately decode to -1, so for these the default does not
     * reliably mark absence; only pic_order_cnt_type 1 codes them.
     */
    public /* se(v) */ int        offset_for_non_ref_pic = -1;
    public /* se(v) */ int        offset_for_top_to_bottom_field = -1;
    public /* ue(v) */ int        num_ref_frames_in_pic_order_cnt_cycle = -1;
    /**
     * Takes num_ref_frames_in_pic_order_cnt_cycle signed offsets when pic_order_cnt_type is 1;
     * starts null.
     */
    public int[] offset_for_ref_frame = null;
    
                         /* ue(v) */  public int        num_ref_frames = -1;
                         /* u(1) */   public int        gaps_in_frame_num_value_allowed_flag = 0;
                         /* ue(v) */  public int        pic_width_in_mbs_minus1 = -1;
                         /* ue(v) */  public int        pic_height_in_map_units_minus1 = -1;
                         /* u(1) */   public int        frame_mbs_only_flag = -1;
                         /* u(1) */   public int        mb_adaptive_frame_field_flag = -1;
                         /* u(1) */   public int        direct_8x8_inference_flag = -1;
    /**
     * Stays null unless frame cropping is signalled; equals and hashCode let crops be compared by
     * value.
     */
    public               FrameCropOffset frame_crop_offset = null;
                                      public VuiParameters vui_parameters = null;

    // --------
    // value not provided in SPS
    // --------
    
    public int chromaArrayType;
    /**
     * Like the derived fields around it, this is only valid after init runs, and it goes stale if
     * the syntax fields change afterwards.
     */
    public int numC8x8;
    
    public int picSizeInMbs;
    
    public int picWidthInMbs;
    
    public byte[]   intra_me_mapping;
    public byte[]   inter_me_mapping;
    
    public int[] addressCoordinates;
    
    public Macroblock[] macroblocks;

    /**
     * Must run after every syntax field it reads is set and before any SliceData is built on this
     * set, since SliceData.init copies chromaArrayType and the macroblocks reference from here.
     * Running it again replaces each derived array with a new one, while slices already
     * initialised keep the old ones.
     */
    public void init() {
        
        // Computed first because both mapping tables below are chosen from it.
        this.chromaArrayType = Configuration.getChromaArrayType(this);
        
        this.numC8x8         = Configuration.getNumC8x8(this);
        
        // Computed before the coordinate table and the macroblock array, whose sizes both come
        // from it.
        this.picSizeInMbs    = Configuration.getPicSizeInMbs(this);
        
        this.picWidthInMbs   = Configuration.getPicWidthInMbs(this);
        
        this.intra_me_mapping = Configuration.getIntraMeMapping(this.chromaArrayType);
        this.inter_me_mapping = Configuration.getInterMeMapping(this.chromaArrayType);
        
        // Passes a fresh int buffer with one entry per macroblock, plus the width and height in
        // macroblocks, and keeps the array that comes back.
        this.addressCoordinates = Core.createMacroblockCoordinates(new int[this.picSizeInMbs], this.picWidthInMbs, Configuration.getPicHeightInMbs(this));
        
        // One slot per macroblock, all null at first; SliceData.init shares this array instead of
        // copying it, so every slice of a picture fills and reads the same slots.
        this.macroblocks = new Macroblock[this.picSizeInMbs];
    }
}
