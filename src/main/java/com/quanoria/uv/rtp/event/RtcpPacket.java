/*
 * Base for RTCP packet values: it keeps the sender ssrc, and because hashCode is final, every
 * subclass hashes on that ssrc.
 */
package com.quanoria.uv.rtp.event;

public abstract class RtcpPacket {

    public final int ssrc;

    public RtcpPacket(final int ssrc) {
        this.ssrc = ssrc;
    }

    public final int hashCode() {
        return this.ssrc;
    }
}
