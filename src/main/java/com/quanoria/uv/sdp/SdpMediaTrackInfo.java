/*
 * Carries the RTP details of one media track, namely payload type, payload name, clock rate and
 * format parameters, on top of the general MediaTrackInfo data. Each of the three constructors
 * passes its leading arguments to the matching superclass constructor, or copies an existing
 * MediaTrackInfo, and then sets the same four fields.
 */
package com.quanoria.uv.sdp;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

/**
 * Media track information via Session Description Protocol.
 *
 */
public final class SdpMediaTrackInfo extends MediaTrackInfo {

    /**
     * Comes from the format list token; SdpTool stores -1 when the token is not a decimal number.
     */
    public final int               payloadType;
    public final String            payloadName;
    /**
     * Ticks per second of the RTP timestamps, such as 8000 for PCMU and PCMA and 90000 for most
     * video.
     */
    public final int               clockRate;
    /**
     * Kept by reference and may be null; SdpTool passes null for static payload types and for
     * several named encodings.
     */
    public final Map<String,String> parameters;

    public SdpMediaTrackInfo(final int     id,
                             final int     type,
                             final int     codec,
                             final byte[]  codecConfig,
                             final int     payloadType,
                             final String  payloadName,
                             final int     clockRate,
                             final Map<String,String> parameters) {
        super(id, type, codec, codecConfig);

        this.payloadType = payloadType;
        this.payloadName = payloadName;
        this.clockRate   = clockRate;
        this.parameters  = parameters;
    }

    public SdpMediaTrackInfo(final int     id,
                             final int     type,
                             final int     codec,
                             final byte[]  codecConfig,
                             final long    startTime,
                             final long    duration,
                             final long    frameCount,
                             final int     payloadType,
                             final String  payloadName,
                             final int     clockRate,
                             final Map<String,String> parameters) {
        super(id, type, codec, codecConfig, startTime, duration, frameCount);

        this.payloadType = payloadType;
        this.payloadName = payloadName;
        this.clockRate   = clockRate;
        this.parameters  = parameters;
    }

    /**
     * Takes the general track data from mti and adds only the RTP fields.
     */
    public SdpMediaTrackInfo(final MediaTrackInfo  mti,
                             final int              payloadType,
                             final String           payloadName,
                             final int              clockRate,
                             final Map<String,String> parameters) {
        super(mti);

        this.payloadType = payloadType;
        this.payloadName = payloadName;
        this.clockRate   = clockRate;
        this.parameters  = parameters;
    }
}
