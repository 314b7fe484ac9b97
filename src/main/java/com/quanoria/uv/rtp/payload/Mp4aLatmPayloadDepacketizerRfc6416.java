package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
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
        int prefix = 0;
        if (fragmentProcessor == null) {
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Audio.AAC);
            // Only a frame's first packet starts with its length (PayloadLengthInfo): 0xFF bytes,
            // each adding 255, then one final byte below 255. Later packets carry payload only.
            final ByteArray content = packet.getContent();
            while (prefix < content.length && (content.array[content.offset + prefix++] & 0xff) == 0xff) {
            }
        }

        fragmentProcessor.addFragment(packet.getContent(prefix));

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
