/*
 * Sink driven by a play session: tracks at play, then frames per track, then teardown and release.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public interface IVideo {

    void onPlay(MediaTrackInfo[] mediaTracks);

    void onMediaData(MediaTrackInfo mediaTrack, MediaData data) throws Exception;

    void onTeardown();

    void release();

}
