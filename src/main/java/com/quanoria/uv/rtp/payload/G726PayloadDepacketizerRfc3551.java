package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.uv.rtp.IPayloadDepacketizer;

import java.util.Map;

/**
 * ITU-T Recommendations G.721, G.723 and G.726 specify ADPCM coded speech
 * at 16, 24, 32 and 40 kbits per second.
 *
 * <p>
 * Spec: RFC 3551</p>
 *
 */
public final class G726PayloadDepacketizerRfc3551 extends StreamPayloadDepacketizer implements IPayloadDepacketizer {

    public G726PayloadDepacketizerRfc3551(final int type, final String name, final int clockRate, final Map<String, String> fmtp) {
        super(type, name, clockRate, fmtp, Audio.G726);
    }

}
