package com.quanoria.uv.fformat.core;

/**
 * Same values as the track type constants in MediaTrackInfo, which adds STREAM = 3.
 */
public final class TrackType {
	/**
	 * Unknown track type.
	 */
	public static final int UNKNOWN	= -1;
	/**
	 * Audio track.
	 */
	public static final int AUDIO	= 0;
	/**
	 * Video track.
	 */
	public static final int VIDEO	= 1;
	/**
	 * Data track.
	 */
	public static final int DATA	= 2;

	private TrackType() {}
}
