/*
 * Produces RFC 4184 AC3 RTP packets from frames, with the clock rate and channel count taken from
 * the AC3 codec config. A single frame that fits is written into the caller's buffer and returned
 * alone. Any other input goes through Ac3It, which fragments frames lazily as next is called.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.iter.SingleElementIterator;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Iterator;

public final class Ac3PayloadPacketizerRfc4184 extends AudioPayloadPacketizer {

    /**
     * One frame per packet (FT 0), or a frame larger than a packet in fragments: FT 1 or 2 for the
     * initial one (1 when it holds at least 5/8 of the frame), FT 3 for the others, NF = number of
     * fragments. The marker bit is set on a complete frame and on the final fragment.
     */
    private final class Ac3It extends RtpPacketIterator {

        private final MediaData[] data;
        private final int maxPacketSize;
        private final byte[] buf;

        /**
         * index is the next frame to read, frame is the payload being split (null between frames),
         * and frameOffset is how many bytes of it have been sent.
         */
        private int index = 0;
        private MediaData media = null;
        private ByteArray frame = null;
        private int frameOffset = 0;

        public Ac3It(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
            this.data = data;
            this.maxPacketSize = maxPacketSize;
            this.buf = buf;
        }

        public boolean hasNext() {
            // More packets remain while a frame is part-sent or frames are left; empty input
            // yields none.
            return (frame != null) || (index < data.length);
        }

        public ByteArray next() {
            if (frame == null) {
                media = data[index++];
                frame = MediaDataFactory.getMediaDataPayload(media);
                frameOffset = 0;
            }

            // Each packet carries at most the limit minus the 14 header bytes.
            final int fragmentSize = maxPacketSize - RTP_AC3_HEADER_SIZE;
            final int length = Math.min(fragmentSize, frame.length - frameOffset);
            final boolean last = (frameOffset + length == frame.length);
            // Example with a fragment size of 986: a 1500-byte frame starts with 986 bytes, and
            // since 7888 >= 7500 it gets FT 1. A 2000-byte frame starts with FT 2, since 7888 <
            // 10000. Every later fragment is FT 3.
            final int ft = (length == frame.length) ? 0 : (frameOffset > 0) ? 3 : (length * 8 >= frame.length * 5) ? 1 : 2;
            // This is ceiling division: 1500 bytes gives 2 fragments and 2000 bytes gives 3.
            final int nf = (ft == 0) ? 1 : (frame.length + fragmentSize - 1) / fragmentSize;

            final ByteArray packet = new ByteArray(RTP_AC3_HEADER_SIZE + length);
            final int off = packet.offset + writeRtpHeader(packet.array, packet.offset, last ? 1 : 0, media.timestamp);
            // FT goes in the first byte and NF in the second, matching what the depacketizer
            // reads.
            IOUtils.writeShortBE(packet.array, off, (ft << 8) | nf);
            System.arraycopy(frame.array, frame.offset + frameOffset, packet.array, off + 2, length);

            frameOffset += length;
            if (last) {
                frame = null;
            }
            return packet;
        }
    }

    /**
     * The RTP header takes 12 bytes and the FT/NF header 2.
     */
    private static final int RTP_AC3_HEADER_SIZE = 14;

    public Ac3PayloadPacketizerRfc4184(final int type, final byte[] codecConfig) {
        super(type, "AC3", Audio.getAc3Info(codecConfig));
    }

    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        /*
         * AC3 according to RFC 4184
         */

        if ((data.length == 1)) {
            final MediaData media = data[0];
            final int mediaDataSize = media.size();

            if (RTP_AC3_HEADER_SIZE + mediaDataSize <= maxPacketSize) {
                // fits in single RTP packet => no fragmentation needed
                final ByteArray payload = new ByteArray(buf, 0, RTP_AC3_HEADER_SIZE + mediaDataSize);

                writeRtpHeader(buf, 0, 1, media.timestamp);
                // This writes FT 0 and NF 1 at byte 12.
                IOUtils.writeShortBE(buf, 12, 1);
                // The frame data is written into buf starting at byte 14.
                MediaDataFactory.getMediaDataPayload(media, 0, mediaDataSize, buf, RTP_AC3_HEADER_SIZE);

                return new SingleElementIterator<ByteArray>(payload);
            }
        }

        // Several frames, or one frame too large for a packet, go through Ac3It, one frame after
        // another.
        return new Ac3It(data, maxPacketSize, buf);
    }
}
