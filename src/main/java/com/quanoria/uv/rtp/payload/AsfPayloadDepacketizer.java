/*
 * Turns each ASF RTP packet into one media data: it parses the variable-size header and passes the
 * content after it, with the packet's timing and a fixed codec id. Every call returns 1.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

public final class AsfPayloadDepacketizer extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public AsfPayloadDepacketizer(final int type, final int clockRate, final Map<String, String> parameters) {
        super(type, "x-asf-pf", clockRate);
    }

    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        final ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;

        // Of the parsed header, only getSize is used, to find where the data starts.
        final AsfRtpPacketHeader header = AsfRtpPacketHeader.read(rpacket.buf, rpacket.offset);

        callback.onMediaData(timestamp, MediaDataFactory.create((int) mediaRtime, mediaTimestamp, 50335747, rpacket.getContent(header.getSize())));

        return 1;
    }
}
