/*
 * Rebuilds AC3 frames from RFC 4184 payloads. The 2-byte header gives the frame type FT and the
 * count NF. FT 0 packets are passed on whole; FT 1 or 2 starts a fragment set, and FT 3 packets
 * add to it until one carries the marker, which delivers the joined frame. The return value is the
 * number of frames delivered.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.Map;

public final class Ac3PayloadDepacketizerRfc4184 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * Holds the frame being assembled, or null when none is in progress.
     */
    private FragmentProcessor fragmentProcessor;

    public Ac3PayloadDepacketizerRfc4184(final int type, final int clockRate, final Map<String, String> parameters) {
        super(type, "AC3", clockRate);

        this.fragmentProcessor = null;
    }

    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        final ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;

        final byte[] buf = rpacket.buf;
        final int offset = rpacket.offset;

        /*
         * RFC 4184 payload header: frame type (FT) and number of frames (NF)
         */

        final int ft = buf[offset + 0] & 0x03;
        final int nf = buf[offset + 1] & 0xff;

        // The content after the 2-byte payload header is the frame data or fragment.
        final ByteArray fragment = rpacket.getContent(2);
        switch (ft) {
            case 0 :
                // One media data holds every frame in the packet, while NF frames are reported as
                // the count.
                callback.onMediaData(timestamp, MediaDataFactory.create((int) mediaRtime, mediaTimestamp, Audio.AC3, fragment));
                return nf;
            case 1 :
            case 2 :
                // A start fragment replaces any unfinished frame and takes its timing from this
                // packet.
                this.fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Audio.AC3);
                this.fragmentProcessor.addFragment(fragment);
                break;
            case 3 :
                // A continuation with no start seen is dropped.
                if (this.fragmentProcessor == null) {
                    break;
                }
                this.fragmentProcessor.addFragment(fragment);
                if (!packet.hasMarker()) {
                    break;
                }
                callback.onMediaData(timestamp, this.fragmentProcessor.getMediaData());
                this.fragmentProcessor = null;
                return 1;
            default :
                return nf;
        }

        // A frame still in progress delivers nothing yet, so 0 is returned.
        return 0;
    }

    public void skip(final int sequenceNumber, final int length) {
        // Dropping the partial frame on a skip stops later fragments from completing it with data
        // missing.
        this.fragmentProcessor = null;
    }
}
