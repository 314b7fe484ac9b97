package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

/**
 * <p>
 * Spec: RFC 2250</p>
 *
 */
public final class MpaPayloadDepacketizerRfc2250 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public MpaPayloadDepacketizerRfc2250(final int clockRate, final Map<String, String> fmtp) {
        super(14, "MPA", clockRate);
    }

    private FragmentProcessor fragmentProcessor = null;
    private long fragmentTimestamp = 0;

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        // Frag_offset is the offset of this packet's data inside its audio frame; the data
        // follows the 4-byte MPEG audio-specific header. A frame is complete when the next
        // one starts (offset 0).
        final int fragmentOffset = IOUtils.readShortBE(packet.buf, packet.offset + 2);

        int n = 0;
        if (fragmentOffset == 0) {
            if (fragmentProcessor != null) {
                callback.onMediaData(fragmentTimestamp, fragmentProcessor.getMediaData());
                n = 1;
            }
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Audio.MP3);
            fragmentTimestamp = timestamp;
        }
        if (fragmentProcessor != null) {
            fragmentProcessor.addFragment(packet.getContent(4));
        }
        return n;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
        fragmentProcessor = null;
    }

}
