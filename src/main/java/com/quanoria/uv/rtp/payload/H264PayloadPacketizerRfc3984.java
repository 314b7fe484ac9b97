/*
 * Packetizes H.264 access units for RTP in packetization mode 1 and describes the stream for SDP.
 * getFormatParameters derives its values from the SPS and PPS in the codec configuration when one
 * is present. process walks each media data's length-prefixed NAL units and copies each unit into
 * freshly allocated packets, which are returned together as one iterator.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.crypto.Base64;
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

public final class H264PayloadPacketizerRfc3984 extends AbstractPayloadPacketizer {

    private static final int FU_A = 28;

    private final byte[] codecConfig;

    public H264PayloadPacketizerRfc3984(final int type, final byte[] codecConfig) {
        super(type, "H264");
        
        this.codecConfig = codecConfig;
    }

    /**
     * profile-level-id, sprop-parameter-sets, packetization-mode=1
     */
    @Override
    public Map<String, String> getFormatParameters() {
        final Map<String, String> fmtp = new ArrayBasedMap<String, String>(4);
        // Always present, even without codec configuration.
        fmtp.put("packetization-mode", "1");

        if (codecConfig != null) {
            final ByteArray sps = Video.getH264Sps(codecConfig);
            final ByteArray pps = Video.getH264Pps(codecConfig);

            // The 3 bytes after the SPS NAL header are profile_idc, the constraint flags and
            // level_idc, written as 6 hex digits.
            fmtp.put("profile-level-id", ByteArrayUtils.toHexString(new ByteArray(sps.array, sps.offset + 1, 3)));
            // Base64 of the SPS, then of the PPS, separated by a comma.
            fmtp.put("sprop-parameter-sets", Base64.encode(sps) + "," + Base64.encode(pps));
        }

        return fmtp;
    }

    /**
     * RFC 6184, packetization-mode 1. Each media data is one access unit of NAL units, each
     * prefixed with a 4-byte big-endian length. A NAL unit that fits goes in a single NAL unit
     * packet, a larger one in FU-A fragments; the last packet of an access unit carries the marker
     * bit.
     */
    @Override
    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        final List<ByteArray> packets = new ArrayList<ByteArray>();

        for (final MediaData media : data) {
            final ByteArray payload = MediaDataFactory.getMediaDataPayload(media);
            final byte[] b = payload.array;
            final int end = payload.offset + payload.length;
            int offset = payload.offset;

            // Needs room for a whole 4-byte length; a size of zero or one running past the payload
            // stops this media data.
            while (offset + 4 <= end) {
                final int size = IOUtils.readIntBE(b, offset);
                offset += 4;
                if (size <= 0 || size > end - offset) {
                    break;
                }
                // A NAL unit is last when no further length prefix fits after it. In a 20-byte
                // payload with two 6-byte units, only the second is last (14 + 6 + 4 exceeds 20),
                // so only it gets the marker.
                final boolean last = (offset + size + 4 > end);

                if (RTP_HEADER_SIZE + size <= maxPacketSize) {
                    // single NAL unit packet
                    final ByteArray packet = new ByteArray(RTP_HEADER_SIZE + size);
                    writeRtpHeader(packet.array, packet.offset, last ? 1 : 0, media.timestamp);
                    System.arraycopy(b, offset, packet.array, packet.offset + RTP_HEADER_SIZE, size);
                    packets.add(packet);
                } else {
                    // FU-A: the NAL header is split into FU indicator (F, NRI) and FU header (type)
                    final int nal = b[offset] & 0xff;
                    // Two bytes per fragment go to the FU indicator and FU header. If 1000 bytes
                    // remain, a 2501-byte NAL unit's 2500 bytes after its header go out as 1000,
                    // 1000 and 500.
                    final int fragmentSize = maxPacketSize - RTP_HEADER_SIZE - 2;
                    final int to = offset + size;
                    // The original NAL header is not copied; its bits travel in the indicator and
                    // header.
                    int from = offset + 1;

                    while (from < to) {
                        final int n = Math.min(fragmentSize, to - from);
                        final boolean lastFragment = (from + n == to);
                        final ByteArray packet = new ByteArray(RTP_HEADER_SIZE + 2 + n);
                        final int o = packet.offset + writeRtpHeader(packet.array, packet.offset, (last && lastFragment) ? 1 : 0, media.timestamp);
                        packet.array[o] = (byte) ((nal & 0xe0) | FU_A);
                        // Start bit only on the first fragment and end bit only on the last,
                        // followed by the NAL type.
                        packet.array[o + 1] = (byte) ((from == offset + 1 ? 0x80 : 0) | (lastFragment ? 0x40 : 0) | (nal & 0x1f));
                        System.arraycopy(b, from, packet.array, o + 2, n);
                        packets.add(packet);
                        from += n;
                    }
                }

                offset += size;
            }
        }

        return packets.iterator();
    }

}
