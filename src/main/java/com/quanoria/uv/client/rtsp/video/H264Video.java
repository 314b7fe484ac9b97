/*
 * Writes H.264 samples as an Annex B byte stream: the first sample's codec configuration yields an
 * SPS and a PPS, and every length-prefixed NAL unit is rewritten behind a 4-byte start code. Only
 * tracks of type 1 with the H.264 codec are written.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

public final class H264Video extends OutputStreamVideo implements IVideo
{
	private static final byte[] START_CODE = new byte[] { 0, 0, 0, 1 };

	private byte[] codecConfig = null;
	private int nalUnitSizeLength = 4;

	public H264Video(final String file) throws Exception
	{
		super(file);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		if (track.type != 1)
			return;

		if (track.codec != Video.H264)
			return;

		if (os == null) // stream already closed, drop the data
			return;

		if (codecConfig == null) // first H.264 video
		{
			codecConfig = track.codecConfig;
			// The low two bits of byte 4 plus one give the prefix size, e.g. 0xFF gives 4. As read
			// here, the SPS length sits at 6, the SPS at 8, the PPS length at 9 plus the SPS
			// length, and the PPS right after it.
			nalUnitSizeLength = 1 + (this.codecConfig[4] & 0x03);

			// parse SPS
			final byte[] sps = new byte[IOUtils.readShortBE(codecConfig, 6)];

			System.arraycopy(codecConfig, 8, sps, 0, sps.length);

			// parse PPS
			final byte[] pps = new byte[IOUtils.readShortBE(codecConfig, 9 + sps.length)];

			System.arraycopy(codecConfig, 11 + sps.length, pps, 0, pps.length);

			// write SPS and PPS
			os.write(START_CODE);
			os.write(sps);
			os.write(START_CODE);
			os.write(pps);
		}

		// process video frames
		final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
		final byte[] buf = payload.array;
		int offset = payload.offset, length = payload.length, size;

		while (length >= nalUnitSizeLength)
		{
			size = readNalUnitSize(nalUnitSizeLength, buf, offset);

			// A prefix claiming more bytes than remain ends the sample; the remaining bytes are
			// dropped.
			if (size < 0 || size > length - nalUnitSizeLength)
				break;

			os.write(START_CODE);
			os.write(buf, offset + nalUnitSizeLength, size);

			size += nalUnitSizeLength;
			offset += size;
			length -= size;
		}
	}

	/**
	 * Prefix sizes 1 and 2 are read directly; any other size reads a 4-byte big-endian int.
	 */
	private static int readNalUnitSize(final int length, final byte[] buf, final int offset)
	{
		switch (length)
		{
		case 1:
			return buf[offset] & 0xFF;
		case 2:
			return IOUtils.readShortBE(buf, offset);
		default:
			return IOUtils.readIntBE(buf, offset);
		}
	}
}
