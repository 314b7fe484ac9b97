/*
 * Sets an audio packetizer's clock rate to the sample frequency in the codec info and exposes its
 * channel count as the encoding parameter.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;

public abstract class AudioPayloadPacketizer extends AbstractPayloadPacketizer {

    private final String encodingParameters;

    public AudioPayloadPacketizer(final int type, final String name, final int info) {
        super(type, name, Audio.getAudioFrequency(info));

        // Mono gives null; any other channel count becomes its decimal string, such as "2".
        this.encodingParameters = (Audio.getAudioChannels(info) == 1 ? null : "" + Audio.getAudioChannels(info));
    }

    @Override
    public String getEncodingParameters() {
        return this.encodingParameters;
    }
}
