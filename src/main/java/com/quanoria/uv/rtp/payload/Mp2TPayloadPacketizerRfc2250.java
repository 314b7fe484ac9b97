/*
 * Stream packetizer fixed to RTP payload type 33 and name MP2T.
 */
package com.quanoria.uv.rtp.payload;

/**
 * <p>Spec: RFC 2250</p>
 *
 */
public final class Mp2TPayloadPacketizerRfc2250 extends StreamPayloadPacketizer {

    public Mp2TPayloadPacketizerRfc2250() {
        super(33, "MP2T");
    }

}
