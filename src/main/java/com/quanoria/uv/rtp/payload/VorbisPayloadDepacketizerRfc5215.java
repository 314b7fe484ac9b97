/*
 * Rebuilds Vorbis frames from RTP packets that carry a 4-byte payload header. Whole frames, packed
 * frames and configuration packets are handed to the callback at once. Fragmented frames are
 * gathered in a FragmentProcessor across calls until the last fragment arrives. skip() drops any
 * partial frame after a loss, so the fragments of one frame must arrive in order with no gap.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

/**
 * (Draft) Vorbis depacketizer.
 * 
 */
public final class VorbisPayloadDepacketizerRfc5215 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * Holds the frame being reassembled between calls, or null when no first fragment has been
     * seen.
     */
    private FragmentProcessor fragmentProcessor = null;

    public VorbisPayloadDepacketizerRfc5215(int payloadType, int clockRate, Map<String, String> formatParameters) {
        super(payloadType, PayloadName.vorbis, clockRate);
    }

    @Override
    public int process(long receivedAt, long mediaDuration, long mediaTimestamp, RtpPacket packet, ICallback callback) {
        // The raw buffer is needed, so the packet must be a ReceivedRtpPacket. Its offset and
        // length are treated as the payload's start and size.
        ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;
        byte[] buf = rpacket.buf;
        int offset = rpacket.offset;

        if (packet.length < 4) {
            return 0;
        }

        // parse the payload header
        final int conf = buf[offset + 3] & 0xff;
        // The last byte of the payload header holds the fragment type in bits 7-6, the data type
        // in bits 5-4 and the packet count in bits 3-0. For example, 0x41 gives ft 1, vdt 0 and
        // one packet.
        final int ft = (conf >> 6) & 0x3;
        final int vdt = (conf >> 4) & 0x3;
        final int packets = (conf >> 0) & 0xf;

        if (vdt == 0) { // vorbis data packet
            if (packets == 0) { // packed data or packet fragment
                switch (ft) {
                    case 1: // first fragment of a packet
                        // A first fragment starts a new frame and discards any unfinished one.
                        fragmentProcessor = new FragmentProcessor(mediaDuration, mediaTimestamp, Audio.VORBIS);
                        fragmentProcessor.addFragment(packet.getContent(4));
                        // A first or middle fragment emits nothing, so it reaches the final return
                        // 0.
                        break;
                    case 2: // some fragment of a packet that is not the first nor the last
                        // A middle or last fragment with no first fragment before it is dropped.
                        if (fragmentProcessor == null) {
                            return 0;
                        }
                        fragmentProcessor.addFragment(packet.getContent(4));
                        break;
                    case 3: // last fragment of a packet
                        if (fragmentProcessor == null) {
                            return 0;
                        }

                        fragmentProcessor.addFragment(packet.getContent(4));
                        callback.onMediaData(receivedAt, fragmentProcessor.getMediaData());
                        // The frame is complete, so the state is cleared for the next one.
                        fragmentProcessor = null;

                        return 1;
                }
            } else if (packets == 1) { // one unfragmented packet
                // A count of 1 means the whole content after the header is one frame.
                callback.onMediaData(receivedAt, MediaDataFactory.create((int) mediaDuration, mediaTimestamp, Audio.VORBIS, packet.getContent(4)));
                return packets;
            } else if (packets > 1) { // packed data, more than one packet
                int off = offset + 4;
                // Each packed frame is a 2-byte big-endian length followed by that many bytes. The
                // end is clamped to the buffer.
                final int end = Math.min(offset + packet.length, buf.length);

                for (int i = 0; i < packets; ++i) {
                    // A truncated length field or frame stops the loop and returns the number
                    // already delivered. For example, with count 2 and bytes 0,3,a,b,c,0,9,d only
                    // the 3-byte frame is delivered, and 1 is returned.
                    if (off + 2 > end) {
                        return i;
                    }
                    int length = IOUtils.readShortBE(buf, off) & 0xffff;
                    if (length > end - off - 2) {
                        return i;
                    }
                    // All packed frames share the packet's timestamp and duration.
                    callback.onMediaData(receivedAt, MediaDataFactory.create((int) mediaDuration, mediaTimestamp, Audio.VORBIS, new ByteArray(buf, off + 2, length)));
                    off += 2 + length;
                }

                return packets;
            }
        } else if (vdt == 1) { // vorbis configuration packet
            callback.onMediaData(receivedAt, MediaDataFactory.create((int) mediaDuration, mediaTimestamp, Audio.VORBIS, packet.getContent(4)));
            return 1;
        }

        return 0;
    }

    @Override
    public void skip(int sequenceNumber, int numberOfPackets) {
        fragmentProcessor = null;
    }
}
