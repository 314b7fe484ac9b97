/*
 * Stream-based depacketizer for payload name MP2T, passing codec value 50335757, the value
 * PayloadFactory maps to this class.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.uv.rtp.IPayloadDepacketizer;

import java.util.Map;

/**
 * <p>Spec: RFC 2250</p>
 *
 */
public final class Mp2TPayloadDepacketizerRfc2250 extends StreamPayloadDepacketizer implements IPayloadDepacketizer {

    public Mp2TPayloadDepacketizerRfc2250(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "MP2T", clockRate, fmtp, 50335757);
    }

}
