/*
 * Static helpers that classify video codec ids and pull frame dimensions and key-frame status out
 * of codec-specific byte layouts. Dimensions travel as one int, with width in the high 16 bits and
 * height in the low 16. getVideoInfo(int, int) builds it, getVideoWidth and getVideoHeight take it
 * apart, and every per-codec parser returns it. The H.264 helpers build and split an AVC decoder
 * configuration record with one SPS, one PPS and 4-byte NAL length prefixes; getH264Sps,
 * getH264Pps, getH264Info and the H.264 branch of isVideoKeyFrame read that same layout back.
 * Bitstream fields go through FastByteArrayBitReaderBE and the private Exp-Golomb decoders readUE
 * and readSE, and the class has only static final fields.
 */
package com.quanoria.codec;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.util.FastByteArrayBitReaderBE;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;

public final class Video {

    public static final int UNKNOWN                = -1;

    /* picture type -- bitmask value */
    public static final int I_FRAME                = 1;
    /**
     * Each picture type is a distinct bit, so types can be combined with |, e.g. I_FRAME | B_FRAME
     * is 5.
     */
    public static final int P_FRAME                = 2;
    public static final int B_FRAME                = 4;
    public static final int CONFIGURATION_FRAME    = 16;

    /* video codec ids -- int value with type flags */
    public static final int H261                   = 18837173;
    /**
     * The switches below match codec ids by exact value, so an id carrying any extra flag bits
     * matches no case and falls to the default branch.
     */
    public static final int H262                   = 18837174;
    public static final int H263                   = 18837175;
    public static final int H263_SORENSON          = 21720759;
    public static final int H264                   = 18837176;
    public static final int H265                   = 18837177;

    public static final int MJPG                   = 19984816;
    public static final int MPEG1                  = 19984821;
    public static final int MPEG4                  = 19984824;

    public static final int MRLE                   = 19993284;
    public static final int QRLE                   = 21041860;
    public static final int SCREEN_VIDEO_1         = 21582005;
    public static final int SCREEN_VIDEO_2         = 21582006;
    public static final int THEORA                 = 21786894;
    public static final int TSCC                   = 21831810;

    public static final int VP6                    = 22347526;
    public static final int VP8                    = 22347528;
    public static final int VP9                    = 22347529;

    public static final int YCBCR                  = 26843545;

    /**
     * Only the top 8 bits are compared with 1; the low 24 bits are ignored.
     */
    public static boolean isVideoCodec(final int codecAndTypeFlags) {
        return (codecAndTypeFlags >> 24 & 0xFF) == 1;
    }

    public static String getVideoCodecDescription(final int codecAndTypeFlags) {
        // Returns null for any id without a case here, including VP6, YCBCR and UNKNOWN.
        switch (codecAndTypeFlags) {
            case H261:
                return "H.261";
            case H262:
                return "MPEG2 Part 2 (H.262)";
            case H263:
                return "H.263";
            case H264:
                return "H.264";
            case H265:
                return "H.265";
            case MJPG:
                return "MJPEG";
            case MPEG1:
                return "MPEG1";
            case MPEG4:
                return "MPEG4 Part 2";
            case MRLE:
                return "Microsoft RLE";
            case QRLE:
                return "QuickTime RLE";
            case THEORA:
                return "Theora";
            case TSCC:
                return "Techsmith Screen Capture Codec";
            case SCREEN_VIDEO_1:
                return "Flash Screen Video 1";
            case SCREEN_VIDEO_2:
                return "Flash Screen Video 2";
            case H263_SORENSON:
                return "H.263 Sorenson";
            case VP8:
                return "VP8";
            case VP9:
                return "VP9";
            default:
                return null;
        }
    }

    /*
     * video info (width, height)
     */

    /**
     * Composes encoded video info from video dimensions.
     * 
     * @param width
     *            encoded video frame width
     * @param height
     *            encoded video frame height
     * @return encoded video info
     * @see #getVideoInfo(int, com.quanoria.io.ByteArray) for codec specific video info extraction
     */
    public static int getVideoInfo(final int width, final int height) {
        // Each dimension keeps only its low 16 bits, e.g. 640 x 480 packs to 0x028001E0, while a
        // width of 70000 would be stored as 4464.
        return (width & 0xFFFF) << 16 | (height & 0xFFFF) << 0;
    }

    /**
     * Extracts video width from the given video info.
     * 
     * @param videoInfo
     *            video info extracted with {@linkplain #getVideoInfo(int, com.quanoria.io.ByteArray)} or
     *            {@linkplain #getVideoInfo(int, int)}
     * @return video frame width
     */
    public static int getVideoWidth(final int videoInfo) {
        // UNKNOWN (-1) has all bits set and would decode here as 65535, so it can be told apart
        // only before extraction.
        return videoInfo >> 16 & 0xFFFF;
    }

    /**
     * Extracts video height from the given video info.
     * 
     * @param videoInfo
     *            video info extracted with {@linkplain #getVideoInfo(int, com.quanoria.io.ByteArray)} or
     *            {@linkplain #getVideoInfo(int, int)}
     * @return video frame height
     */
    public static int getVideoHeight(final int videoInfo) {
        return videoInfo >> 0 & 0xFFFF;
    }

    /**
     * Extracts video info from the given codec configuration depending on codec type.
     * <p>
     * There is no codec specific parser for every codec.
     * 
     * @param videoCodecAndTypeFlags
     *            video codec id
     * @param videoCodecConfig
     *            the codec specific configuration descriptor
     * @return extracted video info or {@link #UNKNOWN}
     * @see #getVideoInfo(int, int) for generic video info construction
     */
    public static int getVideoInfo(final int videoCodecAndTypeFlags, final ByteArray videoCodecConfig) {
        // Only three codecs have a parser reachable from here; getScreenVideoInfo and getYCbCrInfo
        // are reached only by calling them directly.
        switch (videoCodecAndTypeFlags) {
            case H264:
                return getH264Info(videoCodecConfig);
            case VP8:
                return getVp8Info(videoCodecConfig);
            case H263_SORENSON:
                return getH263SorensonInfo(videoCodecConfig);
            default:
                return UNKNOWN;
        }
    }

    /**
     * Checks if the given frame is seekable (key frame).
     * 
     * @param videoCodecAndTypeFlags
     *            raw video codec id
     * @param videoFrame
     *            frame stored in codec specific format
     * @return {@code true} if the video frame is seekable and {@code false} otherwise
     */
    public static boolean isVideoKeyFrame(final int videoCodecAndTypeFlags, final ByteArray videoFrame) {
        switch (videoCodecAndTypeFlags) {
            case H264: {
                // length-prefixed NAL units; type 5 is an IDR slice
                int offset = 0;
                // Walks length-prefixed NAL units: a 4-byte big-endian length, then a header byte
                // whose low 5 bits give the unit type.
                while (offset < videoFrame.length) {
                    final int count = IOUtils.readIntBE(videoFrame.array, videoFrame.offset + offset);
                        
                    final int off = videoFrame.offset + offset;
                    if ((videoFrame.array[off + 4] & 0x1F) == 5) {
                        return true;
                    } else {
                        // Skips the prefix and the unit body, e.g. a 10-byte non-IDR unit at
                        // offset 0 puts the next length at offset 14.
                        offset += 4 + count;
                    }
                }
                // A frame whose units contain no type 5 leaves the loop and ends up returning
                // false.
                break;
            }
            case MJPG:
                // Every MJPEG frame is treated as seekable.
                return true;
            // Only the first byte of a VP8 frame is inspected.
            case VP8:
                // a cleared lowest bit of the frame tag marks a key frame
                if ((videoFrame.array[videoFrame.offset + 0] & 1) == 0) {
                    return true;
                }
        }
        // Any codec without a case here, and any frame failing its check, counts as not seekable.
        return false;
    }

    /*
     * H.263 Sorenson
     */

    public static int getH263SorensonInfo(final byte[] config) {
        // Wraps the whole array and delegates to the ByteArray overload, as the other byte[]
        // overloads below also do.
        return getH263SorensonInfo(new ByteArray(config));
    }

    public static int getH263SorensonInfo(final ByteArray config) {
        // Bit reading starts 8 bytes into config, and the reader is limited to the remaining
        // length.
        final FastByteArrayBitReaderBE bitreader = new FastByteArrayBitReaderBE(config.array, config.offset + 8, config.length - 8);

        bitreader.readBits(17); // picture start code
        // These 5 and 8 bits are consumed only to reach the 3-bit size code.
        bitreader.readBits(5);
        bitreader.readBits(8);
        final int format = bitreader.readBits(3); // picture size code

        int width = 0;
        int height = 0;

        // Codes 0 and 1 carry explicit 8-bit or 16-bit dimensions; codes 2 to 6 select fixed
        // sizes.
        switch (format) {
            case 0:
                width = bitreader.readByte();
                height = bitreader.readByte();
                break;
            case 1:
                final int m41 = bitreader.readByte();
                final int m42 = bitreader.readByte();
                final int m31 = bitreader.readByte();
                final int m32 = bitreader.readByte();
                // Each dimension is two bytes, high byte first, e.g. 0x01, 0x40, 0x00, 0xF0 gives
                // 320 x 240.
                width = (m41 << 8) + m42;
                height = (m31 << 8) + m32;
                break;
            case 2:
                width = 352;
                height = 288;
                break;
            case 3:
                width = 176;
                height = 144;
                break;
            case 4:
                width = 128;
                height = 96;
                break;
            case 5:
                width = 320;
                height = 240;
                break;
            case 6:
                width = 160;
                height = 120;
                break;
        }

        // A size code of 7 leaves both dimensions at 0, so the packed result is 0.
        return getVideoInfo(width, height);
    }

    /**
     * The four-byte start code 00 00 00 01 in the form startsWith compares against.
     */
    public static final byte[] PREFIX_00000001 = { 0x00, 0x00, 0x00, 0x01};

    public static byte[] getH264CodecConfig(final byte[] sps, final byte[] pps) {
        return getH264CodecConfig(new ByteArray(sps), new ByteArray(pps));
    }

    public static byte[] getH264CodecConfig(final ByteArray sps, final ByteArray pps) {
        // AVC decoder configuration record

        final byte[] out = new byte[1 /* configurationVersion */ +
                                    1 /* AVCProfileIndication */ +
                                    1 /* profile_compatibility */ +
                                    1 /* AVCLevelIndication */ +
                                    1 /* 6 bits reserved set 1 + 2 bits lengthSizeMinusOne */ +
                                    1 /* 3 bits reserved set 1 + 5 bits count_of_SPS */ +
                                    2 /* SPS length */ +
                                    sps.length +
                                    1 /* count_of_PPS */ +
                                    2 /* PPS length */ +
                                    pps.length];

        // The record is 11 bytes plus both payloads, e.g. a 20-byte SPS and a 4-byte PPS give 35
        // bytes.
        int offset = 0;

        out[offset++] = 1; // configuration version

        // sps array    
        out[offset++] = sps.array[sps.offset + 1]; // profile (e.g., 66)
        // Profile, compatibility and level come from sps bytes 1 to 3 because byte 0 is its NAL
        // header, so sps must hold at least 4 bytes.
        out[offset++] = sps.array[sps.offset + 2]; // profile compat
        out[offset++] = sps.array[sps.offset + 3]; // level (e.g., 21)

        // Sets lengthSizeMinusOne to 3, declaring the 4-byte NAL length prefixes that
        // isVideoKeyFrame reads with readIntBE.
        out[offset++] = (byte) (0xFF);

        out[offset++] = (byte) (0xE1); // count_of_sps
        // The SPS length is stored as a 16-bit big-endian value at record offset 6, where
        // getH264Sps and getH264Info expect it.
        out[offset++] = (byte) (sps.length >> 8);
        out[offset++] = (byte) (sps.length & 0xFF);
        // The SPS, including its NAL header, starts at record offset 8.
        System.arraycopy(sps.array, sps.offset, out, offset, sps.length);
        offset += sps.length;

        // pps array
        out[offset++] = 1; // count_of_pps
        // The PPS length lands at offset 9 plus the SPS length, where getH264Pps reads it.
        out[offset++] = (byte) (pps.length >> 8);
        out[offset++] = (byte) (pps.length & 0xFF);
        // This is the last write, so offset is not advanced.
        System.arraycopy(pps.array, pps.offset, out, offset, pps.length);

        return out;
    }

    public static ByteArray getH264Sps(final byte[] config) {
        return getH264Sps(new ByteArray(config));
    }

    public static ByteArray getH264Sps(final ByteArray config) {
        // Assumes the single-SPS layout written by getH264CodecConfig: the length at offset 6, the
        // data at offset 8.
        final int spsLen = IOUtils.readShortBE(config.array, config.offset + 6);
        return new ByteArray(config.array, config.offset + 8, spsLen);
    }

    public static ByteArray getH264Pps(final byte[] config) {
        return getH264Pps(new ByteArray(config));
    }

    public static ByteArray getH264Pps(final ByteArray config) {
        // For a 20-byte SPS, the PPS count byte sits at offset 28, the PPS length at 29 and the
        // PPS data from 31.
        final int spsLen = IOUtils.readShortBE(config.array, config.offset + 6);
        final int ppsLen;
        {
            final int offset =     config.offset + 9 + spsLen;
            ppsLen = IOUtils.readShortBE(config.array, offset);
        }
        return new ByteArray(config.array, config.offset + 9 + spsLen + 2, ppsLen);
    }

    public static int getH264Info(final byte[] config) {
        return getH264Info(new ByteArray(config));
    }

    public static int getH264Info(final ByteArray config) {
        // parses the sequence parameter set that follows the configuration header and its NAL unit header
        final FastByteArrayBitReaderBE bitreader = new FastByteArrayBitReaderBE(config.array, config.offset + 9, config.length - 9);

        // Only profile_idc steers parsing; the compatibility byte, level and SPS id are read just
        // to move the reader forward.
        final int profile_idc = bitreader.readByte();
        final int profile_compatibility = bitreader.readByte();
        final int level_idc = bitreader.readByte();
        final int seq_parameter_set_id = readUE(bitreader);
        // Only these profiles carry chroma format, bit depth and scaling-matrix fields; all other
        // profiles skip straight to the frame-number fields.
        switch (profile_idc) {
            case 100:
            case 110:
            case 122:
            case 244:
                        
            case  44:
            case  83:
            case  86:
                // A value of 3 adds one extra flag bit and raises the scaling-list count from 8 to
                // 12.
                final int chroma_format_idc = readUE(bitreader);
                if (chroma_format_idc == 3) {
                    bitreader.readBit(); // residual_colour_transform_flag
                }
    
                // bit depth
                final int bit_depth_luma_minus8 = readUE(bitreader);
                final int bit_depth_chroma_minus8 = readUE(bitreader);
                bitreader.readBit(); // qpprime_y_zero_transform_bypass_flag
                final int seq_scaling_matrix_present_flag = bitreader.readBit();
                if (seq_scaling_matrix_present_flag != 0) {
                    // The first six lists hold 16 entries and any later ones 64; their values are
                    // decoded only to consume bits and are then discarded.
                    final int scalingListCount = chroma_format_idc != 3 ? 8 : 12;
                    for (int i = 0; i < scalingListCount; i++) {
                        final int seq_scaling_list_present_flag = bitreader.readBit();
                        if (seq_scaling_list_present_flag != 0) {
                            final int sizeOfScalingList = i < 6 ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;
                            for (int j = 0; j < sizeOfScalingList; j++) {
                                // Deltas wrap modulo 256, e.g. lastScale 8 with delta -8 gives
                                // nextScale 0, after which no more deltas are read for that list.
                                if (nextScale != 0) {
                                    final int delta_scale = readSE(bitreader);
                                    nextScale = (lastScale + delta_scale + 256) % 256;
                                }
                                lastScale = (nextScale == 0) ? lastScale : nextScale;
                            }
                        }
                    }
                }
            // The profile branch falls through into this empty default, so both paths continue at
            // the same bit position.
            default:
                break;
        }

        // max frame num
        final int log2_max_frame_num_minus4 = readUE(bitreader);
        final int pic_order_cnt_type = readUE(bitreader);
          
        // Type 0 consumes one extra value, type 1 a flag, two values and a counted list, and type
        // 2 nothing further.
        switch (pic_order_cnt_type) {
            case 0:
                readUE(bitreader); // log2_max_pic_order_cnt_lsb_minus4
                break;
                
            case 1:
                final int delta_pic_order_always_zero_flag = bitreader.readBit();
                readUE(bitreader); // offset_for_non_ref_pic
                readUE(bitreader); // offset_for_top_to_bottom_field
                final int num_ref_frames_in_pic_order_cnt_cycle = readUE(bitreader);
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    readUE(bitreader); // offset_for_ref_frame[i]
                }
                break;
        }

        // Read only to reach the picture size fields.
        final int max_num_ref_frames = readUE(bitreader);
        final int gaps_in_frame_num_value_allowed_flag = bitreader.readBit();

        final int pic_width_in_mbs_minus1 = readUE(bitreader);

        final int pic_height_in_map_units_minus1 = readUE(bitreader);

        final int frame_mbs_only_flag = bitreader.readBit();

        // The width is in 16-pixel macroblocks, e.g. pic_width_in_mbs_minus1 39 gives 640.
        final int width = (pic_width_in_mbs_minus1 + 1) * 16;
        // When frame_mbs_only_flag is 0, map units are field pairs and the height doubles: 14
        // gives 2 * 15 * 16 = 480. With the flag at 1, 29 gives 480. Cropping is not read, so a
        // stream with 68 macroblock rows reports 1088.
        final int height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16;

        return getVideoInfo(width, height);
    }

    public static int getH264SliceFirstMb(final ByteArray frame) {
        // The bytes must begin at the slice header itself, since the first unsigned Exp-Golomb
        // value there is returned.
        final FastByteArrayBitReaderBE s = new FastByteArrayBitReaderBE(frame);
        return readUE(s);
    }

    public static int getScreenVideoInfo(final byte[] config) {
        return getScreenVideoInfo(new ByteArray(config));
    }

    public static int getScreenVideoInfo(final ByteArray config) {
        // width and height are the low 12 bits of two big-endian shorts

        final int width = (IOUtils.readShortBE(config.array, config.offset)) & 0x00000FFF;
        final int height = IOUtils.readShortBE(config.array, config.offset + 2) & 0x00000FFF;

        return getVideoInfo(width, height);
    }

    /**
     * The six signature bytes that readTheoraIdentificaton skips after the one-byte packet type.
     */
    public static final byte theora[] = { 't', 'h', 'e', 'o', 'r', 'a',
    };

    /**
     * Immutable holder for the fields of a Theora identification header, filled by
     * readTheoraIdentificaton and consumed by writeTheoraIdentificaton.
     */
    public static final class TheoraIdentificaton {

        public final int version; // 3 bytes

        /**
         * Pixel width in 3 bytes; macroblock counts are not kept here but recomputed by
         * writeTheoraIdentificaton.
         */
        public final int frame_width;

        public final int frame_height;

        public final int offset_x; // 1 byte

        public final int offset_y; // 1 byte

        public final int fps_numerator; // 4 bytes

        public final int fps_denominator; // 4 bytes

        public final int aspect_numerator; // 3 bytes

        public final int aspect_denominator; // 3 bytes

        public TheoraIdentificaton(final int version,
                final int frame_width,
                final int frame_height,
                final int offset_x,
                final int offset_y,
                final int fps_numerator,
                final int fps_denominator,
                final int aspect_numerator,
                final int aspect_denominator) {

            this.version = version;

            this.frame_width = frame_width;
            this.frame_height = frame_height;

            this.offset_x = offset_x;
            this.offset_y = offset_y;

            this.fps_numerator = fps_numerator;
            this.fps_denominator = fps_denominator;

            this.aspect_numerator = aspect_numerator;
            this.aspect_denominator = aspect_denominator;
        }
    }

    /**
     * Reads fixed positions relative to offset: the version at +7 and the width at +14. The header
     * is read up to +36 and the type byte and signature are skipped, not compared.
     */
    public static TheoraIdentificaton readTheoraIdentificaton(final byte[] buf, final int offset) {
        int off = offset;
        off += 7; // skip 7 bytes including type (1 byte) and string header "theora" (6 bytes)

        final int version = IOUtils.readMediumIntBE(buf, off);

        off += 3;

        // These macroblock counts are derivable from the pixel sizes, which is why the record
        // omits them.
        off += 4; // skip frame width and height in macro blocks (2 bytes each)

        final int frame_width = IOUtils.readMediumIntBE(buf, off);

        off += 3;

        final int frame_height = IOUtils.readMediumIntBE(buf, off);

        off += 3;

        final int offset_x = buf[off] & 0xFF;
        off++;

        final int offset_y = buf[off] & 0xFF;
        off++;

        final int fps_numerator = IOUtils.readIntBE(buf, off);
        off += 4;

        final int fps_denominator = IOUtils.readIntBE(buf, off);
        off += 4;

        final int aspect_numerator = IOUtils.readMediumIntBE(buf, off);
        off += 3;

        // The trailing bytes after the aspect denominator are not read.
        final int aspect_denominator = IOUtils.readMediumIntBE(buf, off);

        return new TheoraIdentificaton(version,
                                       frame_width,
                                       frame_height,
                                       offset_x,
                                       offset_y,
                                       fps_numerator,
                                       fps_denominator,
                                       aspect_numerator,
                                       aspect_denominator);
    }

    /**
     * Writes from the version onward, so a record read at offset o corresponds to writing at o +
     * 7. The caller supplies the type byte and signature beforehand.
     */
    public static int writeTheoraIdentificaton(final byte[] buf, final int offset, final TheoraIdentificaton id) {
        int off = offset;

        off += IOUtils.writeMediumIntBE(buf, off, id.version);

        // The macroblock count rounds up, e.g. width 1920 gives 120 and height 1080 gives (1095 >>
        // 4) = 68.
        off += IOUtils.writeShortBE(buf, off, ((id.frame_width + 15) >> 4));

        off += IOUtils.writeShortBE(buf, off, ((id.frame_height + 15) >> 4));

        off += IOUtils.writeMediumIntBE(buf, off, id.frame_width);

        off += IOUtils.writeMediumIntBE(buf, off, id.frame_height);

        buf[off++] = (byte) (id.offset_x);

        buf[off++] = (byte) (id.offset_y);

        off += IOUtils.writeIntBE(buf, off, id.fps_numerator);

        off += IOUtils.writeIntBE(buf, off, id.fps_denominator);

        off += IOUtils.writeMediumIntBE(buf, off, id.aspect_numerator);

        off += IOUtils.writeMediumIntBE(buf, off, id.aspect_denominator);

        // zero-filled trailer
        buf[off++] = 0;

        // Together with the preceding single byte, the zero trailer spans 6 bytes.
        off += IOUtils.writeMediumIntBE(buf, off, 0);

        off += IOUtils.writeShortBE(buf, off, 0);

        // With the field widths above, the record written is 35 bytes, so buf needs at least
        // offset + 35.
        return off - offset;
    }

    public static int getVp8Info(final byte[] config) {
        return getVp8Info(new ByteArray(config));
    }

    public static int getVp8Info(final ByteArray config) {
        // a 3-byte frame tag and a 3-byte start code precede the size codes;
        //   horizontal_size_code  16 bits with first 2 MSBs used for horz scaling
        //   vertical_size_code    16 bits with first 2 MSBs used for vert scaling

        final int horizontal_size_code = IOUtils.readShortLE(config.array, config.offset + 6);
        // The size codes are little-endian, unlike the other parsers here.
        final int vertical_size_code = IOUtils.readShortLE(config.array, config.offset + 8);

        // Masking to 14 bits drops the scaling bits, e.g. 0xC280 still gives 640.
        return getVideoInfo(horizontal_size_code & 0x3FFF, vertical_size_code & 0x3FFF);
    }

    public static int getYCbCrInfo(final byte[] config) {
        return getYCbCrInfo(new ByteArray(config));
    }

    public static int getYCbCrInfo(final ByteArray config) {
        // width and height are the low 12 bits of big-endian shorts at offsets 1 and 3

        final int width = IOUtils.readShortBE(config.array, config.offset + 1) & 0x00000FFF;
        // Byte 0 is skipped, and the width and height shorts sit at offsets 1 and 3 with their top
        // 4 bits masked off.
        final int height = IOUtils.readShortBE(config.array, config.offset + 3) & 0x00000FFF;

        return getVideoInfo(width, height);
    }

    /**
     * Returns an absolute index into buf, not one relative to offset, or -1 if nothing matches,
     * including when len is 0.
     */
    public static int findNext00000001StartIndex(final byte[] buf, final int offset, final int len) {
        int zerosCount = 0;
        for (int i = 0; i < len; i++) {
            switch (buf[offset + i]) {
                case 0x00:
                    zerosCount++;
                    break;
                // With more than three zeros the index points at the last three, e.g. 00 00 00 00
                // 01 at relative 0 to 4 returns offset + 1; the three-byte form 00 00 01 never
                // matches.
                case 0x01:
                    if (zerosCount >= 3) {
                        return offset + i - 3;
                    }
                    // falls through
                default:
                    // A 0x01 without three preceding zeros lands here and resets the run.
                    zerosCount = 0;
                    break;
            }
        }
        return -1;
    }

    /**
     * An empty prefix returns true; bytes must hold prefix.length bytes after bytesOffset, or
     * indexing throws ArrayIndexOutOfBoundsException.
     */
    public static boolean startsWith(final byte[] bytes, final int bytesOffset, final byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != bytes[bytesOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * helpers
     */

    // unsigned Exp-Golomb code
    private static int readUE(final IBitReader stream) {
        int cnt = 0;
        while (stream.readBit() == 0) {
            cnt++;
        }
        // Counts leading zeros, reads that many bits and adds 2^cnt - 1, e.g. bits 00111 give cnt
        // 2, suffix 3, result 6. The zero case avoids a readBits(0) call.
        return (cnt == 0) ? 0 : (1 << cnt) - 1 + stream.readBits(cnt);
    }

    // signed Exp-Golomb code
    private static int readSE(final IBitReader stream) {
        final int v = readUE(stream);
        // Odd codes map to positive values and even codes to negative ones: 1 to 1, 2 to -1, 3 to
        // 2, 4 to -2.
        return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private Video() {
        // nop
    }
}
