/*
 * Public contract for building a video decoder from a codec id, its configuration bytes and track
 * info.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoTrackInfo;

public interface IMediaCodecSdk {

    /**
     * Creates decoder for video codec.
     */
    IVideoDecoder createVideoDecoder(int codec, byte[] codecConfig, VideoTrackInfo info);

}
