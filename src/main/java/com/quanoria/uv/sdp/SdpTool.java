/*
 * Turns a parsed Session and one of its Media sections into track descriptors, and in the other
 * direction derives SDP format parameters from a track's codec configuration bytes.
 * getMediaTrackInfos reads the session range once, then for each payload type first tries the
 * fixed table of static payload numbers and, when that gives nothing, falls back to the rtpmap
 * encoding name and the fmtp parameters. The remaining helpers decode Base64 or hex configuration
 * text into codec configuration bytes and parse clock rates and ranges. All methods are static and
 * share no mutable state.
 */
package com.quanoria.uv.sdp;

import com.quanoria.Value;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.crypto.Base64;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.sdp.Sdp.Session;
import com.quanoria.uv.sdp.support.Codec;

import java.util.HashMap;
import java.util.Map;

/**
 * SDP utilities.
 *
 */
public final class SdpTool {

    /**
     * Start 0 and duration -1 mean the range is unknown; this one array is returned to many
     * callers, so none of them may change its elements.
     */
    private static final long[] UNKNOWN_START_TIME_AND_DURATION = { 0, -1 };

    public static MediaTrackInfo[] getMediaTrackInfos(
            final int                id,
            final Session            session,
            final Session.Media      media) {

        // Both arrays can be null when the media section has no such lines; findPayloadDescription
        // then returns null.
        final String[] fmtp         = media.attributes.get(Sdp.ATTRIBUTE_FMTP);
        final String[] rtpmap       = media.attributes.get(Sdp.ATTRIBUTE_RTPMAP);
        final String[] payloadTypes = media.formatList.split(" ");
        // Read once before the loop, so every track of this media gets the same start and
        // duration.
        final long[]   sd           = getSessionStartTimeAndDuration(session);
        final MediaTrackInfo[] tracks = new MediaTrackInfo[payloadTypes.length];
        for (int i = 0; i < payloadTypes.length; i++) {
            final String payloadType = payloadTypes[i];
            final String encoding    = findPayloadDescription(payloadType, rtpmap);
            // A token that is not a decimal number becomes -1, which matches no static payload
            // case and so always takes the fallback path.
            final int    type        = Value.parseDecInt(payloadType, -1);
            SdpMediaTrackInfo track = SdpTool.createSdpMediaTrackInfo(id, sd[0], sd[1], type);
            // Only payload types missing from the static table use rtpmap and fmtp. For formatList
            // "0 96", "0" becomes a PCMU track directly, while "96" with rtpmap "96 H264/90000" is
            // built from the encoding "H264/90000".
            if (track == null) {
                final String map = findPayloadDescription(payloadType, fmtp);
                // The fmtp text after the first space is parsed; an entry with no space is parsed
                // whole, because indexOf gives -1 and adding 1 starts at 0. A missing fmtp line
                // gives an empty mutable map, so the encoding branches can call get on it.
                final Map<String,String> parameters = (map == null) ? new HashMap<String,String>() : Codec.readFormatParameters(map.substring(map.indexOf(' ') + 1));

                // A missing rtpmap line gives an empty encoding, which falls through to the
                // unsupported branch with a clock rate of 90000.
                track = SdpTool.createSdpMediaTrackInfo(session, id, sd[0], sd[1], type, (encoding == null) ? "" : encoding.substring(encoding.indexOf(' ') + 1), parameters);
            }
            tracks[i] = track;
        }
        return tracks;
    }

    /**
     * Creates tracks for the indicated payload type.
     *
     * @param   payloadType
     *          the payload type
     *
     * @return  created track
     */
    public static SdpMediaTrackInfo createSdpMediaTrackInfo(final int id, final long start, final long duration, final int payloadType) {
        // Covers only the static numbers 0, 8, 14, 26, 31, 33 and 34; any other number returns
        // null so the caller falls back to the rtpmap path. PCMU and PCMA use 8000 Hz and the rest
        // 90000 Hz, frame count is -1, and no format parameters are attached.
        switch (payloadType) {
        case 0: // PCMU
            return new SdpMediaTrackInfo(id, 0, Audio.PCMU, Audio.createAudioCodecConfig(4, 1, 8000), start, duration, -1, payloadType, "PCMU", 8000, null);
        case 8: // PCMA
            return new SdpMediaTrackInfo(id, 0, Audio.PCMA, Audio.createAudioCodecConfig(4, 1, 8000), start, duration, -1, payloadType, "PCMA", 8000, null);
        case 14: // MPA
            return new SdpMediaTrackInfo(id, 0, Audio.MP3, null, start, duration, -1, payloadType, "MPA", 90000, null);
        case 26: // JPEG
            return new SdpMediaTrackInfo(id, 1, Video.MJPG, null, start, duration, -1, payloadType, "JPEG", 90000, null);
        case 31: // H261
            return new SdpMediaTrackInfo(id, 1, Video.H261, null, start, duration, -1, payloadType, "H261", 90000, null);
        case 33: // MP2T
            return new SdpMediaTrackInfo(id, 3, 50335757, null, start, duration, -1, payloadType, "MP2T", 90000, null);
        case 34: // H263
            return new SdpMediaTrackInfo(id, 1, Video.H263, null, start, duration, -1, payloadType, "H263", 90000, null);
        }
        return null;
    }

    /**
     * Creates track for the indicated payload.
     *
     * @param   session
     * @param   id
     * @param   start
     * @param   duration
     * @param   payloadType
     * @param   encoding
     * @param   parameters
     *
     * @return  created track
     */
    public static SdpMediaTrackInfo createSdpMediaTrackInfo(final Session session, final int id, final long start, final long duration,
                                                            final int payloadType, final String encoding,
                                                            final Map<String,String> parameters) {
        // encoding: <encoding name>/<clock rate>[/<encoding parameters>]
        final int sfndx = encoding.indexOf('/');
        // The encoding splits at the first '/': "H264/90000" gives name "H264" and rest "90000",
        // and "mpeg4-generic/48000/2" gives rest "48000/2", whose clock rate parses as 48000.
        final String name            = (sfndx < 0) ? encoding : encoding.substring(0, sfndx);
        final String rest            = (sfndx < 0) ? "" : encoding.substring(sfndx + 1);
        // Names are matched without regard to case. AC3, the H263 variants, H264, mpeg4-generic
        // and MP4A-LATM keep the parameter map on the track; the other branches store null.
        if ("AC3".equalsIgnoreCase(name)) {
            return new SdpMediaTrackInfo(id, 0, Audio.AC3, null, start, duration, -1, payloadType, name, parseClockRate(rest), parameters);
        } else if ("H263-1998".equalsIgnoreCase(name) || "H263-2000".equalsIgnoreCase(name)) {
            return new SdpMediaTrackInfo(id, 1, Video.H263, null, start, duration, -1, payloadType, name, parseClockRate(rest), parameters);
        } else if ("H264".equalsIgnoreCase(name)) {
            // parameters must not be null here, nor in the mpeg4-generic and MP4A-LATM branches,
            // since they read from it; a missing sprop-parameter-sets entry gives a null codec
            // configuration.
            return new SdpMediaTrackInfo(id, 1, Video.H264, getH264CodecConfig(parameters.get(Sdp.SPROP_PARAMETER_SETS)), start, duration, -1, payloadType, name, parseClockRate(rest), parameters);
        } else if ("mpeg4-generic".equalsIgnoreCase(name)) {
            // Without a clock rate in the encoding, mpeg4-generic defaults to 44100 Hz.
            final int clockRate = parseClockRate(rest, 44100);
            final String mode   = parameters.get("mode");
            final String config = parameters.get(Sdp.PARAMETER_CONFIG);
            // Modes AAC-hbr and AAC-lbr give an AAC audio track whose configuration is the hex
            // config parameter; any other mode, including none, is treated as an MPEG-4 video
            // track with no configuration.
            if ("AAC-hbr".equalsIgnoreCase(mode)) {
                return new SdpMediaTrackInfo(id, 0, Audio.AAC, getAacCodecConfig(config), start, duration, -1, payloadType, name, clockRate, parameters);
            } else if ("AAC-lbr".equalsIgnoreCase(mode)) {
                return new SdpMediaTrackInfo(id, 0, Audio.AAC, getAacCodecConfig(config), start, duration, -1, payloadType, name, clockRate, parameters);
            } else {
                return new SdpMediaTrackInfo(id, 1, Video.MPEG4, null, start, duration, -1, payloadType, name, clockRate, parameters);
            }
        } else if ("MP2T".equalsIgnoreCase(name)) {
            return new SdpMediaTrackInfo(id, 3, 50335757, null, start, duration, -1, payloadType, name, parseClockRate(rest), null);
        } else if ("MP4A-LATM".equalsIgnoreCase(name)) {
            // MP4A-LATM defaults to 90000 Hz and also takes its AAC configuration from the hex
            // config parameter.
            final int clockRate = parseClockRate(rest, 90000);
            final String config = parameters.get(Sdp.PARAMETER_CONFIG);
            return new SdpMediaTrackInfo(id, 0, Audio.AAC, getAacCodecConfig(config), start, duration, -1, payloadType, name, clockRate, parameters);
        } else if ("MP4V-ES".equalsIgnoreCase(name)) {
            final String config = parameters.get(Sdp.PARAMETER_CONFIG);
            return new SdpMediaTrackInfo(id, 1, Video.MPEG4, getMpeg4CodecConfig(config), start, duration, -1, payloadType, name, parseClockRate(rest), null);
        } else if ("vorbis".equalsIgnoreCase(name)) {
            final String configuration = parameters.get(Sdp.PARAMETER_CONFIGURATION);
            // The configuration parameter is Base64 text here, unlike the hex config used by the
            // MPEG-4 branches.
            return new SdpMediaTrackInfo(id, 0, Audio.VORBIS, Base64.decode(configuration), start, duration, -1, payloadType, name, parseClockRate(rest), null);
        } else if ("VP8".equalsIgnoreCase(name)) {
            return new SdpMediaTrackInfo(id, 1, Video.VP8, null, start, duration, -1, payloadType, name, parseClockRate(rest), null);
        } else if ("x-asf-pf".equalsIgnoreCase(name)) {
            // The codec configuration comes from a session-level attribute rather than from the
            // fmtp parameters, and the clock rate defaults to 1000.
            return new SdpMediaTrackInfo(id, 3, 50335747, getAsfCodecConfig(session), start, duration, -1, payloadType, name, parseClockRate(rest, 1000), null);
        } else {
            final String uname = name.toUpperCase();
            // The bitrate follows the first '-': "G726-32" gives 32, while "G726" or a non-numeric
            // suffix such as "G726-X" gives 16. The bitrate is stored in the codec configuration
            // and the clock rate defaults to 1000.
            if (uname.startsWith("G726")) {
                final int defaultG726Bitrate = 16;
                final int ndx = uname.indexOf('-');
                final int bitrate = (ndx < 0) ? defaultG726Bitrate : Value.parseDecInt(uname.substring(ndx + 1), defaultG726Bitrate);
                return new SdpMediaTrackInfo(id, 0, Audio.G726, getG726CodecConfig(1, 8000, bitrate), start, duration, -1, payloadType, name, parseClockRate(rest, 1000), null);
            }
            // An unknown name still yields a track, with type and codec set to -1, so
            // getMediaTrackInfos never stores null for a payload type.
            System.err.println("createSdpMediaTrackInfo: " + name + " is not supported");
            return new SdpMediaTrackInfo(id, -1, -1, null, start, duration, -1, payloadType, name, parseClockRate(rest), null);
        }
    }

    public static String getMediaType(final MediaTrackInfo mti) {
        // Track type 0 maps to audio, 1 and 3 both map to video, and any other type, including the
        // -1 given to unsupported encodings, maps to "unknown".
        switch (mti.type) {
            case 0:
                return Sdp.Session.Media.AUDIO;
            case 1:
                return Sdp.Session.Media.VIDEO;
            case 3:
                return Sdp.Session.Media.VIDEO; // sic!
            default:
                return "unknown";
        }
    }

    public static Session.Media addVideoMediaParameters(final Session.Media m, final int payloadType, final int width, final int height, final double frameRate) {
        // For payload 96 at 640 by 480 and 25.0 frames per second, this adds cliprect
        // "0,0,480,640", framesize "96 640-480" and framerate "25.0"; each call appends, so
        // calling twice leaves two values under each name. The same Media is returned for
        // chaining.
        m.addAttribute(Sdp.ATTRIBUTE_CLIPRECT, 0 + "," + 0 + "," + height + "," + width);
        m.addAttribute(Sdp.ATTRIBUTE_FRAMESIZE, payloadType + " " + width + "-" + height);
        m.addAttribute(Sdp.ATTRIBUTE_FRAMERATE, "" + frameRate);

        return m;
    }

    public static byte[] getAsfCodecConfig(final Session session) {
        // Scans every value of every session attribute in the map's iteration order and decodes
        // the text after the first "asfv1;base64," found; null means no value contains that
        // marker.
        for (final Map.Entry<String, String[]> entry : session.attributes.entrySet()) {
            for (final String value : entry.getValue()) {
                if (value == null) continue;
                final String token = "asfv1;base64,";
                final int ndx = value.indexOf(token);
                if (ndx < 0) continue;

                return Base64.decode(value.substring(ndx + token.length()));
            }
        }
        return null;
    }

    public static byte[] getAacCodecConfig(final String value) {
        return parseConfig(value);
    }

    public static byte[] getG726CodecConfig(final int channels, final int sampleRate, final int bitsPerSample) {
        // Index 4 is written afterwards, so the array returned by Audio.createAudioCodecConfig
        // must be at least five bytes long; the bits-per-sample value is cut to one byte.
        final byte[] configuration = Audio.createAudioCodecConfig(5, channels, sampleRate);
        configuration[4] = (byte)bitsPerSample;

        return configuration;
    }

    public static byte[] getMpeg4CodecConfig(final String value) {
        return parseConfig(value);
    }

    /**
     * @param sprop_parameter_sets
     *        comma separated parameter sets in base64 format
     */
    public static byte[] getH264CodecConfig(final String sprop_parameter_sets) {
        // With no comma, the single decoded set loses a leading four-byte start code, if it has
        // one, and is paired with ByteArrayUtils.ZERO. With a comma, the text splits at the first
        // comma and both parts are decoded without stripping; any further commas stay in the
        // second part.
        if (sprop_parameter_sets == null) return null;
        final int ndx = sprop_parameter_sets.indexOf(',');
        if (ndx < 0) {
            return getH264CodecConfig(preProcessH264CodecEntity(Base64.decode(fixBase64(sprop_parameter_sets))), ByteArrayUtils.ZERO);
        } else {
            final String sps = sprop_parameter_sets.substring(0, ndx);
            final String pps = sprop_parameter_sets.substring(ndx + 1);

            return getH264CodecConfig(Base64.decode(fixBase64(sps)), Base64.decode(fixBase64(pps)));
        }
    }

    public static byte[] getH264CodecConfig(final byte   ps1[],
                                            final byte[] ps2) {
        return Video.getH264CodecConfig(ps1, ps2);
    }

    public static byte[] preProcessH264CodecEntity(final byte[] entity) {
        // Inputs shorter than four bytes are returned as they are.
        if (entity == null || entity.length < 4) return entity;
        // A big-endian int equal to 1 means the bytes 00 00 00 01; only that one prefix is
        // removed, and any other start returns the input unchanged.
        final int code = IOUtils.readIntBE(entity, 0);
        if (code != 1) return entity; // entity does not start with zero sequence

        final byte[] nentity = new byte[entity.length - 4];
        System.arraycopy(entity, 4, nentity, 0, nentity.length);

        return nentity;
    }

    /**
     * Get the suitable SDP media track format parameters for the
     * indicated track type and its codec.
     *
     * @param   description
     *          the hash map where format will be putted into
     * @param   codec
     *          the track codec
     * @param   codecConfig
     *          the track codec configuration, can be used to extract some
     *          media track format
     */
    public static void getSdpMediaTrackFormatParameters(
            final Map<String,String>     description,
            final int             codec,
            final byte[]          codecConfig) {

        switch (codec) {
            case Video.H264:
            {
                // The layout read here: the low five bits of byte 5 give the SPS count, each SPS
                // follows a two-byte big-endian length, then one byte gives the PPS count,
                // followed by PPSs with the same length prefix. For example, byte 5 equal to 0xE1
                // means one SPS.
                int offset = 5;
                final byte spss[][] = new byte[codecConfig[offset++] & 31][];
                for (int i = 0; i < spss.length; i++) {
                    final int size = IOUtils.readShortBE(codecConfig, offset);
                    spss[i] = IOUtils.read(codecConfig, offset + 2, size);
                    offset += 2 + size;
                }
               final byte ppss[][] = new byte[codecConfig[offset++] & 255][];
                for (int i = 0; i < ppss.length; i++) {
                    final int size = IOUtils.readShortBE(codecConfig, offset);
                    ppss[i] = IOUtils.read(codecConfig, offset + 2, size);
                    offset += 2 + size;
                }
                // At least one SPS and one PPS must be present, or indexing element 0 throws
                // ArrayIndexOutOfBoundsException.
                final byte sps[] = spss[0];
                final byte pps[] = ppss[0];
                // profile-level-id is the hex form of part of the first SPS, starting at its
                // second byte.
                description.put(Sdp.PROFILE_LEVEL_ID, ByteArrayUtils.toHexString(new ByteArray(sps, 1, 3), "", ""));
                // Only the first SPS and the first PPS are written, joined by a comma, which is
                // the form getH264CodecConfig(String) splits back apart.
                description.put(Sdp.SPROP_PARAMETER_SETS, Base64.encode(sps) + "," + Base64.encode(pps)); // TODO: put all SPSs and all PPSs
                break;
            }
            case Video.MPEG4:
            {
                final byte config[] = codecConfig;
                // Stays 1 when no Visual Object Sequence start code is found.
                int profile_level_id = 1;
                int offset = -1;
                // The condition keeps offset + 4 inside the array, so both the four-byte read and
                // the byte after the start code are in range.
                while (++offset + 4 < config.length) {
                    if (IOUtils.readIntBE(config, offset) == 0x000001B0) { // Visual Object Sequence Start Code
                        profile_level_id = config[offset + 4] & 0xFF;
                        break;
                    }
                }
                description.put(Sdp.PROFILE_LEVEL_ID, "" + profile_level_id);
                // The whole configuration is written as hex, the form that parseConfig turns back
                // into bytes.
                description.put(Sdp.PARAMETER_CONFIG, ByteArrayUtils.toHexString(new ByteArray(config), "", ""));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the first entry that starts with the payload type text, or null when the array is
     * null or nothing matches.
     */
    private static String findPayloadDescription(final String payloadType, final String[] pm) {
        if (pm == null) return null;
        for (final String m : pm) {
            if (m.startsWith(payloadType)) return m;
        }
        return null;
    }

    /**
     * Parses the passed in configuration (operates internally according to
     * the specification).
     *
     * @param config
     *        configuration in hexadecimal format
     * @return
     *        configuration bytes
     */
    private static byte[] parseConfig(final String config) {
        // A null value gives null, so a missing config parameter leaves the track without a codec
        // configuration.
        return (config == null) ? null : ByteArrayUtils.toByteArray(config);
    }

    private static long[] getSessionStartTimeAndDuration(final Session session) {
        // Only the first range value is read, and only npt ranges are understood; any other form
        // gives the unknown result.
        final String values[] = session.attributes.get(Sdp.ATTRIBUTE_RANGE);
        if (values == null || values.length == 0) return UNKNOWN_START_TIME_AND_DURATION;

        final String value = values[0];
        if (value != null && value.startsWith(Sdp.NPT)) {
            // A value containing "now" means a live stream, so the start is the current wall-clock
            // time in milliseconds and the duration is unknown.
            if (value.indexOf(Sdp.NOW) >= 0) {
                return new long[]{ System.currentTimeMillis(), -1 };
            }
            final int ndx0 = value.indexOf('=');
            final int ndx1 = value.indexOf('-', ndx0 + 1);
            if (ndx0 < 0 || ndx1 < 0) return UNKNOWN_START_TIME_AND_DURATION;
            // For "npt=10.5-70", ndx0 is 3 and ndx1 is 8, so the start is 10500 ms; a start that
            // cannot be parsed counts as 0.
            final long start    = (long)(1000 * Value.parseDouble(value.trim().substring(ndx0 + 1, ndx1), 0.));
            final double end    = Value.parseDouble(value.trim().substring(ndx1 + 1), -1.);
            // The second element is the range end converted to milliseconds, 70000 in the example,
            // not end minus start. An empty end, as in "npt=0-", parses to the -1 default and
            // stays -1.
            final long duration = (end < 0) ? -1 : (long)(1000 * end);

            return new long[]{ start, duration };
        }
        return UNKNOWN_START_TIME_AND_DURATION;
    }

    private static String fixBase64(final String base64) {
        // length & 3 equals the length modulo 4, so padding is added to reach a multiple of four:
        // a length of 6 gets "==" and a length of 7 gets "=".
        switch (base64.length() & 3) {
            case 1:  return base64 + "A==";
            case 2:  return base64 + "==";
            case 3:  return base64 + "=";
            default: return base64;
        }
    }

    /**
     * 90000 is the default clock rate for every encoding that does not pass its own.
     */
    private static int parseClockRate(final String x) {
        return parseClockRate(x, 90000);
    }

    private static int parseClockRate(final String x, final int def) {
        // Only the text before any '/' is parsed, so "48000/2" gives 48000; empty or non-numeric
        // text gives the default.
        final int ssndx = x.indexOf('/');
        return Value.parseDecInt((ssndx < 0) ? x : x.substring(0, ssndx), def);
    }

    private SdpTool() {
        // empty
    }
}
