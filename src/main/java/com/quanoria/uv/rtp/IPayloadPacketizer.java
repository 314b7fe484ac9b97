package com.quanoria.uv.rtp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.util.Iterator;
import java.util.Map;

/**
 * The RTP payload packetizer.
 */
public interface IPayloadPacketizer {

  /**
   * Returns <tt>payloadType</tt> of this packetizer.
   *
   * @return <tt>payloadType</tt> of this packetizer
   */
  int getType();

  /**
   * Returns RTP map name of this packetizer.
   *
   * @return RTP map name of this packetizer
   */
  String getName();

  /**
   * Returns clock rate of this packetizer.
   *
   * @return clock rate of this packetizer
   */
  int getClockRate();

  /**
   * Returns encoding parameters of this packetizer.
   *
   * @return encoding parameters of this packetizer
   */
  String getEncodingParameters();

  /**
   * Returns a set of format parameters specific for this packetizer.
   *
   * @return set of format parameters specific for this packetizer
   */
  Map<String, String> getFormatParameters();

  /**
   * Together with setSequenceNumber, this takes values from the caller rather than choosing them
   * itself.
   */
  void setSynchronizationSource(int ssrc);

  void setSequenceNumber(int seqNum);

  /**
   * Returns the packets built from the given media data one by one. maxPacketSize is the size
   * limit passed in, and csrc carries contributing source identifiers.
   */
  Iterator<ByteArray> process(
    MediaData[] mediaData,
    int maxPacketSize,
    byte[] csrc
  );

}
