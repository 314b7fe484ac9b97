package com.quanoria.uv.rtp.payload;

/**
 * RTP payload type helpers (RFC 3551).
 */
public final class PayloadType {

    /**
     * True for the dynamic payload types 96..127, which need an a=rtpmap line.
     */
    public static boolean isCustomPayloadType(final int payloadType) {
        return payloadType >= 96 && payloadType <= 127;
    }

    private PayloadType() {
    }
}
