/*
 * Rebuilds VP8 frames from RTP packets. It skips the payload descriptor, starts a new
 * FragmentProcessor at each packet that opens partition 0, and appends the payload of the
 * following packets to it. A frame is emitted only when the next frame starts, so the last frame
 * stays buffered. After skip() all packets are dropped until the next frame start.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

/**
 * (Draft) VP8 depacketizer.
 * 
 */
public final class Vp8PayloadDepacketizerRfcNa extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * The frame being collected, or null before the first frame start and after a loss.
     */
    private FragmentProcessor fragmentProcessor = null;

    public Vp8PayloadDepacketizerRfcNa(int payloadType, int clockRate, Map<String, String> formatParameters) {
        super(payloadType, PayloadName.VP8, clockRate);
    }

    @Override
    public int process(long receivedAt, long mediaDuration, long mediaTimestamp, RtpPacket packet, ICallback callback) {
        ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;
        byte[] buf = rpacket.buf;
        int offset = rpacket.offset;

        // DESCRIPTOR
        final int descriptor = buf[offset] & 0xff;
        final int x = (descriptor >> 7) & 1;
        final int n = (descriptor >> 5) & 1;
        final int s = (descriptor >> 4) & 1;
        final int pid = (descriptor >> 0) & 7;

        int off = offset + 1;
        // Each optional extension field present is stepped over so that off lands on the VP8
        // payload.
        if (x != 0) { // extension bits: I, L, T, K
            final int ext = buf[off++] & 0xff;
            if ((ext & 0x80) != 0) { // PictureID, 7 or 15 bits
                // The PictureID takes 2 bytes when the high bit of its first byte is set, and 1
                // byte otherwise.
                off += ((buf[off] & 0x80) != 0) ? 2 : 1;
            }
            if ((ext & 0x40) != 0) { // TL0PICIDX
                off++;
            }
            if ((ext & 0x30) != 0) { // TID/Y/KEYIDX
                off++;
            }
        }

        boolean processed = false;

        if (s != 0) { // start of partition
            if (pid == 0) { // start of new frame
                // Reaching the start of the next frame is what completes the previous one, so it
                // is emitted here.
                if (fragmentProcessor != null) {
                    callback.onMediaData(receivedAt, fragmentProcessor.getMediaData());
                    processed = true;
                }

                // FIXME: implement!
                final int tag = ((buf[off + 2] & 0xff) << 16) + ((buf[off + 1] & 0xff) << 8) + ((buf[off + 0] & 0xff) << 0);
                final int firstPartSize = (tag >> 5) & 0x7ffff;

                fragmentProcessor = new FragmentProcessor(mediaDuration, mediaTimestamp, Video.VP8);
            }

            if (fragmentProcessor != null) {
                // The payload length is the packet length minus the descriptor bytes consumed.
                fragmentProcessor.addFragment(new ByteArray(buf, off, packet.length - (off - offset)));
            }
        } else if (fragmentProcessor != null) { // no frame start seen yet (stream start or after skip)
            fragmentProcessor.addFragment(new ByteArray(buf, off, packet.length - (off - offset)));
        }

        // The return value is 1 only when a previous frame was emitted during this call.
        return processed ? 1 : 0;
    }

    @Override
    public void skip(int sequenceNumber, int numberOfPackets) {
        fragmentProcessor = null;
    }
}
