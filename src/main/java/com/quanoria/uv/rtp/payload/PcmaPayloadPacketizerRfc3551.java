/*
 * Packetizes PCMA as a plain stream using static payload type 8 and an 8000 Hz clock.
 */
package com.quanoria.uv.rtp.payload;

/**
 * PCMA packetizer.
 */
public final class PcmaPayloadPacketizerRfc3551 extends StreamPayloadPacketizer {

    public PcmaPayloadPacketizerRfc3551() {
        super(8, PayloadName.PCMA, 8000);
    }
}
