/*
 * Defines the RTP payload names used by the payload packetizers and depacketizers, and maps
 * internal codec ids to those names. Several constants hold the same string: the DVI4 and L16
 * variants differ only in clock rate or channel count, so a name alone cannot tell them apart.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;

/**
 * Payload name constants.
 */
public final class PayloadName {

    public static final String PCMU = "PCMU";
    public static final String GSM = "GSM";
    public static final String G723 = "G723";
    /**
     * DVI4_8000, DVI4_16000, DVI4_11025 and DVI4_22050 are all "DVI4", so comparing names never
     * separates these variants.
     */
    public static final String DVI4_8000 = "DVI4";
    public static final String DVI4_16000 = "DVI4";
    public static final String LPC = "LPC";
    public static final String PCMA = "PCMA";
    public static final String G722 = "G722";
    /**
     * L16_2 and L16_1 are both "L16", so the channel count has to come from elsewhere.
     */
    public static final String L16_2 = "L16";
    public static final String L16_1 = "L16";
    public static final String QCELP = "QCELP";
    public static final String CN = "CN";
    public static final String MPA = "MPA";
    public static final String G728 = "G728";
    public static final String DVI4_11025 = "DVI4";
    public static final String DVI4_22050 = "DVI4";
    public static final String G729 = "G729";
    public static final String CELB = "CELB";
    public static final String JPEG = "JPEG";
    public static final String NV = "NV";
    public static final String H261 = "H261";
    public static final String MPV = "MPV";
    public static final String MP2T = "MP2T";
    public static final String H263 = "H263";

    public static final String H263_1998 = "H263-1998";
    public static final String H263_2000 = "H263-2000";

    public static final String H264 = "H264";

    // Theora
    public static final String theora = "theora";

    // iLBC
    public static final String iLBC = "iLBC";

    // wb codecs
    public static final String PCMA_WB = "PCMA-WB";
    public static final String PCMU_WB = "PCMU-WB";

    public static final String AMR = "AMR";
    public static final String AMR_WB = "AMR-WB";

    public static final String vorbis = "vorbis";
    public static final String speex = "speex";

    public static final String mpa_robust = "mpa-robust";

    public static final String MP4A_LATM = "MP4A-LATM";
    public static final String MP4V_ES = "MP4V-ES";
    public static final String mpeg4_generic = "mpeg4-generic";
    public static final String X_ASF_PF = "x-asf-pf";

    public static final String AC3 = "AC3";

    public static final String VP8 = "VP8";

    public static final String G726 = "G726";

    /**
     * Returns the payload name for a codec id from the Video or Audio constants, or null when the
     * id is not handled here. H263 maps to the H263-2000 name and H262 maps to MPV. For example,
     * Audio.PCMA gives "PCMA", and any id not listed falls through to null, so callers must check
     * for null.
     */
    public static String getPayloadNameByCodec(int codec) {
        switch (codec) {
            case Video.H264:
                return H264;
            case Video.H263:
                return H263_2000;
            case Video.H262:
                return PayloadName.MPV;
            case Audio.PCMA:
                return PCMA;
            case Audio.PCMU:
                return PCMU;
            case 50240:
                return AMR;
            case Audio.AC3:
                return AC3;
        }
        return null;
    }

    private PayloadName() {
    }
}
