/*
 * Depacketizer named MPA, which PayloadFactory uses for MP3 tracks not on payload type 14.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

public class Mp3PayloadDepacketizerRfc3119 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public Mp3PayloadDepacketizerRfc3119(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "MPA", clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final byte[] buf = packet.buf;
        int offset = packet.offset;

        // Only prints the packet length and payload hex to standard output. It returns 0 and never
        // calls the callback, so no media data comes out.
        System.out.println("===>>> " + packet.length);
        System.out.println("=> " + ByteArrayUtils.toHexString(packet.getContent()));

        return 0;
    }

}
