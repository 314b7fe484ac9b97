/*
 * Depacketizer that PayloadFactory selects when the payload name is exactly H263. It ignores the
 * format parameters.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

import java.util.Map;

public final class H263PayloadDepacketizerRfc2190 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    public H263PayloadDepacketizerRfc2190(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "H263", clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, final ICallback callback) {
        // Decodes nothing: each packet is reported on standard output and rejected with -1.
        System.out.println("H263PayloadDepacketizerRfc2190 is not supported");
        return -1;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
    }

}
