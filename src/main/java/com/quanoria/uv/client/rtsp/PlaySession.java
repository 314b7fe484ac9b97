/*
 * Abstract base for a play session that lets callers tune per-track jitter buffer margin and media
 * data timeout, and that reports timeouts and packet loss to a listener.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;

public abstract class PlaySession {

    public static class ListenerAdapter implements IListener {

        @Override
        public void onMediaDataTimeout(MediaTrackInfo mediaTrackInfo, int timeoutInSeconds) { }

        @Override
        public void onPacketLoss(MediaTrackInfo mediaTrackInfo, long totalPacketCount, long totalLossCount, int fractionLost) { }
    }

    public static interface IListener {

        public void onMediaDataTimeout(MediaTrackInfo mediaTrackInfo, int timeoutInSeconds);

        public void onPacketLoss(MediaTrackInfo mediaTrackInfo, long totalPacketCount, long totalLossCount, int fractionLost);
    }

    private static final IListener EMPTY_LISTENER = new ListenerAdapter();

    protected IListener listener = EMPTY_LISTENER;

    public void setListener(IListener listener) {
        // Null is swapped for one shared adapter whose methods do nothing, so the field is never
        // null and subclasses can call it without checks.
        this.listener = (listener == null) ? EMPTY_LISTENER : listener;
    }

    public abstract void setJitterBufferMargin(MediaTrackInfo mediaTrack, int margin);

    public abstract void setMediaDataTimeout(MediaTrackInfo mediaTrack, int timeoutInSeconds);
}
