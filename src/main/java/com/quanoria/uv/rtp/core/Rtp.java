package com.quanoria.uv.rtp.core;

/**
 * RTP helpers.
 */
public final class Rtp {

    /**
     * Returns the even RTP port of an RTP/RTCP port pair (RTCP uses the next port). Port 0 stays 0,
     * as do the even interleaved channel ids.
     */
    public static int correctRtpPort(final int port) {
        return port & ~1;
    }

    private Rtp() {
    }
}
