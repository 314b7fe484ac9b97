/*
 * Moves each video callback onto an executor so the caller returns at once while the wrapped sink
 * does the work; with the default single-thread executor, callbacks run one at a time in the order
 * they were made. That default executor is owned here and shut down by release after queueing the
 * final release.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DispatcherVideo implements IVideo
{
	private final IVideo video;
	private final ExecutorService dispatcher;
	private final boolean releaseDispatcher;

	public DispatcherVideo(final IVideo video, final ExecutorService dispatcher, final boolean releaseDispatcher)
	{
		this.video = video;
		this.dispatcher = dispatcher;
		this.releaseDispatcher = releaseDispatcher;
	}

	public DispatcherVideo(final IVideo video)
	{
		this(video, Executors.newSingleThreadExecutor(RtspConnection.createThreadFactory("video-dispatcher")), true);
	}

	@Override
	public void onPlay(final MediaTrackInfo[] tracks)
	{
		dispatcher.execute(new Runnable() {

			@Override
			public void run()
			{
				video.onPlay(tracks);
			}
		});
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		dispatcher.execute(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					// Exceptions can no longer reach the caller, which has already returned, so
					// they are printed here.
					video.onMediaData(track, data);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onTeardown()
	{
		dispatcher.execute(new Runnable() {

			@Override
			public void run()
			{
				video.onTeardown();
			}
		});
	}

	@Override
	public void release()
	{
		dispatcher.execute(new Runnable() {

			@Override
			public void run()
			{
				video.release();
			}
		});

		// shutdown still lets the queued release and everything before it run; with the default
		// executor, callbacks made after this are rejected.
		if (releaseDispatcher)
			dispatcher.shutdown();
	}
}
