/*
 * Packs and unpacks a one-byte video tag whose high four bits hold a frame type and whose low four
 * bits hold a codec ID. getTag builds the byte from the two fields, and getFrame and getCodec read
 * them back. isValid accepts a tag only when both fields match one of the listed constants.
 */
package com.quanoria.uv.rtmp.core;

/**
 * The Video constants and tag helpers.
 */
public final class Video {

    /* frame types */
    public static final int FRAME_KEY               = 1;
    public static final int FRAME_INTER             = 2;
    public static final int FRAME_DISPOSABLE        = 3;
    public static final int FRAME_GENERATED         = 4;
    public static final int FRAME_COMMAND           = 5;
    /* codec constants (IDs) */
    public static final int CODEC_JPEG              = 1;
    public static final int CODEC_SORENSON_H263     = 2;
    public static final int CODEC_SCREEN_VIDEO      = 3;
    public static final int CODEC_ON2_VP6           = 4;
    public static final int CODEC_ON2_VP6_ALPHA     = 5;
    public static final int CODEC_SCREEN_VIDEO_2    = 6;
    public static final int CODEC_AVC               = 7;    // H.264

    /**
     * Shifts the high nibble down and masks it, so tag 0x17 gives frame 1 (FRAME_KEY) and any bits
     * above the low byte are dropped.
     */
    public static int getFrame(int tag) {
        return (tag >> 4) & 0x0f;
    }

    public static int getCodec(int tag) {
        return (tag >> 0) & 0x0f;
    }

    /**
     * Each input is masked to four bits before packing, so values above 15 lose their upper bits;
     * getTag(FRAME_KEY, CODEC_AVC) gives 0x17, which is 23.
     */
    public static int getTag(int frame, int codec) {
        return ((frame & 0x0f) << 4) +
               ((codec & 0x0f) << 0);
    }
    
    /**
     * Returns false for frame type 0 or 6 to 15, and for codec 0 or 8 to 15, even when the other
     * field is valid.
     */
    public static boolean isValid(int tag) {
        switch (getFrame(tag)) {
            case FRAME_KEY:
            case FRAME_INTER:
            case FRAME_DISPOSABLE:
            case FRAME_GENERATED:
            case FRAME_COMMAND:
                switch (getCodec(tag)) {
                    case CODEC_JPEG:
                    case CODEC_SORENSON_H263:
                    case CODEC_SCREEN_VIDEO:
                    case CODEC_ON2_VP6:
                    case CODEC_ON2_VP6_ALPHA:
                    case CODEC_SCREEN_VIDEO_2:
                    case CODEC_AVC:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    private Video() {
    }

}
