/*
 * Helpers that apply one action across an array of sessions, each skipping null entries. They
 * build track lists, forward time ticks, send APP packets to all or to matching sessions, and
 * start sessions not yet started. They also stop every session and set the receiver jitter margin
 * or media timeout for all tracks or one. Shared empty session arrays are provided as well.
 */
package com.quanoria.uv.rtp;

import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTP utils.
 */
public final class RtpUtils {

  public static final IReceiverSession[] EMPTY_RECEIVER_SESSIONS = new IReceiverSession[0];
  public static final ISenderSession[]   EMPTY_SENDER_SESSIONS   = new ISenderSession[0];

  /**
   * Puts audio before video and drops whichever is null; passing two nulls throws
   * IllegalStateException.
   */
  public static MediaTrackInfo[] getTracks(
    MediaTrackInfo  audioTrack,
    MediaTrackInfo  videoTrack
  ) {
    if ((null == audioTrack) && (null == videoTrack)) {
      throw new IllegalStateException("No media tracks defined!");
    }
    return null == audioTrack ? new MediaTrackInfo[] {videoTrack} :
           null == videoTrack ? new MediaTrackInfo[] {audioTrack} :
                                new MediaTrackInfo[] {audioTrack, videoTrack};
  }

  /**
   * Collects one track per non-null session, so the result can be shorter than the input array.
   */
  public static <Session extends ISession> MediaTrackInfo[] getTracks(Session[] sessions) {
    final List<MediaTrackInfo> list = new ArrayList<MediaTrackInfo>(sessions.length);
    for (Session session : sessions) {
      if (null != session) {
        final MediaTrackInfo track = session.getTrack();
        list.add(track);
      }
    }
    return list.toArray(new MediaTrackInfo[list.size()]);
  }

  public static <Session extends ISession> void onTime(
    Session[]  sessions,
    long       timestamp
  ) {
    for (Session session : sessions) {
      if (null != session) {
        session.onTime(timestamp);
      }
    }
  }

  /**
   * A null mediaTrack sends to every session; otherwise only sessions whose track equals it send.
   * The boolean from sendApp is ignored.
   */
  public static <Session extends ISession> void sendApp(
    Session[]       sessions,
    MediaTrackInfo  mediaTrack,
    int             subType,
    String          name,
    ByteArray       data
  ) {
    if (null == mediaTrack) {
      for (Session session : sessions) {
        if (null != session) {
          session.sendApp(subType, name, data);
        }
      }
    } else {
      for (Session session : sessions) {
        if (null != session) {
          if (mediaTrack.equals(session.getTrack())) {
            session.sendApp(subType, name, data);
          }
        }
      }
    }
  }

  /**
   * An IOException from one session is logged at level 2 with the given message and the session's
   * index, and the loop goes on to the next session.
   */
  public static <Session extends ISession> void startSessionsIfNotStarted(
    Session[] sessions,
    ILogger   logger,
    String    exception
  ) {
    for (int i = 0; i < sessions.length; ++i) {
      final Session session = sessions[i];
      if (null != session) {
        try {
          if (!session.isStarted()) {
            session.start();
          }
        } catch (IOException e) {
          logger.log(2, exception, e, i);
        }
      }
    }
  }

  public static <Session extends ISession> void stopSessions(Session[] sessions) {
    for (Session session : sessions) {
      if (null != session) {
        session.stop();
      }
    }
  }

  /**
   * A null mediaTrack applies the value to every receiver; otherwise only to sessions whose track
   * equals it. setMediaDataTimeout below follows the same rule.
   */
  public static void setJitterBufferMargin(
    IReceiverSession[]  sessions,
    MediaTrackInfo      mediaTrack, // optional
    int                 value
  ) {
    for (int i = 0; i < sessions.length; ++i) {
      final IReceiverSession session = sessions[i];
      if (null != session) {
        if ((null == mediaTrack) || session.getTrack().equals(mediaTrack)) {
          session.setJitterBufferMargin(value);
        }
      }
    }
  }

  public static void setMediaDataTimeout(
    IReceiverSession[]  sessions,
    MediaTrackInfo      mediaTrack, // optional
    int                 value
  ) {
    for (int i = 0; i < sessions.length; ++i) {
      final IReceiverSession session = sessions[i];
      if (null != session) {
        if ((null == mediaTrack) || session.getTrack().equals(mediaTrack)) {
          session.setMediaDataTimeout(value);
        }
      }
    }
  }

  private RtpUtils() {
  }

}
