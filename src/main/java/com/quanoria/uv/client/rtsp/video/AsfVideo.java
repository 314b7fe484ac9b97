/*
 * Passes on only samples of track type 3 with the codec value checked below, writing that track's
 * codec configuration once to the output stream ahead of the first sample handed to the
 * superclass.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public final class AsfVideo extends OutputStreamVideo implements IVideo
{
	private byte[] codecConfig = null;

	public AsfVideo(final String file) throws Exception
	{
		super(file);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		if (track.type != 3)
			return;

		if (track.codec != 50335747)
			return;

		if (codecConfig == null && os != null)
		{
			codecConfig = track.codecConfig;
			os.write(codecConfig);
		}

		super.onMediaData(track, data);
	}
}
