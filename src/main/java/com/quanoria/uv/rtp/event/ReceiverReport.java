/*
 * Holds an RTCP receiver report: the reporter SSRC kept by RtcpPacket plus its report blocks,
 * which Codec fills on read and writes back in array order. Equality goes through Equals after the
 * identity, null and type checks.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.support.Equals;

/**
 * RTCP receiver report (RFC 3550 6.4.2, PT 201): the reporter's SSRC and up to 31 report blocks.
 */
public final class ReceiverReport extends RtcpPacket {

    public final ReportBlock[] reportBlocks;

    public ReceiverReport(final int ssrc, final ReportBlock[] reportBlocks) {
        super(ssrc);
        this.reportBlocks = reportBlocks;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ReceiverReport)) {
            return false;
        }
        return Equals.equals(this, (ReceiverReport) o);
    }

    /**
     * Prints SSRCs in hex and the other block fields in decimal, one bracketed group per block in
     * array order, e.g. "RR ssrc=1f [ssrc=2a fractionLost=0 lost=3 ...]".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder("RR ssrc=").append(Integer.toHexString(this.ssrc));
        for (ReportBlock rb : this.reportBlocks) {
            sb.append(" [ssrc=").append(Integer.toHexString(rb.ssrc))
                .append(" fractionLost=").append(rb.fractionLost)
                .append(" lost=").append(rb.lostPacketCount)
                .append(" seq=").append(rb.sequenceNumber)
                .append(" jitter=").append(rb.interarrivalJitter)
                .append(" lsr=").append(rb.lastSrTime)
                .append(" dlsr=").append(rb.delaySr).append(']');
        }
        return sb.toString();
    }
}
