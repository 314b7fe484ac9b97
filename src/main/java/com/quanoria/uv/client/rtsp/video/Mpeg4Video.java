/*
 * Writes only MPEG-4 video samples of track type 1, putting the track's codec configuration once
 * ahead of the first one passed on to the superclass.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.codec.Video;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public final class Mpeg4Video extends OutputStreamVideo implements IVideo
{
	private boolean firstVideoSample = true;

	public Mpeg4Video(final String file) throws Exception
	{
		super(file);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		if (track.type != 1)
			return;

		if (track.codec != Video.MPEG4)
			return;

		// When os is null nothing is written here and the flag stays set.
		if (firstVideoSample && os != null)
		{
			firstVideoSample = false;

			os.write(track.codecConfig);
		}

		super.onMediaData(track, data);
	}
}
