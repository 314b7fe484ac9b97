/*
 * Depacketizer for payload name mpeg4-generic. Its process prints each packet's RTP timestamp and
 * returns 0 without calling the callback, so no media data comes out.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

/**
 * <p>
 * Spec: RFC 3640</p>
 *
 */
public final class Mpeg4GenericPayloadDepacketizerRfc3640 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    private int lastSequenceNumber = -1;

    public Mpeg4GenericPayloadDepacketizerRfc3640(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "mpeg4-generic", clockRate);

        // The format parameters are printed to standard output and not kept.
        System.out.println("PARAMETERS:   " + fmtp);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final byte[] buf = packet.buf;
        int offset = packet.offset;

        System.out.println("=> " + packet.getTimestamp());

        return 0;
    }

}
