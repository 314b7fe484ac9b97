package com.quanoria.uv.rtp.payload;

import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaDataFactory;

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

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final int fragmentOffset = IOUtils.readShortBE(packet.buf, packet.offset + 2);

        callback.onMediaData(timestamp, MediaDataFactory.create((int)mediaRtime, mediaTimestamp, 3207552, packet.getContent(fragmentOffset)));
        return 1;
    }

}
