/*
 * Turns each RTP packet's content, unchanged, into one media data item labelled with a fixed codec
 * tag. Subclasses only supply the name and the tag, and the format parameters are ignored.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

/**
 * Simply converts RTP packet content to media data.
 */
public class StreamPayloadDepacketizer extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * Codec tag stamped on every media data item produced here, such as Audio.PCMA.
     */
    private final int tag;

    public StreamPayloadDepacketizer(int payloadType, String payloadName, int clockRate, Map<String, String> formatParameters, int tag) {
        super(payloadType, payloadName, clockRate);

        this.tag = tag;
    }

    @Override
    public int process(long receivedAt, long mediaDuration, long mediaTimestamp, RtpPacket packet, ICallback callback) {
        callback.onMediaData(receivedAt, MediaDataFactory.create((int) mediaDuration, mediaTimestamp, tag, packet.getContent()));
        return 1;
    }
}
