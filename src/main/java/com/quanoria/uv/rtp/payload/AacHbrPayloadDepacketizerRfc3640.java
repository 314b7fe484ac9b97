/*
 * Splits an RFC 3640 AAC-hbr payload into access units and hands each one to the callback as AAC
 * media data. It reads the bit-length field, checks that the headers fit, then walks each 16-bit
 * header, delivering every AU whose data fits. Timing carries over between packets in
 * lastMediaTimestamp, which sets the first AU's duration. The return value counts the AUs
 * delivered.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

public final class AacHbrPayloadDepacketizerRfc3640 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * Holds the millisecond timestamp of the last AU delivered from a complete packet. Its start
     * value of 0 makes the first AU's duration equal its own timestamp.
     */
    private long lastMediaTimestamp; // [ms]

    public AacHbrPayloadDepacketizerRfc3640(final int type, final int clockRate, final Map<String, String> parameters) {
        super(type, "mpeg4-generic", clockRate);

        this.lastMediaTimestamp = 0;
    }

    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        final ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;

        final byte[] buf = rpacket.buf;
        int offset = rpacket.offset;
        // The end is clamped to the array, so a length larger than the buffer cannot push reads
        // past it.
        final int end = Math.min(buf.length, rpacket.offset + rpacket.length);

        /*
         * RFC 3640 AU header section: 16-bit AU-headers-length in bits,
         * followed by 16-bit AU headers (13-bit size, 3-bit index)
         */

        if (offset < 0 || offset + 2 > end) {
            return 0;
        }

        // The bit count divided by 16 (>> 4) gives the number of 2-byte headers; for example,
        // 0x0020 = 32 bits means 2 headers.
        final int au_headers = ((((buf[offset + 0] & 0xff) << 8) + ((buf[offset + 1] & 0xff) << 0)) >> 4);
        // AU data starts after the 2-byte length field plus 2 bytes per header, counted from the
        // payload start.
        int au_offset = 2 + (au_headers << 1);

        // At least one header is required even when the count is 0, because the code after the
        // loop always reads one header.
        if (offset + 2 + (Math.max(au_headers, 1) << 1) > end) {
            return 0;
        }

        long au_rtime = (mediaTimestamp - this.lastMediaTimestamp);
        long au_timestamp = mediaTimestamp;

        for (int i = 0, n = au_headers - 1; i < n; i++) {
            offset += 2;
            // Shifting right by 3 drops the 3-bit index and leaves the 13-bit AU size.
            final int size = ((((buf[offset + 0] & 0xff) << 8) + ((buf[offset + 1] & 0xff) << 0)) >> 3);
            if (rpacket.offset + au_offset + size > end) {
                // Returning i reports how many AUs were delivered before the truncated one.
                return i;
            }
            callback.onMediaData(timestamp, MediaDataFactory.create((int) au_rtime, au_timestamp, Audio.AAC, rpacket.getContent(au_offset, size)));
            au_offset += size;
            // Each AU lasts 1024 samples. Computing from mediaTimestamp avoids accumulated
            // rounding: at 48000 Hz, AU 1 gets +21 ms and AU 2 gets +42 ms.
            final long next_au_timestamp = (mediaTimestamp + (i + 1) * 1024 * 1000 / this.clockRate);
            au_rtime = (next_au_timestamp - au_timestamp);
            au_timestamp = next_au_timestamp;
        }
        offset += 2;
        final int size = ((((buf[offset + 0] & 0xff) << 8) + ((buf[offset + 1] & 0xff) << 0)) >> 3);
        if (rpacket.offset + au_offset + size > end) {
            return Math.max(au_headers - 1, 0);
        }
        // The timestamp is recorded only when the last AU is delivered, so a truncated packet
        // leaves the previous value in place.
        this.lastMediaTimestamp = au_timestamp;
        callback.onMediaData(timestamp, MediaDataFactory.create((int) au_rtime, au_timestamp, Audio.AAC, rpacket.getContent(au_offset, size)));

        return au_headers;
    }
}
