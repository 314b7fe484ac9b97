/*
 * Holds a sender report: the ssrc via RtcpPacket, an NTP and an RTP timestamp, the packet and
 * octet counts, and the report blocks. Equality is delegated to Equals.equals after identity, null
 * and type checks.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.support.Equals;

public final class SenderReport extends RtcpPacket {

    public final long ntpTimestamp;

    public final long rtpTimestamp;
    public final long packets;
    public final long octets;
    /**
     * The array is stored as passed, not copied by this constructor.
     */
    public final ReportBlock[] reportBlocks;

    public SenderReport(final int ssrc, final long ntpTimestamp, final long rtpTimestamp, final long packets, final long octets, final ReportBlock[] reportBlocks) {
        super(ssrc);
        this.ntpTimestamp = ntpTimestamp;
        this.rtpTimestamp = rtpTimestamp;
        this.packets = packets;
        this.octets = octets;
        this.reportBlocks = reportBlocks;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof SenderReport)) {
            return false;
        }
        return Equals.equals(this, (SenderReport) o);
    }
}
