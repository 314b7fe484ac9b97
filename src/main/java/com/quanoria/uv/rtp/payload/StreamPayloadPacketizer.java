/*
 * Packs exactly one media data item into one RTP packet: a 12-byte RTP header followed by the raw
 * media bytes. Any other input produces no packets.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.util.iter.SingleElementIterator;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Collections;
import java.util.Iterator;

/**
 * Simply copies media data to RTP packet.
 */
public class StreamPayloadPacketizer extends AbstractPayloadPacketizer {

    public StreamPayloadPacketizer(int payloadType, String payloadName) {
        super(payloadType, payloadName);
    }

    public StreamPayloadPacketizer(int payloadType, String payloadName, int clockRate) {
        super(payloadType, payloadName, clockRate);
    }

    @Override
    public Iterator<ByteArray> process(MediaData[] media, int maxPacketSize, byte[] buf) {
        if (media.length == 1) {
            MediaData m = media[0];

            // 12 bytes of RTP header precede the media data
            int mediaDataSize = m.size() + 12;
            // The comparison is strict, so a packet exactly maxPacketSize bytes long is not
            // produced.
            if (mediaDataSize < maxPacketSize) {
                ByteArray payload = new ByteArray(buf, 0, mediaDataSize); //TODO: reuse ByteArray instances?

                writeRtpHeader(buf, 0, 1, m.timestamp);
                MediaDataFactory.getMediaDataPayload(m, 0, m.size(), buf, 12);

                return new SingleElementIterator<ByteArray>(payload);
            }
        }

        // Several items, or an item too large for one packet, yield an empty iterator, and nothing
        // is sent for them.
        return Collections.emptyIterator();
    }
}
