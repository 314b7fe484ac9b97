package com.quanoria.codec.h264.core;

import com.quanoria.codec.h264.core.cavlc.CoeffTokenVlc;

/**
 * H.264 tables and derived variables (ITU-T H.264): slice types, picture sizes taken from the raw
 * SPS fields, QP tables, flat rescale levels, the CAVLC tables 9-5 to 9-10, block neighbour maps,
 * the macroblock and sub-macroblock type properties and the deblocking tables 8-16 and 8-17.
 * Coefficient tables are kept in zig-zag scan order, as the coefficients are.
 */
public class Configuration {

    /**
     * slice_type 0..9 to P=0, B=1, I=2, SP=3, SI=4 (Table 7-6).
     */
    public static final int[] SLICE_TYPE = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4 };

    public static boolean getIdrPicFlag(final int nal_unit_type) {
        return nal_unit_type == 5;
    }

    // ------------------------------------------------------------------
    // picture sizes, read from the raw SPS fields (SequenceParameterSet.init calls these before
    // its derived fields are set)
    // ------------------------------------------------------------------

    public static int getPicWidthInMbs(final SequenceParameterSet sps) {
        return sps.pic_width_in_mbs_minus1 + 1;
    }

    public static int getFrameHeightInMbs(final SequenceParameterSet sps) {
        return (2 - sps.frame_mbs_only_flag) * (sps.pic_height_in_map_units_minus1 + 1);
    }

    /**
     * Frame pictures only, so this is FrameHeightInMbs.
     */
    public static int getPicHeightInMbs(final SequenceParameterSet sps) {
        return getFrameHeightInMbs(sps);
    }

    public static int getPicSizeInMbs(final SequenceParameterSet sps) {
        return getPicWidthInMbs(sps) * getPicHeightInMbs(sps);
    }

    public static int getPicWidthInSamplesL(final SequenceParameterSet sps) {
        return getPicWidthInMbs(sps) * 16;
    }

    public static int getPicWidthInSamplesC(final SequenceParameterSet sps) {
        return getPicWidthInMbs(sps) * getMbWidthC(getChromaArrayType(sps));
    }

    public static int getChromaArrayType(final SequenceParameterSet sps) {
        return sps.separate_colour_plane_flag == 1 ? 0 : sps.chroma_format_idc;
    }

    /**
     * 4 / (SubWidthC * SubHeightC): 1 for 4:2:0, 2 for 4:2:2, 4 for 4:4:4 and 0 for monochrome.
     */
    public static int getNumC8x8(final SequenceParameterSet sps) {
        final int chromaArrayType = getChromaArrayType(sps);
        return chromaArrayType == 0 ? 0 : (getMbWidthC(chromaArrayType) * getMbHeightC(chromaArrayType)) >> 6;
    }

    public static int getMbWidthC(final int chroma_format_idc) {
        return MB_WIDTH_C[chroma_format_idc];
    }

    public static int getMbHeightC(final int chroma_format_idc) {
        return MB_HEIGHT_C[chroma_format_idc];
    }

    private static final int[] MB_WIDTH_C = { 0, 8, 8, 16 };
    private static final int[] MB_HEIGHT_C = { 0, 8, 16, 16 };

    public static int getBitDepthY(final SequenceParameterSet sps) {
        return 8 + sps.bit_depth_luma_minus8;
    }

    public static int getBitDepthC(final SequenceParameterSet sps) {
        return 8 + sps.bit_depth_chroma_minus8;
    }

    public static int getMaxFrameNum(final SequenceParameterSet sps) {
        return 1 << (sps.log2_max_frame_num_minus4 + 4);
    }

    public static int getMaxPicOrderCntLsb(final SequenceParameterSet sps) {
        return 1 << (sps.log2_max_pic_order_cnt_lsb_minus4 + 4);
    }

    public static boolean getMbaffFrameFlag(final SliceHeader header) {
        return header.sps.mb_adaptive_frame_field_flag == 1 && header.field_pic_flag == 0;
    }

    public static int getSliceQPY(final SliceHeader header) {
        return 26 + header.pps.pic_init_qp_minus26 + header.slice_qp_delta;
    }

    /**
     * Table 9-4, codeNum to coded_block_pattern for Intra_4x4 and Intra_8x8 macroblocks.
     */
    public static byte[] getIntraMeMapping(final int chromaArrayType) {
        return (chromaArrayType == 1 || chromaArrayType == 2) ? INTRA_ME_MAPPING_12 : INTRA_ME_MAPPING_03;
    }

    /**
     * Table 9-4, codeNum to coded_block_pattern for Inter macroblocks.
     */
    public static byte[] getInterMeMapping(final int chromaArrayType) {
        return (chromaArrayType == 1 || chromaArrayType == 2) ? INTER_ME_MAPPING_12 : INTER_ME_MAPPING_03;
    }

    private static final byte[] INTRA_ME_MAPPING_12 = {
        47, 31, 15,  0, 23, 27, 29, 30,  7, 11, 13, 14, 39, 43, 45, 46,
        16,  3,  5, 10, 12, 19, 21, 26, 28, 35, 37, 42, 44,  1,  2,  4,
         8, 17, 18, 20, 24,  6,  9, 22, 25, 32, 33, 34, 36, 40, 38, 41
    };
    private static final byte[] INTER_ME_MAPPING_12 = {
         0, 16,  1,  2,  4,  8, 32,  3,  5, 10, 12, 15, 47,  7, 11, 13,
        14,  6,  9, 31, 35, 37, 42, 44, 33, 34, 36, 40, 39, 43, 45, 46,
        17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41
    };
    private static final byte[] INTRA_ME_MAPPING_03 = { 15, 0, 7, 11, 13, 14, 3, 5, 10, 12, 1, 2, 4, 8, 6, 9 };
    private static final byte[] INTER_ME_MAPPING_03 = { 0, 1, 2, 4, 8, 3, 5, 10, 12, 15, 7, 11, 13, 14, 6, 9 };

    // ------------------------------------------------------------------
    // QP
    // ------------------------------------------------------------------

    /**
     * Table 8-15: QPc from qPI, after clipping qPI to 0..51.
     */
    public static int QPc(final int qPI) {
        return QPC[MathX.clip3_0_51(qPI)];
    }

    private static final int[] QPC = new int[52];

    /**
     * ((qp % 6) << 4) | (qp / 6): the rescale row above bit 4, qp / 6 in the low four bits.
     */
    public static final int[] QP_DIV_6_VALUES = new int[52];

    /**
     * i % 52, indexed by QP + mb_qp_delta + 52 (8.4.1: the wrap of QPY).
     */
    public static final int[] QP_DIV_52_RESIDUE = new int[156];

    static {
        for (int i = 0; i < 52; i++) {
            QPC[i] = i < 30 ? i : new int[] {
                29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39
            }[i - 30];
            QP_DIV_6_VALUES[i] = ((i % 6) << 4) | (i / 6);
        }
        for (int i = 0; i < QP_DIV_52_RESIDUE.length; i++) {
            QP_DIV_52_RESIDUE[i] = i % 52;
        }
    }

    // ------------------------------------------------------------------
    // scans and scaling (8.5.6, 8.5.9)
    // ------------------------------------------------------------------

    /**
     * 4x4 frame zig-zag scan: scan position to raster index.
     */
    private static final int[] ZIGZAG_4x4 = { 0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15 };

    /**
     * 8x8 frame zig-zag scan: scan position to raster index.
     */
    private static final int[] ZIGZAG_8x8 = new int[64];

    static {
        for (int i = 0, x = 0, y = 0; i < 64; i++) {
            ZIGZAG_8x8[i] = (y << 3) + x;
            if (((x + y) & 1) == 0) { // up and right
                if (x == 7) {
                    y++;
                } else if (y == 0) {
                    x++;
                } else {
                    x++;
                    y--;
                }
            } else { // down and left
                if (y == 7) {
                    x++;
                } else if (x == 0) {
                    y++;
                } else {
                    x--;
                    y++;
                }
            }
        }
    }

    private static final int[][] NORM_ADJUST_4x4 = {
        { 10, 16, 13 }, { 11, 18, 14 }, { 13, 20, 16 }, { 14, 23, 18 }, { 16, 25, 20 }, { 18, 29, 23 }
    };

    private static final int[][] NORM_ADJUST_8x8 = {
        { 20, 18, 32, 19, 25, 24 }, { 22, 19, 35, 21, 28, 26 }, { 26, 23, 42, 24, 33, 31 },
        { 28, 25, 45, 26, 35, 33 }, { 32, 28, 51, 30, 40, 38 }, { 36, 32, 58, 34, 46, 43 }
    };

    private static final int[][] QUANT_4x4 = {
        { 13107, 5243, 8066 }, { 11916, 4660, 7490 }, { 10082, 4194, 6554 },
        { 9362, 3647, 5825 }, { 8192, 3355, 5243 }, { 7282, 2893, 4559 }
    };

    /**
     * Position class of a 4x4 coefficient: 0 both even, 1 both odd, 2 otherwise.
     */
    private static int class4x4(final int raster) {
        final int i = raster >> 2, j = raster & 3;
        return ((i & 1) == 0 && (j & 1) == 0) ? 0 : ((i & 1) == 1 && (j & 1) == 1) ? 1 : 2;
    }

    /**
     * Position class of an 8x8 coefficient (8.5.9, v0..v5).
     */
    private static int class8x8(final int raster) {
        final int i = raster >> 3, j = raster & 7;
        if ((i & 3) == 0 && (j & 3) == 0) {
            return 0;
        } else if ((i & 1) == 1 && (j & 1) == 1) {
            return 1;
        } else if ((i & 3) == 2 && (j & 3) == 2) {
            return 2;
        } else if (((i & 3) == 0 && (j & 1) == 1) || ((i & 1) == 1 && (j & 3) == 0)) {
            return 3;
        } else if (((i & 3) == 0 && (j & 3) == 2) || ((i & 3) == 2 && (j & 3) == 0)) {
            return 4;
        }
        return 5;
    }

    /**
     * LevelScale4x4 with flat weights (16 * normAdjust4x4), by qp % 6, in zig-zag scan order.
     */
    public static final int[][] RESCALE_LEVEL_4x4 = new int[6][16];

    /**
     * LevelScale8x8 with flat weights (16 * normAdjust8x8), by qp % 6, in 8x8 zig-zag scan order.
     */
    public static final int[][] RESCALE_LEVEL_8x8 = new int[6][64];

    /**
     * Forward quantisation factors by qp % 6, in zig-zag scan order.
     */
    public static final int[][] SCALE_NORM_ADJUST_4x4 = new int[6][16];

    static {
        for (int m = 0; m < 6; m++) {
            for (int k = 0; k < 16; k++) {
                RESCALE_LEVEL_4x4[m][k] = 16 * NORM_ADJUST_4x4[m][class4x4(ZIGZAG_4x4[k])];
                SCALE_NORM_ADJUST_4x4[m][k] = QUANT_4x4[m][class4x4(ZIGZAG_4x4[k])];
            }
            for (int k = 0; k < 64; k++) {
                RESCALE_LEVEL_8x8[m][k] = 16 * NORM_ADJUST_8x8[m][class8x8(ZIGZAG_8x8[k])];
            }
        }
    }

    /**
     * Zeros to clear coefficient buffers with.
     */
    public static final int[] ZERO = new int[64];

    // ------------------------------------------------------------------
    // blocks and neighbours
    // ------------------------------------------------------------------

    /**
     * 4x4 block in coding order to its raster index in the 16x16 macroblock (6.4.3).
     */
    public static final byte[] MAP_BLOCK_4x4_IN_16x16 = { 0, 1, 4, 5, 2, 3, 6, 7, 8, 9, 12, 13, 10, 11, 14, 15 };

    /**
     * Left and top neighbour of each 4x4 block (coding order) in a 24-slot array: 0..15 are the
     * macroblock's own blocks, 16..19 the left macroblock's blocks 5, 7, 13, 15 and 20..23 the top
     * macroblock's blocks 10, 11, 14, 15.
     */
    public static final byte[] LEFT_NEIGHBOUR_4x4 = { 16, 0, 17, 2, 1, 4, 3, 6, 18, 8, 19, 10, 9, 12, 11, 14 };
    public static final byte[] TOP_NEIGHBOUR_4x4 = { 20, 21, 0, 1, 22, 23, 4, 5, 2, 3, 8, 9, 6, 7, 12, 13 };

    /**
     * The same for 2x2 blocks in an 8-slot array: 4, 5 left and 6, 7 top.
     */
    public static final byte[] LEFT_NEIGHBOUR_2x2 = { 4, 0, 5, 2 };
    public static final byte[] TOP_NEIGHBOUR_2x2 = { 6, 7, 0, 1 };

    // ------------------------------------------------------------------
    // CAVLC (9.2)
    // ------------------------------------------------------------------

    /**
     * nC from the tokens of the left (a) and top (b) blocks; null means not available (9.2.1).
     */
    public static int estimateNumberOfCoeffs(final CoeffTokenVlc a, final CoeffTokenVlc b) {
        if (a != null && b != null) {
            return (a.totalCoeff + b.totalCoeff + 1) >> 1;
        } else if (a != null) {
            return a.totalCoeff;
        } else if (b != null) {
            return b.totalCoeff;
        }
        return 0;
    }

    /**
     * Builds a coeff_token column of Table 9-5 from codes indexed [TotalCoeff][TrailingOnes].
     */
    private static CoeffTokenVlc[] createCoeffTokens(final String[][] codes) {
        int n = 0;
        for (final String[] row : codes) {
            for (final String code : row) {
                n += code != null ? 1 : 0;
            }
        }
        final CoeffTokenVlc[] tokens = new CoeffTokenVlc[n];
        n = 0;
        for (int totalCoeff = 0; totalCoeff < codes.length; totalCoeff++) {
            for (int trailingOnes = 0; trailingOnes < codes[totalCoeff].length; trailingOnes++) {
                if (codes[totalCoeff][trailingOnes] != null) {
                    tokens[n++] = new CoeffTokenVlc(totalCoeff, trailingOnes, codes[totalCoeff][trailingOnes]);
                }
            }
        }
        return tokens;
    }

    // @formatter:off
    /**
     * Table 9-5, 0 <= nC < 2.
     */
    public static final CoeffTokenVlc[] NC_0_2 = createCoeffTokens(new String[][] {
        { "1" },
        { "000101", "01" },
        { "00000111", "000100", "001" },
        { "000000111", "00000110", "0000101", "00011" },
        { "0000000111", "000000110", "00000101", "000011" },
        { "00000000111", "0000000110", "000000101", "0000100" },
        { "0000000001111", "00000000110", "0000000101", "00000100" },
        { "0000000001011", "0000000001110", "00000000101", "000000100" },
        { "0000000001000", "0000000001010", "0000000001101", "0000000100" },
        { "00000000001111", "00000000001110", "0000000001001", "00000000100" },
        { "00000000001011", "00000000001010", "00000000001101", "0000000001100" },
        { "000000000001111", "000000000001110", "00000000001001", "00000000001100" },
        { "000000000001011", "000000000001010", "000000000001101", "00000000001000" },
        { "0000000000001111", "000000000000001", "000000000001001", "000000000001100" },
        { "0000000000001011", "0000000000001110", "0000000000001101", "000000000001000" },
        { "0000000000000111", "0000000000001010", "0000000000001001", "0000000000001100" },
        { "0000000000000100", "0000000000000110", "0000000000000101", "0000000000001000" },
    });

    /**
     * Table 9-5, 2 <= nC < 4.
     */
    public static final CoeffTokenVlc[] NC_2_4 = createCoeffTokens(new String[][] {
        { "11" },
        { "001011", "10" },
        { "000111", "00111", "011" },
        { "0000111", "001010", "001001", "0101" },
        { "00000111", "000110", "000101", "0100" },
        { "00000100", "0000110", "0000101", "00110" },
        { "000000111", "00000110", "00000101", "001000" },
        { "00000001111", "000000110", "000000101", "000100" },
        { "00000001011", "00000001110", "00000001101", "0000100" },
        { "000000001111", "00000001010", "00000001001", "000000100" },
        { "000000001011", "000000001110", "000000001101", "00000001100" },
        { "000000001000", "000000001010", "000000001001", "00000001000" },
        { "0000000001111", "0000000001110", "0000000001101", "000000001100" },
        { "0000000001011", "0000000001010", "0000000001001", "0000000001100" },
        { "0000000000111", "00000000001011", "0000000000110", "0000000001000" },
        { "00000000001001", "00000000001000", "00000000001010", "0000000000001" },
        { "00000000000111", "00000000000110", "00000000000101", "00000000000100" },
    });

    /**
     * Table 9-5, 4 <= nC < 8.
     */
    public static final CoeffTokenVlc[] NC_4_8 = createCoeffTokens(new String[][] {
        { "1111" },
        { "001111", "1110" },
        { "001011", "01111", "1101" },
        { "001000", "01100", "01110", "1100" },
        { "0001111", "01010", "01011", "1011" },
        { "0001011", "01000", "01001", "1010" },
        { "0001001", "001110", "001101", "1001" },
        { "0001000", "001010", "001001", "1000" },
        { "00001111", "0001110", "0001101", "01101" },
        { "00001011", "00001110", "0001010", "001100" },
        { "000001111", "00001010", "00001101", "0001100" },
        { "000001011", "000001110", "00001001", "00001100" },
        { "000001000", "000001010", "000001101", "00001000" },
        { "0000001101", "000000111", "000001001", "000001100" },
        { "0000001001", "0000001100", "0000001011", "0000001010" },
        { "0000000101", "0000001000", "0000000111", "0000000110" },
        { "0000000001", "0000000100", "0000000011", "0000000010" },
    });

    /**
     * Table 9-5, nC == -1 (chroma DC, 4:2:0).
     */
    public static final CoeffTokenVlc[] NC_M1 = createCoeffTokens(new String[][] {
        { "01" },
        { "000111", "1" },
        { "000100", "000110", "001" },
        { "000011", "0000011", "0000010", "000101" },
        { "000010", "00000011", "00000010", "0000000" },
    });

    /**
     * Table 9-5, nC == -2 (chroma DC, 4:2:2).
     */
    public static final CoeffTokenVlc[] NC_M2 = createCoeffTokens(new String[][] {
        { "1" },
        { "0001111", "01" },
        { "0001110", "0001101", "001" },
        { "000000111", "0001100", "0001011", "00001" },
        { "000000110", "000000101", "0001010", "000001" },
        { "0000000111", "0000000110", "000000100", "0001001" },
        { "00000000111", "00000000110", "0000000101", "0001000" },
        { "000000000111", "000000000110", "00000000101", "0000000100" },
        { "0000000000111", "000000000101", "000000000100", "00000000100" },
    });
    // @formatter:on

    /**
     * Table 9-5, 8 <= nC: a 6-bit fixed length code, TotalCoeff - 1 in the first four bits and
     * TrailingOnes in the last two; 000011 is TotalCoeff 0.
     */
    public static final CoeffTokenVlc[] NC_8_ = new CoeffTokenVlc[62];

    static {
        NC_8_[0] = new CoeffTokenVlc(0, 0, "000011");
        for (int totalCoeff = 1, n = 1; totalCoeff <= 16; totalCoeff++) {
            for (int trailingOnes = 0; trailingOnes <= Math.min(3, totalCoeff); trailingOnes++) {
                NC_8_[n++] = new CoeffTokenVlc(totalCoeff, trailingOnes,
                    com.quanoria.codec.core.Vlc.getCode(6, ((totalCoeff - 1) << 2) | trailingOnes));
            }
        }
    }

    // @formatter:off
    /**
     * Tables 9-7 and 9-8, total_zeros for 4x4 blocks. Row TotalCoeff - 1; code j is total_zeros j.
     */
    public static final String[][] TOTAL_ZEROS_4x4 = {
        { "1", "011", "010", "0011", "0010", "00011", "00010", "000011", "000010", "0000011", "0000010", "00000011", "00000010", "000000011", "000000010", "000000001" },
        { "111", "110", "101", "100", "011", "0101", "0100", "0011", "0010", "00011", "00010", "000011", "000010", "000001", "000000" },
        { "0101", "111", "110", "101", "0100", "0011", "100", "011", "0010", "00011", "00010", "000001", "00001", "000000" },
        { "00011", "111", "0101", "0100", "110", "101", "100", "0011", "011", "0010", "00010", "00001", "00000" },
        { "0101", "0100", "0011", "111", "110", "101", "100", "011", "0010", "00001", "0001", "00000" },
        { "000001", "00001", "111", "110", "101", "100", "011", "010", "0001", "001", "000000" },
        { "000001", "00001", "101", "100", "011", "11", "010", "0001", "001", "000000" },
        { "000001", "0001", "00001", "011", "11", "10", "010", "001", "000000" },
        { "000001", "000000", "0001", "11", "10", "001", "01", "00001" },
        { "00001", "00000", "001", "11", "10", "01", "0001" },
        { "0000", "0001", "001", "010", "1", "011" },
        { "0000", "0001", "01", "1", "001" },
        { "000", "001", "1", "01" },
        { "00", "01", "1" },
        { "0", "1" },
    };

    /**
     * Table 9-9a, total_zeros for 4:2:0 chroma DC.
     */
    public static final String[][] TOTAL_ZEROS_CHROMA_DC_2x2 = {
        { "1", "01", "001", "000" },
        { "1", "01", "00" },
        { "1", "0" },
    };

    /**
     * Table 9-9b, total_zeros for 4:2:2 chroma DC.
     */
    public static final String[][] TOTAL_ZEROS_CHROMA_DC_2x4 = {
        { "1", "010", "011", "0010", "0011", "0001", "00001", "00000" },
        { "000", "01", "001", "100", "101", "110", "111" },
        { "000", "001", "01", "10", "110", "111" },
        { "110", "00", "01", "10", "111" },
        { "00", "01", "10", "11" },
        { "00", "01", "1" },
        { "0", "1" },
    };

    /**
     * Table 9-10, run_before. Rows zerosLeft 1..6 and above 6; code j is run_before j.
     */
    public static final String[][] RUN_BEFORE = {
        { "1", "0" },
        { "1", "01", "00" },
        { "11", "10", "01", "00" },
        { "11", "10", "01", "001", "000" },
        { "11", "10", "011", "010", "001", "000" },
        { "11", "000", "001", "011", "010", "101", "100" },
        { "111", "110", "101", "100", "011", "010", "001", "0001", "00001", "000001", "0000001", "00000001", "000000001", "0000000001", "00000000001" },
    };
    // @formatter:on

    // ------------------------------------------------------------------
    // macroblock and sub-macroblock types (Tables 7-11, 7-14, 7-17, 7-18)
    // ------------------------------------------------------------------

    /**
     * I mb_type 1..24 (Intra_16x16) to { Intra16x16PredMode, CodedBlockPatternChroma,
     * CodedBlockPatternLuma }; rows 0 (I_NxN) and 25 (I_PCM) are zeros.
     */
    public static final byte[][] I_MB_16x16_PROPERTIES = new byte[26][];

    static {
        I_MB_16x16_PROPERTIES[0] = new byte[3];
        I_MB_16x16_PROPERTIES[25] = new byte[3];
        for (int t = 1; t <= 24; t++) {
            I_MB_16x16_PROPERTIES[t] = new byte[] { (byte) ((t - 1) % 4), (byte) (((t - 1) / 4) % 3), (byte) (t >= 13 ? 15 : 0) };
        }
    }

    /**
     * P sub_mb_type to { SubMbPredMode, NumSubMbPart }.
     */
    public static final byte[][] P_SMB_PROPERTIES = {
        { PredictionMode.Pred_L0, 1 }, { PredictionMode.Pred_L0, 2 }, { PredictionMode.Pred_L0, 2 }, { PredictionMode.Pred_L0, 4 }
    };

    /**
     * 4x4 slot in the 8x8 quadrant (0 top left, 1 top right, 2 bottom left, 3 bottom right) of
     * each sub-macroblock partition: 8x8, 8x4, 4x8, 4x4.
     */
    public static final byte[][] P_SMB_MV_OFFSETS = { { 0 }, { 0, 2 }, { 0, 1 }, { 0, 1, 2, 3 } };

    /**
     * B mb_type 0..22 to { NumMbPart, MbPartPredMode(0), MbPartPredMode(1) } as PredictionMode
     * codes; 0 where the table has no value.
     */
    public static final byte[][] B_MB_PROPERTIES = {
        { 0, 4, 0 },                                     // B_Direct_16x16
        { 1, 5, 0 }, { 1, 6, 0 }, { 1, 7, 0 },           // B_L0/L1/Bi_16x16
        { 2, 5, 5 }, { 2, 5, 5 }, { 2, 6, 6 }, { 2, 6, 6 },
        { 2, 5, 6 }, { 2, 5, 6 }, { 2, 6, 5 }, { 2, 6, 5 },
        { 2, 5, 7 }, { 2, 5, 7 }, { 2, 6, 7 }, { 2, 6, 7 },
        { 2, 7, 5 }, { 2, 7, 5 }, { 2, 7, 6 }, { 2, 7, 6 },
        { 2, 7, 7 }, { 2, 7, 7 },                        // 16x8 and 8x16 pairs
        { 4, 0, 0 }                                      // B_8x8
    };

    /**
     * B sub_mb_type to { uses list 0, uses list 1 }.
     */
    public static final boolean[][] B_SMB_L = {
        { false, false },
        { true, false }, { false, true }, { true, true },
        { true, false }, { true, false }, { false, true }, { false, true }, { true, true }, { true, true },
        { true, false }, { false, true }, { true, true }
    };

    /**
     * B sub_mb_type to { SubMbPredMode, NumSubMbPart }.
     */
    public static final byte[][] B_SMB_PROPERTIES = {
        { 4, 4 },
        { 5, 1 }, { 6, 1 }, { 7, 1 },
        { 5, 2 }, { 5, 2 }, { 6, 2 }, { 6, 2 }, { 7, 2 }, { 7, 2 },
        { 5, 4 }, { 6, 4 }, { 7, 4 }
    };

    /**
     * As P_SMB_MV_OFFSETS, by B sub_mb_type.
     */
    public static final byte[][] B_SMB_MV_OFFSETS = {
        { 0, 1, 2, 3 },
        { 0 }, { 0 }, { 0 },
        { 0, 2 }, { 0, 1 }, { 0, 2 }, { 0, 1 }, { 0, 2 }, { 0, 1 },
        { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }
    };

    // ------------------------------------------------------------------
    // deblocking (Tables 8-16, 8-17)
    // ------------------------------------------------------------------

    // @formatter:off
    /**
     * alpha' by indexA.
     */
    public static final int[] T_ALPHA = {
          0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,
          4,   4,   5,   6,   7,   8,   9,  10,  12,  13,  15,  17,  20,  22,  25,  28,
         32,  36,  40,  45,  50,  56,  63,  71,  80,  90, 101, 113, 127, 144, 162, 182,
        203, 226, 255, 255
    };

    /**
     * beta' by indexB.
     */
    public static final int[] T_BETA = {
          0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0,
          2,   2,   2,   3,   3,   3,   3,   4,   4,   4,   6,   6,   7,   7,   8,   8,
          9,   9,  10,  10,  11,  11,  12,  12,  13,  13,  14,  14,  15,  15,  16,  16,
         17,  17,  18,  18
    };

    /**
     * tC0 by indexA, for bS 1, 2 and 3.
     */
    public static final byte[][] TC0 = {
        {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0},
        {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0},
        {0,0,0}, {0,0,1}, {0,0,1}, {0,0,1}, {0,0,1}, {0,1,1}, {0,1,1}, {1,1,1},
        {1,1,1}, {1,1,1}, {1,1,1}, {1,1,2}, {1,1,2}, {1,1,2}, {1,1,2}, {1,2,3},
        {1,2,3}, {2,2,3}, {2,2,4}, {2,3,4}, {2,3,4}, {3,3,5}, {3,4,6}, {3,4,6},
        {4,5,7}, {4,5,8}, {4,6,9}, {5,7,10}, {6,8,11}, {6,8,13}, {7,10,14}, {8,11,16},
        {9,12,18}, {10,13,20}, {11,15,23}, {13,17,25}
    };
    // @formatter:on

    /**
     * Hidden constructor; the CABAC tables class extends this one.
     */
    protected Configuration() {
        // nothing
    }
}
