package com.quanoria.uv.media.core;

import com.quanoria.codec.Codec;

import java.util.Arrays;

/**
 * Describes one track. equals compares every field except tag, and the hash is just the id.
 */
public class MediaTrackInfo {

	/**
	 * Representation of all tracks (addressing).
	 */
	public static final MediaTrackInfo ALL_TRACKS	= null;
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
	/**
	 * Stream track.
	 */
	public static final int STREAM	= 3;
	/**
	 * Unknown duration.
	 */
	public static final long UNKNOWN_DURATION	= -1L;

	/**
	 * Returns a human-readable description of the given track type.
	 *
	 * @param	trackType	the track type (one of {@link #AUDIO}, {@link #VIDEO},
	 * 		{@link #DATA}, {@link #STREAM} or {@link #UNKNOWN}).
	 *
	 * @return	human-readable description of the given track type.
	 */
	public static String getTrackTypeDescription(final int trackType) {
		switch (trackType) {
			case AUDIO: return "audio";
			case VIDEO: return "video";
			case DATA: return "data";
			case STREAM: return "stream";
			// Any other value, including UNKNOWN, is described as "unknown".
			default: return "unknown";
		}
	}

	/**
	 * Returns a human-readable description of the given codec.
	 *
	 * @param	codec		the codec.
	 *
	 * @return	human-readable description of the given codec.
	 */
	public static String getCodecDescription(final int codec) {
		// A name from Codec takes precedence; the container ids below are named only when Codec
		// returns null.
		final String codecDescription = Codec.getDescription(codec);
		if (codecDescription != null) {
			return codecDescription;
		}
		switch (codec) {
			case 0x02000001: return "AMF";
			case StreamCodec.ASF: return "ASF";				// Advanced Systems Format
			case StreamCodec.FLV: return "FLV";				// Flash video
			case StreamCodec.MPEG_TS: return "MPEGTS";		// MPEG Transport Stream
			case StreamCodec.WEBM: return "WEBM";
			default: return "Unknown";
		}
	}

	public final int id;
	public final int type;
	public final int codec;
	/**
	 * The caller's array is stored by reference and is not copied.
	 */
	public final byte[] codecConfig;
	public final long start;
	/**
	 * Duration and frames are mutable and take part in equals, so changing them changes equality
	 * but not the hash.
	 */
	public long duration;
	public long frames;

	/**
	 * Tag to associate optional data with the track.
	 */
	public Object tag = null;

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig) {
		// Start is 0; duration and frames are UNKNOWN_DURATION (-1).
		this(id, type, codec, codecConfig, 0L);
	}

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig, final long start) {
		this(id, type, codec, codecConfig, start, UNKNOWN_DURATION, UNKNOWN_DURATION);
	}

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig, final long duration, final long frames) {
		this(id, type, codec, codecConfig, 0L, duration, frames);
	}

	public MediaTrackInfo(final int id, final int type, final int codec, final byte[] codecConfig, final long start, final long duration, final long frames) {
		this.id = id;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.start = start;
		this.duration = duration;
		this.frames = frames;
	}

	/**
	 * Shares the codecConfig array with the source and does not copy tag.
	 */
	public MediaTrackInfo(final MediaTrackInfo track) {
		this.id = track.id;
		this.type = track.type;
		this.codec = track.codec;
		this.codecConfig = track.codecConfig;
		this.start = track.start;
		this.duration = track.duration;
		this.frames = track.frames;
	}

	/**
	 * Sets duration and frame count of this track info.
	 *
	 * @param	duration	duration of the track.
	 * @param	frames		the number of frames composing the track.
	 */
	public void setDurationAndFrames(final long duration, final long frames) {
		this.duration = duration;
		this.frames = frames;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (o == null) return false;
		if (!(o instanceof MediaTrackInfo)) return false;
		final MediaTrackInfo track = (MediaTrackInfo) o;
		if (this.id != track.id) return false;
		if (this.type != track.type) return false;
		if (this.codec != track.codec) return false;
		// Compares array contents; two null configs are equal.
		if (!Arrays.equals(this.codecConfig, track.codecConfig)) return false;
		if (this.start != track.start) return false;
		if (this.duration != track.duration) return false;
		if (this.frames != track.frames) return false;
		return true;
	}

	/**
	 * The hash code of the track info is equal to the track id.
	 * @return	The hash code of the track info is equal to the track id.
	 */
	@Override
	public int hashCode() {
		// Depends only on id, so it stays stable while duration and frames change.
		return this.id;
	}

	@Override
	public String toString() {
		return
			"MediaTrackInfo [" +
			"id=" + this.id +
			",type=" + getTrackTypeDescription(this.type) +
			",codec=" + getCodecDescription(this.codec) +
			(this.duration >= 0L ? ",duration=" + this.duration + ",frames=" + this.frames : "") +
			']'
		;
	}

	/**
	 * <p>Time interval.</p>
	 */
	public static final class TimeInterval {

		public final long start;
		public final long duration;

		public TimeInterval(final long start, final long duration) {
			this.start = start;
			this.duration = duration;
		}
	}

}
