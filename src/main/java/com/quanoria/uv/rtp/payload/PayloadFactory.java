/*
 * Maps a media track to the RTP payload handler for its codec. Depacketizers are chosen first by
 * payload type, then by track.codec, sometimes refined by SDP parameters or payload name;
 * packetizers are chosen by codec only. A codec without a handler falls back to a new
 * DummyPayloadPacketizerDepacketizer after a message on standard error, so every call returns a
 * non-null object.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.sdp.SdpMediaTrackInfo;

import java.util.Map;

public final class PayloadFactory {

    /**
     * Only SdpMediaTrackInfo tracks carry the payload type, name, clock rate and format parameters
     * needed for selection; any other track gets the dummy.
     */
    public static IPayloadDepacketizer createPayloadDepacketizer(final MediaTrackInfo track) {
        if (track instanceof SdpMediaTrackInfo) {
            final SdpMediaTrackInfo sdpTrack = (SdpMediaTrackInfo)track;
            return createPayloadDepacketizer(sdpTrack, sdpTrack.payloadType, sdpTrack.payloadName, sdpTrack.clockRate, sdpTrack.parameters);
        } else {
            return createDummyDepacketizer(track);
        }
    }

    public static IPayloadDepacketizer createPayloadDepacketizer(final MediaTrackInfo track, final int payloadType, final String payloadName, final int clockRate, final Map<String, String> parameters) {
        switch (payloadType) {
            // Payload type 14 is MPA per RFC 3551 and wins over the track's codec.
            case 14: {
                return new MpaPayloadDepacketizerRfc2250(clockRate, parameters);
            }
            default: {
                switch (track.codec) {
                    // audio
                    case -1: {
                        // A track whose codec is -1 goes to UnknownPayloadDepacketizer with the
                        // SDP name, clock rate and parameters.
                        return new UnknownPayloadDepacketizer(payloadType, payloadName, clockRate, parameters);
                    }
                    case Audio.AAC: {
                        // The fmtp mode, compared ignoring case, picks an RFC 3640 variant; a
                        // missing or other mode falls through to the LATM depacketizer.
                        final String mode = parameters.get("mode");
                        if ("AAC-hbr".equalsIgnoreCase(mode)) {
                            return new AacHbrPayloadDepacketizerRfc3640(payloadType, clockRate, parameters);
                        } else if ("AAC-lbr".equalsIgnoreCase(mode)) {
                            return new AacLbrPayloadDepacketizerRfc3640(payloadType, clockRate, parameters);
                        } else {
                            return new Mp4aLatmPayloadDepacketizerRfc6416(payloadType, clockRate, parameters);
                        }
                    }
                    case Audio.G726: {
                        return new G726PayloadDepacketizerRfc3551(payloadType, payloadName, clockRate, parameters);
                    }
                    case Audio.MP3: {
                        return new Mp3PayloadDepacketizerRfc3119(payloadType, clockRate, parameters);
                    }
                    case Audio.PCMA: {
                        return new PcmaPayloadDepacketizerRfc3551(payloadType, clockRate, parameters);
                    }
                    case Audio.PCMU: {
                        return new PcmuPayloadDepacketizerRfc3551(payloadType, clockRate, parameters);
                    }
                    case Audio.AC3: {
                        return new Ac3PayloadDepacketizerRfc4184(payloadType, clockRate, parameters);
                    }
                    case Audio.VORBIS: {
                        return new VorbisPayloadDepacketizerRfc5215(payloadType, clockRate, parameters);
                    }
                    // video
                    case Video.MPEG4: {
                        return new Mp4vEsPayloadDepacketizerRfc3016(payloadType, clockRate, parameters);
                    }
                    case Video.MJPG: {
                        return new JpegPayloadDepacketizerRfc2435(payloadType, clockRate, parameters);
                    }
                    case Video.H263: {
                        // The exact name H263, in any case, selects RFC 2190; every other name,
                        // such as H263-1998, selects RFC 4629.
                        if ("H263".equalsIgnoreCase(payloadName)) {
                            return new H263PayloadDepacketizerRfc2190(payloadType, clockRate, parameters);
                        } else {
                            return new H263PayloadDepacketizerRfc4629(payloadType, payloadName, clockRate, parameters);
                        }
                    }
                    case Video.H264: {
                        // The format parameters are passed, but the H.264 depacketizer's
                        // constructor does not use them.
                        return new H264PayloadDepacketizerRfc3984(payloadType, clockRate, parameters);
                    }
                    case Video.VP8: {
                        return new Vp8PayloadDepacketizerRfcNa(payloadType, clockRate, parameters);
                    }
                    // other
                    case 50335747: {
                        // These two codec values have no named constant here; 50335757 is the
                        // value Mp2TPayloadDepacketizerRfc2250 passes to its superclass.
                        return new AsfPayloadDepacketizer(payloadType, clockRate, parameters);
                    }
                    case 50335757: {
                        return new Mp2TPayloadDepacketizerRfc2250(payloadType, clockRate, parameters);
                    }
                    default: {
                        // Any codec not listed, on a payload type other than 14, gets the dummy.
                        return createDummyDepacketizer(track);
                    }
                }
            }
        }
    }

    /**
     * payloadType reaches only the handlers that take it: the PCMA, PCMU and MP2T packetizers are
     * built without it, and MP2T always uses 33.
     */
    public static IPayloadPacketizer createPayloadPacketizer(final MediaTrackInfo track, final int payloadType) {
        switch (track.codec) {
            case Audio.AAC: {
                // AAC is always sent in AAC-hbr mode, with the track's codec configuration.
                return new AacHbrPayloadPacketizerRfc3640(payloadType, track.codecConfig);
            }
            case Audio.G726: {
                return new G726PayloadPacketizerRfc3551(payloadType);
            }
            case Audio.PCMA: {
                return new PcmaPayloadPacketizerRfc3551();
            }
            case Audio.PCMU: {
                return new PcmuPayloadPacketizerRfc3551();
            }
            case Audio.AC3: {
                return new Ac3PayloadPacketizerRfc4184(payloadType, track.codecConfig);
            }
            case Audio.VORBIS: {
                return new VorbisPayloadPacketizerRfc5215(payloadType, track.codecConfig);
            }

            case Video.H264: {
                return new H264PayloadPacketizerRfc3984(payloadType, track.codecConfig);
            }
            case 50335757: {
                return new Mp2TPayloadPacketizerRfc2250();
            }
            default: {
                // MP3, MPEG-4 video, MJPG, H.263 and VP8 have depacketizers but no packetizer, so
                // they get the dummy too.
                return createDummyPacketizer(track);
            }
        }
    }

    private static IPayloadDepacketizer createDummyDepacketizer(final MediaTrackInfo track) {
        // Logs to standard error and returns a fresh instance on every call.
        System.err.println("createPayloadDepacketizer: " + track + " hasn't implemented depacketizer!");
        return new DummyPayloadPacketizerDepacketizer();
    }

    private static IPayloadPacketizer createDummyPacketizer(final MediaTrackInfo track) {
        System.err.println("createPayloadPacketizer: " + track + " hasn't implemented packetizer!");
        return new DummyPayloadPacketizerDepacketizer();
    }

    /**
     * Holds static methods only and is never instantiated.
     */
    private PayloadFactory() {
    }

}
