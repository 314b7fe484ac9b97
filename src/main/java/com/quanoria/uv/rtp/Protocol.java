/*
 * Holds the lowercase protocol name strings for RTP, RTCP and UDP.
 */
package com.quanoria.uv.rtp;

/**
 * The RTP protocol names.
 */
public final class Protocol {

  public static final String RTP = "rtp";
  public static final String RTCP = "rtcp";
  public static final String UDP = "udp";

  private Protocol() {
  }

}
