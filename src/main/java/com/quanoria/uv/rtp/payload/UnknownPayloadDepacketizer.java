/*
 * Passes the RTP header through with the payload. It rebuilds the 12 header bytes and returns
 * them, followed by the packet content, as one combined media data item whose inner part has tag
 * -1.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

/**
 * Converts RTP packet header and content to media data.
 */
public final class UnknownPayloadDepacketizer extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public UnknownPayloadDepacketizer(int payloadType, String payloadName, int clockRate, Map<String, String> formatParameters) {
        super(payloadType, payloadName, clockRate);
    }

    @Override
    public int process(long receivedAt, long mediaDuration, long mediaTimestamp, RtpPacket packet, ICallback callback) {
        byte[] header = new byte[12];
        // The header is rebuilt from fields: packet.header fills bytes 0 to 7 big-endian and the
        // SSRC fills bytes 8 to 11.
        IOUtils.writeLongBE(header, 0, packet.header);
        IOUtils.writeIntBE(header, 8, packet.ssrc);
        callback.onMediaData(receivedAt, MediaDataFactory.create(new ByteArray(header), MediaDataFactory.create((int) mediaDuration, mediaTimestamp, -1, packet.getContent())));
        return 1;
    }
}
