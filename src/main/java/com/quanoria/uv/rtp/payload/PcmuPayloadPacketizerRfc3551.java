/*
 * Packetizes PCMU as a plain stream using static payload type 0 and an 8000 Hz clock.
 */
package com.quanoria.uv.rtp.payload;

/**
 * PCMU packetizer.
 */
public final class PcmuPayloadPacketizerRfc3551 extends StreamPayloadPacketizer {

    public PcmuPayloadPacketizerRfc3551() {
        super(0, PayloadName.PCMU, 8000);
    }
}
