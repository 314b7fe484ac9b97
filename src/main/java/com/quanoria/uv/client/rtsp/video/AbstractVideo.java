/*
 * Gives every video callback an empty body so subclasses override only what they handle; samples
 * reaching it are discarded.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

public class AbstractVideo implements IVideo
{
	@Override
	public void onPlay(final MediaTrackInfo[] tracks)
	{
		// no-op
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		// no-op
	}

	@Override
	public void onTeardown()
	{
		// no-op
	}

	@Override
	public void release()
	{
		// no-op
	}
}
