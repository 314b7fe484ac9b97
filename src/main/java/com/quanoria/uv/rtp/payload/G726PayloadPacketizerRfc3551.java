package com.quanoria.uv.rtp.payload;

/**
 * ITU-T Recommendations G.721, G.723 and G.726 specify ADPCM coded speech
 * at 16, 24, 32 and 40 kbits per second.
 *
 * <p>
 * Spec: RFC 3551</p>
 *
 */
public final class G726PayloadPacketizerRfc3551 extends StreamPayloadPacketizer {

    public G726PayloadPacketizerRfc3551(final int type) {
        super(type, "G726", 8000);
    }

}
