package com.quanoria.uv.client.rtsp.video;

import com.quanoria.codec.Audio;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

/**
 * Writes AAC as an ADTS stream: each raw frame gets a 7-byte header without CRC, built from the
 * track's AudioSpecificConfig.
 */
public final class AacVideo extends OutputStreamVideo implements IVideo
{
	private final byte[] header = new byte[7];

	public AacVideo(final String file) throws Exception
	{
		super(file);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		if (track.codec != Audio.AAC)
			return;

		if (os == null) // stream already closed, drop the data
			return;

		// AudioSpecificConfig: object type (5 bits), sampling frequency index (4), channels (4)
		final byte[] config = track.codecConfig;
		final int profile = (config[0] >> 3 & 0x1F) - 1;
		final int frequencyIndex = (config[0] & 0x07) << 1 | (config[1] >> 7 & 0x01);
		final int channels = config[1] >> 3 & 0x0F;
		final int length = header.length + data.size();

		header[0] = (byte) 0xFF;
		header[1] = (byte) 0xF1; // MPEG-4, no CRC
		header[2] = (byte) (profile << 6 | frequencyIndex << 2 | channels >> 2);
		header[3] = (byte) ((channels & 0x03) << 6 | length >> 11);
		header[4] = (byte) (length >> 3);
		header[5] = (byte) ((length & 0x07) << 5 | 0x1F);
		header[6] = (byte) 0xFC; // buffer fullness 0x7FF (variable rate), one raw data block

		os.write(header);
		data.write(os, 0, data.size());
	}
}
