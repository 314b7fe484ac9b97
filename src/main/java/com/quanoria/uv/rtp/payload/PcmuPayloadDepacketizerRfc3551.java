/*
 * Binds the plain stream depacketizer to the PCMU name and the Audio.PCMU tag. The payload type
 * and clock rate are supplied by the caller, and the format parameters are passed on but not used.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.uv.rtp.IPayloadDepacketizer;

import java.util.Map;

/**
 * PCMU depacketizer.
 */
public final class PcmuPayloadDepacketizerRfc3551 extends StreamPayloadDepacketizer implements IPayloadDepacketizer {
    public PcmuPayloadDepacketizerRfc3551(int type, int clockRate, Map<String, String> formatParameters) {
        super(type, PayloadName.PCMU, clockRate, formatParameters, Audio.PCMU);
    }
}
