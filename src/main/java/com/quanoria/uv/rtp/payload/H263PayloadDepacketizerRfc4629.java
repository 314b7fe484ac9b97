/*
 * Rebuilds H.263 frames from RTP packets per RFC 4629. Each packet's payload header is parsed and
 * its extra header bytes are stripped. The rest is appended to a FragmentProcessor created on the
 * frame's first packet. The marker bit ends the frame, which goes to the callback and clears the
 * processor. skip drops any partial frame.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import java.util.Map;

/**
 * <p>Spec: RFC 4629</p>
 *
 */
public final class H263PayloadDepacketizerRfc4629 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * Two zero bytes, reinserted where the P bit says the start code's leading zeros were left out
     * of the packet.
     */
    private static final ByteArray START_CODE_0x0000 = new ByteArray(new byte[2]);

    private FragmentProcessor fragmentProcessor = null;

    public H263PayloadDepacketizerRfc4629(final int type, final String name, final int clockRate, final Map<String, String> fmtp) {
        super(type, name, clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final int h263PayloadHeader = IOUtils.readShortBE(packet.buf, packet.offset);
        final int p = (h263PayloadHeader >> 10) & 0x01;
        final int v = (h263PayloadHeader >> 9) & 0x01;
        // A header of 0x0400 gives P=1, V=0 and PLEN=0, so 2 bytes are skipped and the zero prefix
        // is added first.
        final int plen = (h263PayloadHeader >> 3) & 0x3f;

        if (fragmentProcessor == null) {
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, Video.H263);
        }

        if (p != 0) {
            fragmentProcessor.addFragment(START_CODE_0x0000);
        }
        fragmentProcessor.addFragment(packet.getContent(2 + v + plen));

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
