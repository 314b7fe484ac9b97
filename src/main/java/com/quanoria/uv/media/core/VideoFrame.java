/*
 * Holds an uncompressed frame: a timestamp, its dimensions, a pixel array with one int per pixel
 * and a mutable tag. Every constructor chains to the five-argument one, with the timestamp
 * defaulting to 0 and the tag to null.
 */
package com.quanoria.uv.media.core;

/**
 * Uncompressed video frame data structure.
 */
public final class VideoFrame {

	public final long timestamp;
	public final int width;
	public final int height;
	/**
	 * Pixel data, one integer per pixel.
	 */
	public final int[] rgb;

	/**
	 * Tag to associate optional additional data with the frame.
	 */
	public Object tag = null;

	/**
	 * Shares the other frame's pixel array and tag instead of copying them, so only the timestamp
	 * differs.
	 */
	public VideoFrame(final long timestamp, final VideoFrame frame) {
		this(timestamp, frame.width, frame.height, frame.rgb, frame.tag);
	}

	public VideoFrame(final long timestamp, final int width, final int height, final int[] rgb) {
		this(timestamp, width, height, rgb, null);
	}

	public VideoFrame(final long timestamp, final int width, final int height, final int[] rgb, final Object tag) {
		this.timestamp = timestamp;
		this.width = width;
		this.height = height;
		this.rgb = rgb;
		this.tag = tag;
	}

	public VideoFrame(final int width, final int height) {
		// Allocates width*height zeroed pixels; for example, 320x240 gives 76800 ints.
		this(width, height, new int[width * height]);
	}

	public VideoFrame(final int width, final int height, final int[] rgb) {
		this(0L, width, height, rgb, null);
	}

	public VideoFrame(final int width, final int height, final int[] rgb, final Object tag) {
		this(0L, width, height, rgb, tag);
	}

	@Override
	public String toString() {
		return "VideoFrame [" + this.width + "x" + this.height + ", " + this.timestamp + "]";
	}
}
