/*
 * Reassembles MPEG-4 video frames. Each packet's whole payload is appended to a FragmentProcessor
 * opened on the frame's first packet, and the marker bit sends the frame to the callback and
 * closes it.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

import java.util.Map;

/**
 * <p>Spec: RFC 3016</p>
 *
 */
public final class Mp4vEsPayloadDepacketizerRfc3016 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    private FragmentProcessor fragmentProcessor = null;

    public Mp4vEsPayloadDepacketizerRfc3016(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "MP4V-ES", clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        // The processor is built from the first packet's mediaRtime and mediaTimestamp; later
        // packets' values are not used.
        if (fragmentProcessor == null) {
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Video.MPEG4);
        }

        fragmentProcessor.addFragment(packet.getContent());

        // do not dispatch if there is no marker
        if (!packet.hasMarker()) {
            return 0;
        }

        callback.onMediaData(timestamp, fragmentProcessor.getMediaData());
        fragmentProcessor = null;
        return 1;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
        // A gap drops the partial frame, and collection restarts with the next packet.
        fragmentProcessor = null;
    }

}
