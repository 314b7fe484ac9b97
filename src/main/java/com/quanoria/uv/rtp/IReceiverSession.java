/*
 * Declares a receiving RTP session for one media track, with a settable jitter buffer margin and
 * media data timeout. Its listener gets media data, timeouts, packet loss and APP packets, each
 * tagged with the track. ListenerAdapter gives empty bodies for all four callbacks.
 */
package com.quanoria.uv.rtp;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.stream.MediaData;

/**
 * The RTP receiver session.
 */
public interface IReceiverSession extends ISession {

  int getJitterBufferMargin();

  void setJitterBufferMargin(int value);

  void setMediaDataTimeout(int value);

  public static interface IListener {

    void onMediaData(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      MediaData       mediaData
    );

    /**
     * Reports the timeout value that was exceeded, alongside the track that went quiet.
     */
    void onMediaDataTimeout(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      int             timeout
    );

    /**
     * Passes the lost and total packet counts together with the jitter buffer margin, so a
     * listener can relate the loss to the margin in effect.
     */
    void onPacketLoss(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      long            numOfLostPackets,
      long            totalNumOfReceivedPackets,
      int             margin
    );

    void onApp(
      MediaTrackInfo  mediaTrack,
      App             app
    );

  } // interface: IListener

  public static class ListenerAdapter implements IReceiverSession.IListener {

    @Override public void onMediaData(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      MediaData       mediaData
    ) {
    }

    @Override public void onMediaDataTimeout(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      int             timeout
    ) {
    }

    @Override public void onPacketLoss(
      long            timestamp,
      MediaTrackInfo  mediaTrack,
      long            numOfLostPackets,
      long            totalNumOfReceivedPackets,
      int             margin
    ) {
    }

    @Override public void onApp(
      MediaTrackInfo  mediaTrack,
      App             app
    ) {
    }

  } // class: ListenerAdapter

} // interface: IReceiverSession
