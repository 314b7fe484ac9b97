/*
 * Builds an RtpSenderMediaContext: one SDP session for all tracks and one packetizer per track.
 * Address, username, control prefix and first payload type are set before create. create fills the
 * session-level attributes, then for each track asks PayloadFactory for a packetizer with the next
 * payload type. createMedia turns that packetizer into a media section, and the packetizer is
 * stored at its track's index.
 */
package com.quanoria.uv.rtp;

import com.quanoria.util.StringUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.payload.PayloadFactory;
import com.quanoria.uv.rtp.payload.PayloadType;
import com.quanoria.uv.sdp.Sdp;
import com.quanoria.uv.sdp.SdpTool;
import com.quanoria.uv.sdp.support.Codec;

import java.net.InetSocketAddress;
import java.util.Map;

public final class RtpSenderMediaContextFactory {

  private static final String EMPTY_ADDRESS = "0.0.0.0";

  private final String tool;

  private String address = EMPTY_ADDRESS;
  private String username = "-";
  private String mediaControlPrefix = "track";
  /**
   * 96 is the first dynamic payload type in the RTP audio/video profile; each track takes the next
   * number, so three tracks get 96, 97 and 98.
   */
  private int initialPayloadType = 96;

  public RtpSenderMediaContextFactory(String tool) {
    this.tool = tool;
  }

  public void setAddress(String address) {
    this.address = StringUtils.isNullOrEmpty(address) ? EMPTY_ADDRESS : address;
  }

  public void setInitialPayloadType(int initialPayloadType) {
    this.initialPayloadType = initialPayloadType;
  }

  public void setMediaControlPrefix(String mediaControlPrefix) {
    this.mediaControlPrefix = mediaControlPrefix;
  }

  public void setUsername(String username) {
    this.username = StringUtils.isNullOrEmpty(username) ? "-" : username;
  }

  public RtpSenderMediaContext create(
    String             name,
    String             information,
    MediaTrackInfo[]   tracks
  ) {
    final Sdp.Session session = new Sdp.Session();
    // The origin line uses the current time in milliseconds as its session ID and 1 as its
    // version.
    session.setOrigin(
      username,
      System.currentTimeMillis(),
      1L,
      address
    );
    session.setName(name);
    session.setInformation(information);
    session.addAttribute("control", "*");
    // The range runs from 0 to the longest track duration, or to -1 when no track has a positive
    // duration.
    session.addAttribute("range", Sdp.prepareNptRange(0, getTracksDuration(tracks)));
    session.addAttribute("tool", tool);
    session.addAttribute("type", "broadcast");
    session.addAttribute("x-qt-text-inf", information);
    session.addAttribute("x-qt-text-nam", name);

    final IPayloadPacketizer[] packetizers = new IPayloadPacketizer[tracks.length];
    int nextPayloadType = initialPayloadType;
    for (int i = 0; i < tracks.length; ++i) {
      final MediaTrackInfo track = tracks[i];
      // The payload type is used once per track, in array order, whatever createMedia returns.
      final IPayloadPacketizer packetizer = PayloadFactory.createPayloadPacketizer(track, nextPayloadType++);
      final Sdp.Session.Media newMedia = createMedia(track, packetizer);
      if (null != newMedia) {
        // With the default prefix, a track whose id is 2 gets the control value "track2".
        newMedia.addAttribute("control", mediaControlPrefix + track.id);
        session.media.add(newMedia);
      }
      packetizers[i] = packetizer;
    }

    return new RtpSenderMediaContext(tracks, session, packetizers);
  }

  public static Sdp.Session.Media createMedia(
    MediaTrackInfo track,
    IPayloadPacketizer packetizer
  ) {
    final int payloadType = packetizer.getType();
    final String encodingParameters = packetizer.getEncodingParameters();
    final Map<String, String> formatParameters = packetizer.getFormatParameters();

    // Port and connection address come from track.tag only when it is an InetSocketAddress;
    // otherwise the port is 0 and the address is 0.0.0.0.
    final InetSocketAddress address = getTrackAddress(track);

    final Sdp.Session.Media media = new Sdp.Session.Media(
      SdpTool.getMediaType(track),
      "" + (address == null ? 0 : address.getPort()),
      "RTP/AVP",
      payloadType + ""
    );
    // Track type 0 gets an AS bandwidth of 111 and every other type gets 5000.
    final int bandwidth = 0 == track.type ? 111 : 5000;
    media.setBandwidth("AS", bandwidth);
    media.setConnectionAddress(null == address ? "0.0.0.0" : address.getAddress().getHostAddress());
    // rtpmap is written only for custom payload types; for example, type 97, name N, clock 8000
    // and parameters "2" give "97 N/8000/2".
    if (PayloadType.isCustomPayloadType(payloadType)) {
      media.addAttribute("rtpmap", payloadType +
                                   " " + packetizer.getName() +
                                   "/" + packetizer.getClockRate() +
                                   (StringUtils.isNullOrEmpty(encodingParameters) ? "" : ("/" + encodingParameters)));
    }
    // An fmtp line is added only when the packetizer returns a non-empty parameter map.
    if (formatParameters != null && !formatParameters.isEmpty()) {
      media.addAttribute("fmtp", Codec.writeFormatParameters(payloadType, formatParameters));
    }
    return media;
  }

  private static InetSocketAddress getTrackAddress(MediaTrackInfo track) {
    final Object trackTag = track.tag;
    if (null == trackTag) {
      return null;
    }
    if (!(trackTag instanceof InetSocketAddress)) {
      return null;
    }
    return (InetSocketAddress) trackTag;
  }

  /**
   * Takes the largest duration over all tracks; an empty array or all non-positive durations yield
   * -1.
   */
  private static long getTracksDuration(MediaTrackInfo[] tracks) {
    long duration = 0L;
    for (MediaTrackInfo mediaTrack : tracks) {
      duration = Math.max(duration, mediaTrack.duration);
    }
    return duration <= 0 ? -1 : duration;
  }

} // class: RtpSenderMediaContextFactory
