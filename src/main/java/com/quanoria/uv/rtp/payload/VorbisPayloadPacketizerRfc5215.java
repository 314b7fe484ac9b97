/*
 * Packetizes Vorbis frames into RTP packets that carry a 4-byte payload header. The header holds a
 * fixed ident, a fragment type, a data type and a frame count. A single frame goes into one
 * packet, or is split into fragments by SingleMediaDataRtpPackets when it is too large. Several
 * frames are packed into one packet with 2-byte length prefixes. The static helpers build the
 * packed configuration header that is advertised Base64-encoded under the "configuration" format
 * parameter.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.crypto.Base64;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.util.iter.SingleElementIterator;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Vorbis packetizer.
 */
public final class VorbisPayloadPacketizerRfc5215 extends AudioPayloadPacketizer {

    /**
     * Count prefix for the configuration parameter: the 32-bit big-endian value 1, meaning one
     * packed header follows.
     */
    private static final byte[] ONE_PACKED_HEADER = new byte[] { 0, 0, 0, 1 };

    /**
     * Layout: 3-byte ident, 2-byte codec config length, a 1-byte count of headers minus one, then
     * lacing values for every header but the last. For example, header sizes 30, 300 and 3000 give
     * count 2 and lacing bytes 30, then 255 and 45, which makes 9 bytes in all.
     */
    public static byte[] createPackedHeader(int ident, byte[] codecConfig) {
        final List<Integer> headerSizes = getVorbisHeaderSizes(codecConfig);

        final int n = headerSizes.size() - 1;
        int lacedSize = 0;
        for (int i = 0; i < n; ++i) {
            // Each size needs size/255 lacing bytes of 255 plus one remainder byte. For 300 that
            // is 1 + 1 = 2.
            lacedSize += headerSizes.get(i) / 255 + 1;
        }

        final byte[] packedHeader = new byte[6 + lacedSize];

        IOUtils.writeMediumIntBE(packedHeader, 0, ident);
        IOUtils.writeShortBE(packedHeader, 3, codecConfig.length);
        packedHeader[5] = (byte) (headerSizes.size() - 1);

        int off = 6;
        for (int i = 0; i < n; ++i) {
            int size = headerSizes.get(i);
            while (size >= 255) {
                packedHeader[off++] = (byte) 255;
                size -= 255;
            }
            packedHeader[off++] = (byte) size;
        }

        return packedHeader;
    }

    /**
     * Splits the config into headers at each position Audio.findVorbisTag reports after the
     * current start. The last segment runs to the end. Segments of 6 bytes or fewer are not
     * recorded, but scanning still moves past them. For example, tags at 0, 30 and 330 in 3330
     * bytes give sizes 30, 300 and 3000.
     */
    public static List<Integer> getVorbisHeaderSizes(byte[] codecConfig) {
        List<Integer> headerSizes = new ArrayList<Integer>(4);

        int offset = 0;
        int off;

        while (offset < codecConfig.length) {
            off = Audio.findVorbisTag(codecConfig, offset + 1, codecConfig.length);
            if (off < 0) {
                headerSizes.add(codecConfig.length - offset);
                break;
            }

            final int hsize = off - offset;
            if (hsize > 6) {
                headerSizes.add(hsize);
            }

            offset = off;
        }

        return headerSizes;
    }

    /**
     * Packs the fields into one int: the low 24 bits of ident go into bits 31-8, then ft, vdt and
     * packets, each masked to its width. For example, ident 1, ft 1, vdt 0 and packets 0 give
     * 0x140.
     */
    public static int getPayloadHeader(int ident, int ft, int vdt, int packets) {
        return ((ident & 0xffffff) << 8)
                + ((ft & 0x3) << 6)
                + ((vdt & 0x3) << 4)
                + (packets & 0xf);
    }

    /**
     * Yields the fragments of one frame that does not fit a packet. Each call to next() writes the
     * next fragment into buf and returns a view of it.
     */
    private final class SingleMediaDataRtpPackets extends RtpPacketIterator {

        private final MediaData media;

        private final int maxPacketSize;

        private final byte[] buf;

        private int mediaOffset = 0;
        private int bufOffset = 0;

        private final int mediaSize;

        public SingleMediaDataRtpPackets(MediaData media, int maxPacketSize, byte[] buf) {
            this.media = media;
            this.maxPacketSize = maxPacketSize;
            this.buf = buf;

            this.mediaSize = media.size();
        }

        @Override
        public boolean hasNext() {
            return mediaOffset < mediaSize;
        }

        @Override
        public ByteArray next() {
            // 12 bytes of RTP header plus 4 bytes of payload header
            int mediaDataSize = mediaSize - mediaOffset + 16;
            final int marker = mediaDataSize <= maxPacketSize ? 1 : 0;
            final int ft = (mediaOffset == 0) ? 1 : 2 + marker;

            int off = bufOffset;
            off += writeRtpHeader(buf, off, marker, media.timestamp);
            off += IOUtils.writeIntBE(buf, off, getPayloadHeader(ident, ft, 0, 0));

            int mediaLength = Math.min(mediaSize - mediaOffset, maxPacketSize - 16);
            MediaDataFactory.getMediaDataPayload(media, mediaOffset, mediaLength, buf, off);

            // The view is built from the old bufOffset before the finally block moves the offsets
            // on.
            try {
                return new ByteArray(buf, bufOffset, mediaLength + 16);
            } finally {
                mediaOffset += mediaLength;
                bufOffset = off + mediaLength;
                // Fragments are laid one after another in buf so that earlier views stay valid.
                // The offset wraps to 0 once another full-size packet would not fit, and views
                // older than that are overwritten.
                if ((bufOffset + maxPacketSize) > buf.length) {
                    bufOffset = 0;
                }
            }
        }
    }

    /**
     * Configuration ident written into every payload header and the packed header. It is fixed at
     * construction.
     */
    private final int ident;

    private final byte[] codecConfig;

    public VorbisPayloadPacketizerRfc5215(int type, byte[] codecConfig) {
        super(type, PayloadName.vorbis, Audio.getVorbisInfo(codecConfig));

        this.ident = 0xfacade;
        this.codecConfig = codecConfig;
    }

    private byte[] createConfiguration(byte[] codecConfig) {
        // The parameter value is the count prefix, then the packed header, then the raw codec
        // config.
        return ByteArrayUtils.join(ONE_PACKED_HEADER, createPackedHeader(ident, codecConfig), codecConfig);
    }

    @Override
    public Map<String, String> getFormatParameters() {
        final Map<String, String> fmtp = new ArrayBasedMap<String, String>(1);
        fmtp.put("configuration", Base64.encode(createConfiguration(codecConfig)));
        return fmtp;
    }

    @Override
    public Iterator<ByteArray> process(MediaData[] media, int maxPacketSize, byte[] buf) {
        if (media.length == 1) {
            MediaData m = media[0];

            // 16 bytes cover the RTP header and the payload header. A frame that fits is sent
            // whole with ft 0 and count 1.
            int mediaDataSize = m.size() + 16;
            if (mediaDataSize <= maxPacketSize) {
                ByteArray payload = new ByteArray(buf, 0, mediaDataSize); //TODO: reuse ByteArray instances?

                writeRtpHeader(buf, 0, 1, m.timestamp);
                IOUtils.writeIntBE(buf, 12, getPayloadHeader(ident, 0, 0, 1));
                MediaDataFactory.getMediaDataPayload(m, 0, m.size(), buf, 16);

                return new SingleElementIterator<ByteArray>(payload);
            }

            return new SingleMediaDataRtpPackets(m, maxPacketSize, buf);
        }

        //XXX: TODO: implement proper splitting.

        long mediaDatasSize = MediaDataFactory.size(media) + 16L + (2 * media.length);
        if (mediaDatasSize <= maxPacketSize) {
            ByteArray payload = new ByteArray(buf, 0, (int) mediaDatasSize); //TODO: reuse ByteArray instances?

            writeRtpHeader(buf, 0, 1, media[0].timestamp);
            IOUtils.writeIntBE(buf, 12, getPayloadHeader(ident, 0, 0, media.length));

            int off = 16;
            for (int i = 0; i < media.length; i++) {
                MediaData m = media[i];
                final int size = m.size();

                // Each frame is written as its 2-byte big-endian size followed by its bytes, which
                // is the layout the depacketizer reads back.
                off += IOUtils.writeShortBE(buf, off, size);
                MediaDataFactory.getMediaDataPayload(m, 0, size, buf, off);
                off += size;
            }

            return new SingleElementIterator<ByteArray>(payload);
        }

        return Collections.emptyIterator();
    }
}
