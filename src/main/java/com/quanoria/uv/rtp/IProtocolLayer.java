/*
 * Declares an RTP/RTCP protocol layer that connects to separate UDP transports for RTP and RTCP
 * and exposes info on each. Its members, senders and receivers, process RTCP packets, receive time
 * ticks, and can send APP and BYE. A listener gets media data, packet loss, APP and BYE events,
 * each tied to the member involved. ListenerAdapter implements every callback as a no-op, and
 * EMPTY_LISTENER is a shared instance of it.
 */
package com.quanoria.uv.rtp;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.support.IRtcpPacketProcessor;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;

public interface IProtocolLayer {

  /**
   * Shared no-op listener, usable wherever a listener is required but no events are wanted.
   */
  IProtocolLayer.IListener EMPTY_LISTENER = new IProtocolLayer.ListenerAdapter();

  void setListener(IProtocolLayer.IListener listener);

  void connect(IUdpTransportLayer rtpTransportLayer, IUdpTransportLayer rtcpTransportLayer)
  throws IOException;

  ITransportLayerInfo getRtpTransportLayerInfo();

  ProtocolLayerInfo getRtpInfo();

  ITransportLayerInfo getRtcpTransportLayerInfo();

  ProtocolLayerInfo getRtcpInfo();

  void close(String reason /* optional */);

  void onTime(long timestamp);

  public static interface ITimeListener {

    void onTime(long timestamp);

  }

  public static interface IMember extends
    IRtcpPacketProcessor,
    IProtocolLayer.ITimeListener
  {

    int getLocalSsrc();

    int getRemoteSsrc();

    ProtocolLayerInfo getInfo();

    long getLastReceivedPacketTimestamp();

    void app(int subType, String name, ByteArray data);

    void bye(String reason /* optional */);

  }

  public static interface IReceiver extends IProtocolLayer.IMember {

    /**
     * A receiver's last report is a SenderReport, the RTCP report type sent by the remote sending
     * side.
     */
    SenderReport getLastReport();

    void send(ByteArray byteArray) throws IOException;

  }

  public static interface ISender extends IProtocolLayer.IMember {

    /**
     * A sender's last report is a ReceiverReport, the RTCP feedback sent back by the remote
     * receiving side.
     */
    ReceiverReport getLastReport();

  } // interface: ISender

  public static interface IListener {

    void onMediaData(
      long timestamp,
      IProtocolLayer.ISender sender,
      MediaData mediaData
    );

    void onPacketLoss(
      long timestamp,
      IProtocolLayer.ISender sender,
      long numberOfLostPackets,
      long totalNumberOfPackets
    );

    void onApp(
      IProtocolLayer.IMember member,
      App app
    );

    void onBye(IProtocolLayer.IMember member, Bye bye);

  } // interface: IListener

  /**
   * Subclasses override only the callbacks they need; the others do nothing.
   */
  public static class ListenerAdapter implements IProtocolLayer.IListener {

    @Override public void onMediaData(
      long timestamp,
      IProtocolLayer.ISender sender,
      MediaData mediaData
    ) {}

    @Override public void onPacketLoss(
      long timestamp,
      IProtocolLayer.ISender sender,
      long numberOfLostPackets,
      long totalNumberOfPackets
    ) {}

    @Override public void onApp(
      IProtocolLayer.IMember member,
      App app
    ) {}

    @Override public void onBye(IProtocolLayer.IMember member, Bye bye) {}

  } // class: ListenerAdapter

} // interface: IProtocolLayer
