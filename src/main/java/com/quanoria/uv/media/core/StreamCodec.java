package com.quanoria.uv.media.core;

/**
 * Universal stream codec enumeration.
 */
public final class StreamCodec {

	/**
	 * Unknown stream codec.
	 */
	public static final int UNKNOWN		= -1;
	/**
	 * AAC media container (stream codec) specific code.
	 */
	public static final int AAC			= 50335745;
	/**
	 * AC3 media container (stream codec) specific code.
	 */
	public static final int AC3			= 50335746;
	/**
	 * ASF media container (stream codec) specific code.
	 */
	public static final int ASF			= 50335747;
	/**
	 * FLV media container (stream codec) specific code.
	 */
	public static final int FLV			= 50335748;
	/**
	 * H262 media container (stream codec) specific code.
	 */
	public static final int H262		= 50335749;
	/**
	 * H263 media container (stream codec) specific code.
	 */
	public static final int H263		= 50335750;
	/**
	 * H264 media container (stream codec) specific code.
	 */
	public static final int H264		= 50335751;
	/**
	 * H265 media container (stream codec) specific code.
	 */
	public static final int H265		= 50335752;
	/**
	 * INF media container (stream codec) specific code.
	 */
	public static final int INF			= 50335753;
	/**
	 * MATROSKA media container (stream codec) specific code.
	 */
	public static final int MATROSKA	= 50335754;
	/**
	 * MP3 media container (stream codec) specific code.
	 */
	public static final int MP3			= 50335755;
	/**
	 * MPEG4 media container (stream codec) specific code.
	 */
	public static final int MPEG4		= 50335756;
	/**
	 * MPEG_TS media container (stream codec) specific code.
	 */
	public static final int MPEG_TS		= 50335757;
	/**
	 * OGG media container (stream codec) specific code.
	 */
	public static final int OGG			= 50335758;
	/**
	 * WEBM media container (stream codec) specific code.
	 */
	public static final int WEBM		= 50335759;

	/**
	 * Constants only. The ids run one after another from AAC to WEBM, and MediaContainer reuses
	 * them as container ids, so changing one here changes that container's id.
	 */
	private StreamCodec() {}
}
