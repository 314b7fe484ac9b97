/*
 * Declares how RTP packets become MediaData: process takes a packet with its timestamps and
 * sequence number and hands each result to the ICallback.
 */
package com.quanoria.uv.rtp;

import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.stream.MediaData;

/**
 * The RTP payload depacketizer.
 */
public interface IPayloadDepacketizer {

  int UNKNOWN_MEDIA_DATA_NUMBER = -1;

  int getType();

  String getName();

  int getClockRate();

  int process(
    long timestamp,
    long arrivalTime,
    long sequenceNumber,
    RtpPacket packet,
    ICallback callback
  );

  void skip(int mediaDataNumFrom, int mediaDataNumTo);

  public interface ICallback {

    void onMediaData(long timestamp, MediaData mediaData);
    
  }

}
