package com.quanoria.uv.media.core;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;

/**
 * Audio codec ids and wrappers that extract packed codec info. AAC and MP4A share one id, as do
 * MPGA and MP3, so a switch can take only one of each pair as a label.
 */
public final class AudioCodec {

	/**
	 * Unknown audio codec.
	 */
	public static final int UNKNOWN = -1;
	/**
	 * AAC audio codec.
	 */
	public static final int AAC = 3210752;
	/**
	 * AC3 audio codec.
	 */
	public static final int AC3 = 11712;
	/**
	 * G.726 audio codec.
	 */
	public static final int G726 = 115808;
	/**
	 * MPEG Audio Layer 3 audio codec.
	 */
	public static final int MPGA = 3207552;
	/**
	 * MPEG-1 or MPEG-2 audio layer III audio codec.
	 */
	public static final int MP3 = 3207552;
	/**
	 * MPEG-4 Audio codec.
	 */
	public static final int MP4A = 3210752;
	/**
	 * Nellymoser Asao audio codec (Nellymoser 8 kHz).
	 */
	public static final int NELLYMOSER_ASAO = 3424978;
	/**
	 * Opus audio codec.
	 */
	public static final int OPUS = 3940899;
	/**
	 * Pulse-code modulation A-law audio codec.
	 * Used in telephony applications in Europe.
	 * At 8000 Hz sampling it needs 8 bits/sample.
	 */
	public static final int PCMA = 3941121;
	/**
	 * Pulse-code modulation μ-law audio codec.
	 * The dominant PCM telephony encoding used in North America and Japan.
	 * At 8000 Hz sampling it needs 8 bits/sample on average due to "inversion".
	 */
	public static final int PCMU = 3941140;
	/**
	 * Speex audio codec.
	 */
	public static final int SPEEX = 4780311;
	/**
	 * Vorbis audio codec.
	 */
	public static final int VORBIS = 4780312;

	private AudioCodec() {}

	/**
	 * Returns human-readable information about the given info.
	 *
	 * @param	info	codec-specific audio information
	 *
	 * @return	human-readable information about the given info.
	 */
	public static String getInfo(final int info) {
		// Object type sits in the top byte and sample rate in the low 24 bits; e.g. 0x0200AC44
		// gives "2x44100". The mask keeps the top byte in 0 to 255 even when info is negative.
		return
			"" +
			((info >> 24) & 0xFF) +	// object type
			"x" +
			(info & 0xFFFFFF)		// sample rate
		;
	}

	public static int getAc3Info(final byte[] codecConfig) {
		return Audio.getAc3Info(codecConfig);
	}

	public static int getAc3Info(final ByteArray codecConfig) {
		return Audio.getAc3Info(codecConfig);
	}

	/**
	 * A-law, μ-law and G.726 all go through Audio.getAudioInfo, so the same config gives the same
	 * result for each of them.
	 */
	public static int getG711aInfo(final byte[] codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getG711aInfo(final ByteArray codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getG711muInfo(final byte[] codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getG711muInfo(final ByteArray codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getG726Info(final byte[] codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getG726Info(final ByteArray codecConfig) {
		return Audio.getAudioInfo(codecConfig);
	}

	public static int getMp3Info(final byte[] codecConfig) {
		return Audio.getMp3Info(codecConfig);
	}

	public static int getMp3Info(final ByteArray codecConfig) {
		return Audio.getMp3Info(codecConfig);
	}

	public static int getMp4aInfo(final byte[] codecConfig) {
		// Overloads without the flag pass true for SBR support.
		return Audio.getMp4aInfo(codecConfig, true);
	}

	public static int getMp4aInfo(final byte[] codecConfig, final boolean isSbrSupported) {
		return Audio.getMp4aInfo(codecConfig, isSbrSupported);
	}

	public static int getMp4aInfo(final ByteArray codecConfig) {
		return Audio.getMp4aInfo(codecConfig, true);
	}

	public static int getMp4aInfo(final ByteArray codecConfig, final boolean isSbrSupported) {
		return Audio.getMp4aInfo(codecConfig, isSbrSupported);
	}

	public static int getVorbisInfo(final byte[] codecConfig) {
		return Audio.getVorbisInfo(codecConfig);
	}

	public static int getVorbisInfo(final ByteArray codecConfig) {
		return Audio.getVorbisInfo(codecConfig);
	}
}
