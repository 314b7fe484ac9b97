/*
 * Declares the lifecycle shared by sender and receiver sessions bound to one track: start, stop,
 * reset, periodic onTime ticks and sending APP packets.
 */
package com.quanoria.uv.rtp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;

import java.io.IOException;

/**
 * The RTP session (sender or receiver).
 */
public interface ISession {

  String SESSION_STOPPED = "Session is stopped!";

  MediaTrackInfo getTrack();

  void start() throws IOException;

  boolean isStarted();

  void reset();

  void onTime(long timestamp);

  boolean sendApp(int subType, String name, ByteArray data);

  void stop();

}
