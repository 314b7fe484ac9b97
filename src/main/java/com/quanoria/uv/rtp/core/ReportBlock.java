/*
 * Holds one report block's seven counters as public final ints. The five-argument constructor
 * leaves lastSrTime and delaySr at zero. Equality is delegated to Equals.equals, and hashing uses
 * the ssrc alone.
 */
package com.quanoria.uv.rtp.core;

import com.quanoria.uv.rtp.support.Equals;

public final class ReportBlock {

    public final int ssrc;

    public final int fractionLost;
    public final int lostPacketCount;

    public final int sequenceNumber;
    public final int interarrivalJitter;

    public final int lastSrTime;
    public final int delaySr;

    public ReportBlock(final int ssrc, final int fractionLost, final int lostPacketCount, final int sequenceNumber, final int interarrivalJitter, final int lastSrTime, final int delaySr) {
        this.ssrc = ssrc;
        this.fractionLost = fractionLost;
        this.lostPacketCount = lostPacketCount;
        this.sequenceNumber = sequenceNumber;
        this.interarrivalJitter = interarrivalJitter;
        this.lastSrTime = lastSrTime;
        this.delaySr = delaySr;
    }

    /**
     * This constructor is for blocks without sender-report timing; lastSrTime and delaySr become
     * 0.
     */
    public ReportBlock(final int ssrc, final int fractionLost, final int lostPacketCount, final int sequenceNumber, final int interarrivalJitter) {
        this.ssrc = ssrc;
        this.fractionLost = fractionLost;
        this.lostPacketCount = lostPacketCount;
        this.sequenceNumber = sequenceNumber;
        this.interarrivalJitter = interarrivalJitter;
        this.lastSrTime = 0;
        this.delaySr = 0;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ReportBlock)) {
            return false;
        }
        // The identity, null and type checks run first, so Equals.equals is only called with two
        // non-null ReportBlock instances.
        return Equals.equals(this, (ReportBlock) o);
    }

    public int hashCode() {
        // Only ssrc feeds the hash, so blocks for the same source share a bucket whatever their
        // loss and jitter values.
        return this.ssrc;
    }
}
