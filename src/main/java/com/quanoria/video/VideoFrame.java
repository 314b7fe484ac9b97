/*
 * Holds one image as width, height and packed int pixels, with a timestamp and a free tag object.
 * Every constructor chains to the five-argument one.
 */
package com.quanoria.video;

public final class VideoFrame {

  public final long timestamp;
  public final int width;
  public final int height;
  public final int rgb[];

  public Object tag = null;

  public VideoFrame(final long timestamp, final VideoFrame frame) {
    // Takes the dimensions, tag and pixel array reference of frame under a new timestamp, so both
    // frames share one rgb array.
    this(timestamp, frame.width, frame.height, frame.rgb, frame.tag);
  }

  public VideoFrame(final long timestamp, final int width, final int height, final int rgb[]) {
    this(timestamp, width, height, rgb, null);
  }

  public VideoFrame(final long timestamp, final int width, final int height, final int rgb[], final Object tag) {
    super();

    this.timestamp = timestamp;
    this.width = width;
    this.height = height;
    this.rgb = rgb;
    this.tag = tag;
  }

  public VideoFrame(final int width, final int height, final int rgb[]) {
    // Frames built without a timestamp get 0.
    this(0, width, height, rgb, null);
  }

  public VideoFrame(final int width, final int height, final int rgb[], final Object tag) {
    this(0, width, height, rgb, tag);
  }

  public String toString() {
    return "VideoFrame [" + this.width + 'x' + this.height + ", " + this.timestamp + ']';
  }

}
