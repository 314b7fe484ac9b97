/*
 * Builds RFC 3640 AAC-hbr RTP packets and the matching format parameters. The codec config sets
 * the clock rate and channel count through AudioPayloadPacketizer and is sent as a hex string in
 * the fmtp. process greedily groups access units into packets, fragmenting any AU too large to
 * share one, and builds every packet before returning the iterator.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AacHbrPayloadPacketizerRfc3640 extends AudioPayloadPacketizer {

    private final byte[] codecConfig;

    public AacHbrPayloadPacketizerRfc3640(final int type, final byte[] codecConfig) {
        super(type, "mpeg4-generic", Audio.getMp4aInfo(codecConfig, true));

        this.codecConfig = codecConfig;
    }

    public Map<String, String> getFormatParameters() {
        // The map is sized for the seven entries put below.
        final Map<String, String> fmtp = new ArrayBasedMap<String, String>(8);

        fmtp.put("streamtype", "5");
        fmtp.put("profile-level-id", "1");
        fmtp.put("mode", "AAC-hbr");
        fmtp.put("sizelength", "13");
        fmtp.put("indexlength", "3");
        fmtp.put("indexdeltalength", "3");
        fmtp.put("config", ByteArrayUtils.toHexString(new ByteArray(this.codecConfig))); // hex string

        return fmtp;
    }

    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        /*
         * MPEG-4 Audio according to RFC 3640, AAC-hbr: AU-headers-length in bits, one 16-bit AU
         * header per access unit (13-bit size, 3-bit index or index delta, both 0), then the access
         * units. Access units that fit share a packet stamped with the first one's time; a larger
         * one is fragmented, each fragment's AU header giving the whole size. The marker bit is set
         * on a packet ending with a complete access unit.
         */

        final List<ByteArray> packets = new ArrayList<ByteArray>();

        int i = 0;
        while (i < data.length) {
            int n = 0;
            // The starting size is the RTP header plus the 2-byte AU-headers-length; each AU adds
            // its 2-byte header and its data.
            int size = RTP_HEADER_SIZE + 2;
            // Example with maxPacketSize 1400 and 400-byte AUs: the size goes 14, 416, 818, 1220,
            // and a fourth AU would reach 1622, so three AUs share a 1220-byte packet.
            while (i + n < data.length && size + 2 + data[i + n].size() <= maxPacketSize) {
                size += 2 + data[i + n].size();
                n++;
            }

            // n is 0 only when even one AU cannot fit, i.e. 16 + size > maxPacketSize.
            if (n > 0) {
                final ByteArray packet = new ByteArray(size);
                int off = packet.offset + writeRtpHeader(packet.array, packet.offset, 1, data[i].timestamp);
                // The length field is in bits: 16 per header, so three AUs give 48.
                off += IOUtils.writeShortBE(packet.array, off, 16 * n);
                for (int j = 0; j < n; j++) {
                    // Shifting left by 3 places the size in the top 13 bits and leaves the index
                    // bits at 0.
                    off += IOUtils.writeShortBE(packet.array, off, data[i + j].size() << 3);
                }
                for (int j = 0; j < n; j++) {
                    final ByteArray au = MediaDataFactory.getMediaDataPayload(data[i + j]);
                    System.arraycopy(au.array, au.offset, packet.array, off, au.length);
                    off += au.length;
                }
                packets.add(packet);
                i += n;
            } else {
                final MediaData media = data[i++];
                final ByteArray au = MediaDataFactory.getMediaDataPayload(media);
                int from = 0;
                while (from < au.length) {
                    // The 4 bytes are the AU-headers-length plus one AU header. Example with a
                    // 1400-byte limit and a 3000-byte AU: fragments of 1384, 1384 and 232 bytes,
                    // with the marker only on the last.
                    final int length = Math.min(maxPacketSize - RTP_HEADER_SIZE - 4, au.length - from);
                    final ByteArray packet = new ByteArray(RTP_HEADER_SIZE + 4 + length);
                    // Each fragment takes its own sequence number from writeRtpHeader but carries
                    // the same AU timestamp.
                    int off = packet.offset + writeRtpHeader(packet.array, packet.offset, (from + length == au.length) ? 1 : 0, media.timestamp);
                    off += IOUtils.writeShortBE(packet.array, off, 16);
                    // The header always gives the whole AU size, not the fragment length.
                    off += IOUtils.writeShortBE(packet.array, off, au.length << 3);
                    System.arraycopy(au.array, au.offset + from, packet.array, off, length);
                    packets.add(packet);
                    from += length;
                }
            }
        }

        return packets.iterator();
    }
}
