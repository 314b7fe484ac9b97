package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.IMediaWriter;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

/**
 * Passes every sample to the writer. Flush and close happen on release.
 */
public final class MediaWriterVideo implements IVideo
{
	private final IMediaWriter writer;

	public MediaWriterVideo(final IMediaWriter writer)
	{
		this.writer = writer;
	}

	@Override
	public void onPlay(final MediaTrackInfo[] tracks)
	{
		// no-op
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		writer.writeTrackSample(track, data);
	}

	@Override
	public void onTeardown()
	{
		// no-op
	}

	@Override
	public void release()
	{
		// Flush comes before close. If flush fails, close still runs, and errors are printed, not
		// thrown.
		try
		{
			try
			{
				writer.flush();
			}
			finally
			{
				writer.close();
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
}
