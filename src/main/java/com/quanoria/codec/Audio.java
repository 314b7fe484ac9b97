/*
 * Maps audio codec ids to display names and reads AAC, MP3, AC-3 and Vorbis configs or frame
 * headers into one info int, with the channel count in the top byte and the sample rate in the low
 * 24 bits. Each parser has a byte[] form that wraps the array in a ByteArray and a ByteArray form
 * that reads from its offset. A null, short or unrecognised input gives 0, so 0 marks a config
 * that could not be read. The AAC and AC-3 parsers share the private bits helper for MSB-first
 * reads.
 */
package com.quanoria.codec;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;

/**
 * Audio codec ids and codec-config parsers, the audio twin of {@link Video}. An audio info int
 * holds the channel count in its top byte and the sample rate in the low 24 bits.
 */
public final class Audio {

    /* audio codec ids -- int value with type flags (top byte 0) */
    public static final int AAC                    = 3210752;
    public static final int AC3                    = 11712;
    public static final int G726                   = 115808;
    public static final int MP3                    = 3207552;
    public static final int NELLYMOSER_ASAO        = 3424978;
    public static final int OPUS                   = 3940899;
    public static final int PCMA                   = 3941121;
    public static final int PCMU                   = 3941140;
    public static final int SPEEX                  = 4780311;
    public static final int VORBIS                 = 4780312;

    /**
     * Indexed by the 4-bit sampling frequency index; indexes 13 and 14 fall outside it and read as
     * 0, and 15 is the escape handled in readMp4aFrequency.
     */
    private static final int[] MP4A_FREQUENCIES    = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    private static final int[] AC3_FREQUENCIES     = { 48000, 44100, 32000 };
    /**
     * Indexed by acmod; the LFE channel is not counted here and is added from lfeon.
     */
    private static final int[] AC3_CHANNELS        = { 2, 1, 2, 3, 3, 4, 4, 5 };
    /**
     * Rows are the two MPEG version bits and columns the sampling index; row 1 is reserved and
     * rejected before any lookup.
     */
    private static final int[][] MP3_FREQUENCIES   = { { 11025, 12000, 8000 }, { 0, 0, 0 }, { 22050, 24000, 16000 }, { 44100, 48000, 32000 } };

    public static boolean isAudioCodec(final int codecAndTypeFlags) {
        // Any value whose top byte is zero counts, so every id below 2^24 passes.
        return (codecAndTypeFlags >> 24 & 0xFF) == 0;
    }

    public static String getAudioCodecDescription(final int codecAndTypeFlags) {
        switch (codecAndTypeFlags) {
            case AAC:
                return "AAC";
            case AC3:
                return "AC3";
            case G726:
                return "G.726";
            case MP3:
                return "MP3";
            case NELLYMOSER_ASAO:
                return "Nellymoser";
            case OPUS:
                return "Opus";
            case PCMA:
                return "G.711 A-law";
            case PCMU:
                return "G.711 mu-law";
            case SPEEX:
                return "Speex";
            case VORBIS:
                return "Vorbis";
            default:
                return null;
        }
    }

    public static int getAudioInfo(final int channels, final int frequency) {
        // For example, 2 channels at 48000 Hz gives 0x0200BB80; a rate above 0xFFFFFF loses its
        // high bits and channels above 255 are shifted out.
        return channels << 24 | frequency & 0xFFFFFF;
    }

    public static int getAudioFrequency(final int info) {
        return info & 0xFFFFFF;
    }

    public static int getAudioChannels(final int info) {
        // The unsigned shift and the mask keep counts from 128 to 255 positive.
        return info >>> 24 & 0xFF;
    }

    /**
     * @return a config of <code>length</code> bytes that starts with the info int, big-endian.
     */
    public static byte[] createAudioCodecConfig(final int length, final int channels, final int sampleRate) {
        final byte[] configuration = new byte[length];
        // Bytes after the first four stay zero.
        IOUtils.writeIntBE(configuration, 0, getAudioInfo(channels, sampleRate));
        return configuration;
    }

    /**
     * @return the info int at the start of a config made by {@link #createAudioCodecConfig}, or 0.
     */
    public static int getAudioInfo(final byte[] codecConfig) {
        return codecConfig == null ? 0 : getAudioInfo(new ByteArray(codecConfig));
    }

    public static int getAudioInfo(final ByteArray codecConfig) {
        if (codecConfig == null || codecConfig.length < 4) {
            return 0;
        }

        // Only the first four bytes are read; any later bytes are ignored.
        return IOUtils.readIntBE(codecConfig.array, codecConfig.offset);
    }

    public static int getMp4aInfo(final byte[] codecConfig, final boolean isSbrSupported) {
        return codecConfig == null ? 0 : getMp4aInfo(new ByteArray(codecConfig), isSbrSupported);
    }

    /**
     * Reads an MPEG-4 AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1).
     */
    public static int getMp4aInfo(final ByteArray codecConfig, final boolean isSbrSupported) {
        if (codecConfig == null || codecConfig.length < 2) {
            return 0;
        }

        final byte[] b = codecConfig.array;
        final int o = codecConfig.offset;
        int bit = 0;
        // Object type 31 is an escape: the real type is 32 plus the next 6 bits.
        int objectType = bits(b, o, bit, 5);
        bit += 5;
        if (objectType == 31) {
            objectType = 32+bits(b, o, bit, 6);
            bit += 6;
        }

        int frequency = readMp4aFrequency(codecConfig, bit);
        // A negative result means the rate was written as index 15 plus 24 explicit bits, so 28
        // bits were used.
        bit += frequency < 0 ? 28 : 4;
        // Four more bits are needed for channelConfiguration.
        if (codecConfig.length*8 < bit+4) {
            return 0;
        }

        final int channelConfiguration = bits(b, o, bit, 4);
        bit += 4;
        frequency = frequency < 0 ? -frequency : frequency;
        // Without isSbrSupported the core rate is kept, so an SBR stream with a 24000 Hz core
        // reports 24000.
        if (objectType == 5 || objectType == 29) {
            // Explicit SBR: the extension sampling frequency follows.
            if (isSbrSupported && codecConfig.length*8 >= bit+4) {
                final int extension = readMp4aFrequency(codecConfig, bit);
                frequency = extension < 0 ? -extension : extension;
            }
        }

        // Configuration 7 is the 7.1 layout with 8 channels; other values are used as the count
        // directly.
        final int channels = channelConfiguration == 7 ? 8 : channelConfiguration;
        // For example, the bytes 0x12 0x10 give object type 2, index 4 (44100) and configuration
        // 2, so the result is 2 channels at 44100 Hz.
        return getAudioInfo(channels, frequency);
    }

    // Returns the frequency, negated when it was written as an explicit 24-bit value.
    private static int readMp4aFrequency(final ByteArray codecConfig, final int bit) {
        final int index = bits(codecConfig.array, codecConfig.offset, bit, 4);
        if (index == 15) {
            // The escape needs all 28 bits to be present; otherwise the result is 0.
            return codecConfig.length*8 < bit+28 ? 0 : -bits(codecConfig.array, codecConfig.offset, bit+4, 24);
        }

        return index < MP4A_FREQUENCIES.length ? MP4A_FREQUENCIES[index] : 0;
    }

    private static int bits(final byte[] b, final int offset, final int bit, final int count) {
        int value = 0;
        for (int i = bit; i < bit+count; i++) {
            // Bit 0 is the top bit of b[offset]. For example, reading 5 bits at bit 0 of 0x12
            // gives 00010, which is 2.
            value = value << 1 | b[offset+(i >> 3)] >> 7-(i & 7) & 1;
        }

        return value;
    }

    public static int getMp3Info(final byte[] codecConfig) {
        return codecConfig == null ? 0 : getMp3Info(new ByteArray(codecConfig));
    }

    /**
     * Reads an MPEG audio frame header (ISO/IEC 11172-3 2.4.1.3).
     */
    public static int getMp3Info(final ByteArray codecConfig) {
        if (codecConfig == null || codecConfig.length < 4) {
            return 0;
        }

        final int header = IOUtils.readIntBE(codecConfig.array, codecConfig.offset);
        // The top 11 bits must all be set as the frame sync.
        if ((header >>> 21 & 0x7FF) != 0x7FF) {
            return 0;
        }

        final int version = header >> 19 & 3;
        final int frequencyIndex = header >> 10 & 3;
        // Version 1 and sampling index 3 are reserved values.
        if (version == 1 || frequencyIndex == 3) {
            return 0;
        }

        // Channel mode 3 is single channel. For example, the header 0xFFFB9064 has version 3,
        // index 0 and mode 1, so the result is 2 channels at 44100 Hz.
        final int channels = (header >> 6 & 3) == 3 ? 1 : 2;
        return getAudioInfo(channels, MP3_FREQUENCIES[version][frequencyIndex]);
    }

    public static int getAc3Info(final byte[] codecConfig) {
        return codecConfig == null ? 0 : getAc3Info(new ByteArray(codecConfig));
    }

    /**
     * Reads an AC-3 sync frame header (ATSC A/52 5.4.1, 5.4.2).
     */
    public static int getAc3Info(final ByteArray codecConfig) {
        if (codecConfig == null || codecConfig.length < 7) {
            return 0;
        }

        final byte[] b = codecConfig.array;
        final int o = codecConfig.offset;
        // The sync word 0x0B77 must open the frame.
        if ((b[o] & 0xFF) != 0x0B || (b[o+1] & 0xFF) != 0x77) {
            return 0;
        }

        // fscod 3 is reserved and would index past AC3_FREQUENCIES.
        final int fscod = (b[o+4] & 0xFF) >> 6;
        if (fscod == 3) {
            return 0;
        }

        // acmod, then the optional cmixlev/surmixlev/dsurmod fields, then lfeon.
        final int acmod = (b[o+6] & 0xFF) >> 5;
        // The bit position counts from the top of byte o+6, where acmod fills bits 0 to 2.
        int bit = 3;
        if ((acmod & 1) != 0 && acmod != 1) {
            bit += 2;
        }
        if ((acmod & 4) != 0) {
            bit += 2;
        }
        if (acmod == 2) {
            bit += 2;
        }

        // For example, acmod 7 adds 2 and 2 to reach bit 7, and with lfeon set the result is 5+1,
        // which is 6 channels.
        final int lfeon = bits(b, o+6, bit, 1);
        return getAudioInfo(AC3_CHANNELS[acmod]+lfeon, AC3_FREQUENCIES[fscod]);
    }

    public static int getVorbisInfo(final byte[] codecConfig) {
        return codecConfig == null ? 0 : getVorbisInfo(new ByteArray(codecConfig));
    }

    /**
     * Reads the Vorbis identification header: type 1, "vorbis", version, channels, rate.
     */
    public static int getVorbisInfo(final ByteArray codecConfig) {
        if (codecConfig == null) {
            return 0;
        }

        final int start = findVorbisTag(codecConfig.array, codecConfig.offset, codecConfig.offset+codecConfig.length);
        // Only the first tag found is checked, so a type 3 or 5 header placed before the
        // identification header gives 0; 16 bytes from the tag must be in range.
        if (start < 0 || codecConfig.array[start] != 1 || start+16 > codecConfig.offset+codecConfig.length) {
            return 0;
        }

        // After the 7-byte tag come the 4-byte version, then the channel byte at +11 and the
        // little-endian rate at +12.
        final int channels = codecConfig.array[start+11] & 0xFF;
        final int frequency = IOUtils.readIntLE(codecConfig.array, start+12);
        return getAudioInfo(channels, frequency);
    }

    /**
     * @return the index, at or after <code>offset</code> and before <code>end</code>, of the
     *         next Vorbis header: a type byte (1, 3 or 5) followed by "vorbis"; or -1.
     */
    public static int findVorbisTag(final byte[] buf, final int offset, final int end) {
        // The condition i+7 <= end keeps the type byte and all six letters inside the range.
        for (int i = offset; i+7 <= end; i++) {
            final int type = buf[i];
            if ((type == 1 || type == 3 || type == 5)
                    && buf[i+1] == 'v' && buf[i+2] == 'o' && buf[i+3] == 'r' && buf[i+4] == 'b' && buf[i+5] == 'i' && buf[i+6] == 's') {
                return i;
            }
        }

        return -1;
    }

    private Audio() {
    }
}
