/*
 * Walks the RFC 3640 AAC-lbr AU header section, where each AU header is one byte, and returns the
 * header count. Packets too short for the length field or for the headers return 0. The callback
 * is never called.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

public final class AacLbrPayloadDepacketizerRfc3640 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public AacLbrPayloadDepacketizerRfc3640(final int type, final int clockRate, final Map<String, String> parameters) {
        super(type, "mpeg4-generic", clockRate);
    }

    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        final ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;

        final byte[] buf = rpacket.buf;
        int offset = rpacket.offset;
        final int end = Math.min(buf.length, rpacket.offset + rpacket.length);

        /*
         * RFC 3640 AU header section: 16-bit AU-headers-length in bits,
         * followed by 8-bit AU headers (6-bit size, 2-bit index)
         */

        if (offset < 0 || offset + 2 > end) {
            return 0;
        }

        // The first two payload bytes give the total header length in bits.
        final int au_headers_length = IOUtils.readShortBE(buf, offset);
        // One-byte headers make the count bits / 8; for example, 24 bits means 3 AUs.
        final int au_headers = au_headers_length / 8;
        if (au_headers < 0 || offset + 2 + au_headers > end) {
            return 0;
        }
        // Unlike the hbr variant, au_offset here is an absolute index into buf.
        int au_offset = offset + 2 + au_headers * 1;
        offset += 2;
        for (int i = 0; i < au_headers; i++) {
            final int au_header = (buf[offset] & 0xff);
            // The top 6 bits are the AU size and the low 2 bits the index.
            final int size = au_header >> 2;
            final int index = au_header & 0x03;
            au_offset += size;
            offset += 1; // assuming no AUX headers
        }

        // AU data is not delivered to the callback

        return au_headers;
    }
}
