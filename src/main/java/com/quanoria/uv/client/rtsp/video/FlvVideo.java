/*
 * Turns RTSP audio and video samples into FLV tag payloads and hands them to a stream acceptor, by
 * default an FLV file writer. The first audio and first video sample trigger a configuration tag
 * for AAC or H.264; AAC, PCMA, PCMU and Speex frames are sent at once behind a fixed prefix, while
 * H.264 NAL units are buffered per timestamp and sent as one video tag per access unit. Other
 * codecs are dropped, and teardown and release together flush the last unit and release the
 * acceptor once.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.uv.stream.acceptor.DispatcherMediaStreamAcceptor;
import com.quanoria.uv.stream.acceptor.FlvLiteWriterMediaStreamAcceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class FlvVideo implements IVideo
{
	private static final byte[] AAC_CONFIG_TAG = new byte[] { -81, 0 };
	private static final ByteArray AAC_TAG = new ByteArray(new byte[] { -81, 1 });
	private static final ByteArray PCMA_TAG = new ByteArray(new byte[] { 0x72 });
	private static final ByteArray PCMU_TAG = new ByteArray(new byte[] { -126 });
	private static final ByteArray SPEEX_TAG = new ByteArray(new byte[] { -74 });
	private static final byte[] H264_CONFIG_TAG = new byte[] { 0x17, 0, 0, 0, 0 };
	private static final ByteArray H264_INTRA_TAG = new ByteArray(new byte[] { 0x17, 1, 0, 0, 0 });
	private static final ByteArray H264_INTER_TAG = new ByteArray(new byte[] { 0x27, 1, 0, 0, 0 });

	/**
	 * Codecs without a prefix return null, so their frames are skipped.
	 */
	private static ByteArray getAudioFrameTag(final int codec)
	{
		switch (codec)
		{
		case Audio.AAC:
			return AAC_TAG;
		case Audio.PCMA:
			return PCMA_TAG;
		case Audio.PCMU:
			return PCMU_TAG;
		case Audio.SPEEX:
			return SPEEX_TAG;
		default:
			return null;
		}
	}

	private static MediaData createConfig(final byte[] config)
	{
		return MediaDataFactory.create(0, 0L, new ByteArray(config));
	}

	private static MediaData createFrame(final ByteArray tag, final MediaData mediaData)
	{
		return MediaDataFactory.create(tag.array[tag.offset], tag, mediaData);
	}

	private final IMediaStreamAcceptor acceptor;
	/**
	 * The H.264 NAL units of the access unit being gathered, all with one timestamp.
	 */
	private final List<MediaData> accessUnit = new ArrayList<MediaData>();
	/**
	 * Each flag lets only the first sample of its kind emit a configuration tag, whatever that
	 * sample's codec is.
	 */
	private boolean firstAudioSample = true;
	private boolean firstVideoSample = true;
	private boolean released = false;

	public FlvVideo(final IMediaStreamAcceptor acceptor)
	{
		this.acceptor = acceptor;
	}

	/**
	 * A file name alone means an asynchronous writer with buffer size -1; giving a buffer size
	 * makes it synchronous.
	 */
	public FlvVideo(final String file) throws Exception
	{
		this(file, false);
	}

	public FlvVideo(final String file, final boolean sync) throws Exception
	{
		this(file, -1, sync);
	}

	public FlvVideo(final String file, final int bufferSize) throws Exception
	{
		this(file, bufferSize, true);
	}

	public FlvVideo(final String file, final int bufferSize, final boolean sync) throws Exception
	{
		// With sync false the writer is driven through a new single-thread executor; with sync
		// true null is passed in its place.
		this(new DispatcherMediaStreamAcceptor(new FlvLiteWriterMediaStreamAcceptor(file, false, bufferSize), (sync ? null : Executors.newSingleThreadExecutor(RtspConnection
				.createThreadFactory("video-flv"))), !sync));
	}

	@Override
	public void onPlay(final MediaTrackInfo[] tracks)
	{
		// no-op
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data)
	{
		switch (track.type)
		{
		case 0: // audio
			if (firstAudioSample)
			{
				firstAudioSample = false;

				switch (track.codec)
				{
				case Audio.AAC:
					// The AAC prefix is joined with the track's codec configuration; other audio
					// codecs send no configuration.
					acceptor.onAudioData(createConfig(ByteArrayUtils.join(AAC_CONFIG_TAG, track.codecConfig)));
					break;
				default:
					break;
				}
			}

			final ByteArray tag = getAudioFrameTag(track.codec);

			if (tag != null)
				acceptor.onAudioData(createFrame(tag, data));

			break;
		case 1: // video
			if (firstVideoSample)
			{
				firstVideoSample = false;

				switch (track.codec)
				{
				case Video.H264:
					// Same scheme for H.264: fixed prefix plus the track's codec configuration.
					acceptor.onVideoData(createConfig(ByteArrayUtils.join(H264_CONFIG_TAG, track.codecConfig)));
					break;
				default:
					break;
				}
			}

			switch (track.codec)
			{
			case Video.H264:
				// A video tag carries a whole access unit: it is written when a NAL unit with
				// another timestamp starts the next one, or on release.
				if (!accessUnit.isEmpty() && accessUnit.get(0).timestamp != data.timestamp)
					writeAccessUnit();
				// Appended after any flush, so it starts the next access unit: for timestamps 100,
				// 100, 133 the two 100 units go out as one tag when 133 arrives.
				accessUnit.add(data);
			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onTeardown()
	{
		release();
	}

	@Override
	public void release()
	{
		// The session calls release after onTeardown, which already released the acceptor; a
		// second acceptor release would be rejected by its shut-down dispatcher.
		if (released)
			return;

		released = true;
		writeAccessUnit();
		acceptor.release();
	}

	/**
	 * Builds one tag from all buffered units, using the first unit's times.
	 */
	private void writeAccessUnit()
	{
		if (accessUnit.isEmpty())
			return;

		// A low tag byte of 0x05 (IDR slice) on one of the NAL units marks an intra frame.
		// Anything else is written as inter.
		boolean intra = false;
		final ByteArray[] payload = new ByteArray[accessUnit.size()];

		for (int i = 0; i < payload.length; i++)
		{
			intra |= (byte)(accessUnit.get(i).tag() & 0xFF) == 0x05;
			payload[i] = MediaDataFactory.getMediaDataPayload(accessUnit.get(i));
		}

		final MediaData first = accessUnit.get(0);
		// Cleared before handing off, so if the acceptor throws the same units are not sent again.
		accessUnit.clear();
		acceptor.onVideoData(createFrame(intra ? H264_INTRA_TAG : H264_INTER_TAG, MediaDataFactory.create(first.rtime, first.timestamp, 0, payload)));
	}
}
