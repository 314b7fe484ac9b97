/*
 * Declares a sending RTP session: sendMediaData takes an array of MediaData and returns a boolean,
 * and its listener hears only APP packets, with ListenerAdapter as a no-op default.
 */
package com.quanoria.uv.rtp;

import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.stream.MediaData;

/**
 * The RTP sender session.
 */
public interface ISenderSession extends ISession {

  boolean sendMediaData(MediaData[] mediaData);

  public static interface IListener {

    void onApp(
      MediaTrackInfo  mediaTrack,
      App             app
    );

  } // interface: IListener

  public static class ListenerAdapter implements ISenderSession.IListener {

    @Override public void onApp(
      MediaTrackInfo  mediaTrack,
      App             app
    ) {
    }

  } // class: ListenerAdapter

} // interface: ISenderSession
