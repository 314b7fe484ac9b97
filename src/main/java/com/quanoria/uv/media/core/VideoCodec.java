package com.quanoria.uv.media.core;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;

/**
 * <p>
 * Video codec ids.
 * </p>
 */
public final class VideoCodec {

	/**
	 * Constants and helpers only. MPEG2 is the same id as H262, so the two cannot both be case
	 * labels.
	 */
	private VideoCodec() {}

	/**
	 * Unknown video codec.
	 */
	public static final int UNKNOWN				= -1;
	/**
	 * H.261 video codec.
	 */
	public static final int H261				= 18837173;
	/**
	 * H.262 video codec. (also MPEG 2)
	 */
	public static final int H262				= 18837174;
	/**
	 * H.263 video codec.
	 */
	public static final int H263				= 18837175;
	/**
	 * Sorenson H.263 video codec. (a proprietary variant of the H.263 standard)
	 */
	public static final int H263_SORENSON		= 21720759;
	/**
	 * H.264 (MPEG-4 AVC) video codec.
	 */
	public static final int H264				= 18837176;
	/**
	 * H.265 (HEVC) video codec.
	 */
	public static final int H265				= 18837177;
	/**
	 * Motion JPEG video codec.
	 */
	public static final int MJPEG				= 19984816;
	/**
	 * MPEG 1 video codec.
	 */
	public static final int MPEG1				= 19984821;
	/**
	 * MPEG-2 video codec. (alias to {@link #H262})
	 */
	public static final int MPEG2	= H262;
	/**
	 * MPEG-4 video codec.
	 */
	public static final int MPEG4				= 19984824;
	/**
	 * MRLE video codec.
	 */
	public static final int MRLE				= 19993284;
	/**
	 * QRLE video codec.
	 */
	public static final int QRLE				= 21041860;
	/**
	 * Screen video 1 codec.
	 */
	public static final int SCREEN_VIDEO_1		= 21582005;
	/**
	 * Screen video 2 codec.
	 */
	public static final int SCREEN_VIDEO_2		= 21582006;
	/**
	 * TSCC video codec.
	 */
	public static final int TSCC				= 21831810;
	/**
	 * VP6 video codec.
	 */
	public static final int VP6		    		= 22347526;
	/**
	 * VP8 video codec.
	 */
	public static final int VP8					= 22347528;
	/**
	 * VP9 video codec.
	 */
	public static final int VP9					= 22347529;
	/**
	 * YCbCr video codec.
	 */
	public static final int YCBCR               = 26843545;

	/**
	 * Returns human-readable information about the given info.
	 *
	 * @param	info	codec-specific video dimension information
	 *
	 * @return	human-readable information about the given info.
	 */
	public static String getInfo(final int info) {
		// The high 16 bits are printed first and the low 16 bits second; e.g. 0x050002D0 gives
		// "1280x720".
		return "" + ((info >> 16) & 0xFFFF) + "x" + (info & 0xFFFF);
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getH263SorensonInfo(final byte[] codecConfig) {
		return Video.getH263SorensonInfo(codecConfig);
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getH263SorensonInfo(final ByteArray codecConfig) {
		return Video.getH263SorensonInfo(codecConfig);
	}

	/**
	 * Returns the AVC (or MPEG-4 Part 10) codec config.
	 *
	 * @param	sps	sequence parameter set.
	 * @param	pps	picture parameter set.
	 *
	 * @return	the MPEG-4 AVC (or MPEG-4 Part 10) codec config.
	 */
	public static byte[] getH264CodecConfig(final ByteArray sps, final ByteArray pps) {
		return Video.getH264CodecConfig(sps, pps);
	}

	/**
	 * Extracts sequence parameter set for the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	{@code ByteArray} that represents sequence parameter set for the given {@code codecConfig}.
	 */
	public static ByteArray getH264Sps(final byte[] codecConfig) {
		return Video.getH264Sps(codecConfig);
	}

	/**
	 * Extracts sequence parameter set for the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	{@code ByteArray} that represents sequence parameter set for the given {@code codecConfig}.
	 */
	public static ByteArray getH264Sps(final ByteArray codecConfig) {
		return Video.getH264Sps(codecConfig);
	}

	/**
	 * Extracts picture parameter set for the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	{@code ByteArray} that represents picture parameter set for the given {@code codecConfig}.
	 */
	public static ByteArray getH264Pps(final byte[] codecConfig) {
		return Video.getH264Pps(codecConfig);
	}

	/**
	 * Extracts picture parameter set for the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	{@code ByteArray} that represents picture parameter set for the given {@code codecConfig}.
	 */
	public static ByteArray getH264Pps(final ByteArray codecConfig) {
		return Video.getH264Pps(codecConfig);
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getH264Info(final byte[] codecConfig) {
		return Video.getH264Info(codecConfig);
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getH264Info(final ByteArray codecConfig) {
		return Video.getH264Info(codecConfig);
	}

	/**
	 * Indicates whether the given frame is a H.264 key frame.
	 *
	 * @param	frame	the specified frame.
	 *
	 * @return	<code>true</code> if the given frame is a H.264 key frame.
	 */
	public static boolean isH264KeyFrame(final ByteArray frame) {
		// Expects NAL units each preceded by a 4-byte big-endian length. The strict bound makes
		// sure the type byte after the length exists.
		for (int len = 0; len + 4 < frame.length;) {
			final int off = frame.offset + len;
			final int nalSize = IOUtils.readIntBE(frame.array, off);
			// The low 5 bits of the first NAL byte are the unit type; 5 is an IDR slice, which
			// makes the frame a key frame.
			final byte nal = (byte) (frame.array[off + 4] & 0x1F); // mask out unit type
			final boolean key = nal == 5/*IDR*/;
			// The type is checked before the length, so an IDR unit still counts even when its
			// length field is bad.
			if (key) return true;
			// A negative or overrunning length ends the scan, and the frame is reported as not
			// key.
			if (nalSize < 0 || nalSize > frame.length - len - 4) break;
			// Skips the length and the payload; e.g. lengths 10 and 20 visit units at len 0 and
			// 14, then stop at 38.
			len += 4 + nalSize;
		}
		return false;
	}

	/**
	 * Replaces H.264 nal size with {@code 00 00 00 01} NAL prefix.
	 */
	public static ByteArray replaceH264NalSizeWith00000001(final ByteArray frame) {
		// Changes frame.array in place and returns the same object. Here only the 4-byte length
		// must fit, hence <=.
		for (int len = 0; len + 4 <= frame.length;) {
			final int off = frame.offset + len;
			final int nalSize = IOUtils.readIntBE(frame.array, off);
			// Stops at the first bad length, so that unit and the ones after it keep their length
			// fields and a malformed frame ends up only partly converted.
			if (nalSize < 0 || nalSize > frame.length - len - 4) break;
			// The start code has the same size as the length field, so offsets and the total
			// length stay unchanged.
			frame.array[off + 0] = 0;
			frame.array[off + 1] = 0;
			frame.array[off + 2] = 0;
			frame.array[off + 3] = 1;
			len += 4 + nalSize;
		}
		return frame;
	}

	/**
	 * Replaces {@code 00 00 00 01} with H.264 nal size.
	 */
	public static ByteArray replaceH26400000001WithNalSize(final ByteArray frame) {
		// check whether the frame was converted
		if (!Video.startsWith(frame.array, frame.offset, Video.PREFIX_00000001)) {
			// A frame that does not start with a start code is treated as already length-prefixed
			// and returned unchanged.
			return frame;
		}

		int fndx, endx;
		int sndx;

		// find first NAL
		fndx = Video.findNext00000001StartIndex(frame.array, frame.offset, frame.length);
		sndx = -1;

		// write the size of each NAL over its prefix
		while (fndx >= 0) {
			// The search starts one byte past the current start code so that it cannot find the
			// same one again.
			sndx = Video.findNext00000001StartIndex(frame.array, fndx + 1, frame.offset + frame.length - fndx - 1);
			// The last NAL runs to the end of the frame.
			endx = (sndx < 0 ? frame.offset + frame.length : sndx);
			// Each start code is overwritten with its NAL's length, excluding the 4 prefix bytes;
			// e.g. start codes at 0 and 14 in a 30-byte frame give lengths 10 and 12.
			IOUtils.writeIntBE(frame.array, fndx, endx - fndx - 4);
			fndx = sndx;
		}

		return frame;
	}

	/**
	 * <p>
	 * Returns extracted H.265 video information from the given {@code codecConfig}.
	 * </p>
	 * <p>
	 * Implementation is missing, method returns 0x00000000.
	 * </p>
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given (not yet implemented!) {@code codecConfig}.
	 */
	public static int getH265Info(final byte[] codecConfig) {
		// Always 0, which getInfo prints as "0x0".
		return 0;
	}

	/**
	 * <p>
	 * Returns extracted H.265 video information from the given {@code codecConfig}.
	 * </p>
	 * <p>
	 * Implementation is missing, method returns 0x00000000.
	 * </p>
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given (not yet implemented!) {@code codecConfig}.
	 */
	public static int getH265Info(final ByteArray codecConfig) {
		// Always 0, like the byte[] overload.
		return 0;
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getVp8Info(final byte[] codecConfig) {
		return Video.getVp8Info(codecConfig);
	}

	/**
	 * Returns extracted video information from the given {@code codecConfig}.
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given {@code codecConfig}.
	 */
	public static int getVp8Info(final ByteArray codecConfig) {
		return Video.getVp8Info(codecConfig);
	}

	/**
	 * <p>
	 * Returns extracted VP9 video information from the given {@code codecConfig}.
	 * </p>
	 * <p>
	 * Implementation is missing, method returns 0x00000000.
	 * </p>
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given (not yet implemented!) {@code codecConfig}.
	 */
	public static int getVp9Info(final byte[] codecConfig) {
		// Always 0, which getInfo prints as "0x0".
		return 0;
	}

	/**
	 * <p>
	 * Returns extracted VP9 video information from the given {@code codecConfig}.
	 * </p>
	 * <p>
	 * Implementation is missing, method returns 0x00000000.
	 * </p>
	 *
	 * @param	codecConfig	codec config of the specified frame.
	 *
	 * @return	extracted video information from the given (not yet implemented!) {@code codecConfig}.
	 */
	public static int getVp9Info(final ByteArray codecConfig) {
		// Always 0, like the byte[] overload.
		return 0;
	}

}
