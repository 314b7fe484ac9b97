package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

import java.util.Map;

/**
 *
 * <p>Spec: RFC 6416</p>
 *
 */
public final class Mp4aLatmPayloadDepacketizerRfc6416 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    private FragmentProcessor fragmentProcessor = null;

    public Mp4aLatmPayloadDepacketizerRfc6416(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "MP4A-LATM", clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        if (fragmentProcessor == null) {
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Audio.AAC);
        }

        fragmentProcessor.addFragment(packet.getContent(1));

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
        fragmentProcessor = null;
    }

}
