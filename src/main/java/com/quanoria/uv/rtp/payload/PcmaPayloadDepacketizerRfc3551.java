/*
 * Binds the plain stream depacketizer to the PCMA name and the Audio.PCMA tag. The payload type
 * and clock rate are supplied by the caller, and the format parameters are passed on but not used.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.uv.rtp.IPayloadDepacketizer;

import java.util.Map;

/**
 * PCMA depacketizer.
 */
public final class PcmaPayloadDepacketizerRfc3551 extends StreamPayloadDepacketizer implements IPayloadDepacketizer {
    public PcmaPayloadDepacketizerRfc3551(int type, int clockRate, Map<String, String> formatParameters) {
        super(type, PayloadName.PCMA, clockRate, formatParameters, Audio.PCMA);
    }
}
