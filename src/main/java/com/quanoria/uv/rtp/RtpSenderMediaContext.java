/*
 * Holds what the factory builds: the tracks, one packetizer per track, and the SDP session
 * description. getPacketizer finds a track's index and returns the packetizer at that same index.
 * getPresentation wraps the session in an SdpPresentation, optionally with a content base.
 */
package com.quanoria.uv.rtp;

import com.quanoria.util.ArrayUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtsp.support.SdpPresentation;
import com.quanoria.uv.sdp.Sdp;

public final class RtpSenderMediaContext {

  /**
   * tracks[i] and packetizers[i] belong together; the factory fills both arrays by the same index.
   */
  public final MediaTrackInfo[] tracks;

  private final Sdp.Session session;
  private final IPayloadPacketizer[] packetizers;

  public RtpSenderMediaContext(
    MediaTrackInfo[] tracks,
    Sdp.Session session,
    IPayloadPacketizer[] packetizers
  ) {
    this.tracks = tracks;
    this.session = session;
    this.packetizers = packetizers;
  }

  public IPayloadPacketizer getPacketizer(MediaTrackInfo mediaTrack) {
    final int ndx = ArrayUtils.findIdentical(tracks, mediaTrack);
    return packetizers[ndx];
  }

  public SdpPresentation getPresentation() {
    return new SdpPresentation(session);
  }

  public SdpPresentation getPresentation(String contentBase) {
    return new SdpPresentation(contentBase, session);
  }

} // class: RtpSenderMediaContext
