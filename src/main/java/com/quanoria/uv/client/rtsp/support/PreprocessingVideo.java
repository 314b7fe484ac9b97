/*
 * Sits in front of another video sink and supplies H.264 codec configuration when a track arrives
 * without it. Payloads are scanned as 4-byte big-endian length-prefixed NAL units; SPS and PPS
 * units seen in-band are combined into a configuration, and the first IDR after that switches the
 * stream to a rebuilt track that carries it. Other codecs, and tracks that already have a
 * configuration, pass through untouched.
 */
package com.quanoria.uv.client.rtsp.support;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.uv.stream.support.MediaDataByteArray;

public final class PreprocessingVideo implements IVideo
{
	private final IVideo video;
	private byte[] h264Config = null;
	private ByteArray h264Sps = null;
	private MediaTrackInfo h264Track = null;

	public PreprocessingVideo(final IVideo video)
	{
		this.video = video;
	}

	@Override
	public void onPlay(MediaTrackInfo[] tracks)
	{
		video.onPlay(tracks);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception
	{
		switch (track.codec)
		{
		case Video.H264:
			if (track.codecConfig != null)
			{
				video.onMediaData(track, data);
				break;
			}

			// Once built, the rebuilt track is used for every later H.264 sample that has no
			// configuration.
			if (h264Track != null)
			{
				video.onMediaData(h264Track, data);
				break;
			}

			// Until then nothing reaches the wrapped sink except the IDR unit with its 4-byte
			// prefix; units before it and other units of the same payload are dropped.
			final ByteArray payload = MediaDataFactory.getMediaDataPayload(data);
			final byte[] buf = payload.array;
			int offset = payload.offset, length = payload.length, size;

			while (length > 4)
			{
				size = IOUtils.readIntBE(buf, offset);

				// A size that runs past the remaining bytes ends the scan: with 10 bytes left, a
				// prefix of 7 needs 11.
				if (size < 0 || size > length - 4)
					break;

				switch (buf[offset + 4] & 0x1F)
				{
				case 8: // PPS
					h264Config = VideoCodec.getH264CodecConfig(h264Sps, new ByteArray(buf, offset + 4, size));
					break;
				case 7: // SPS
					h264Sps = new ByteArray(buf, offset + 4, size);
					break;
				case 5: // IDR
					if (h264Config == null)
						break;
					h264Track = new MediaTrackInfo(track.id, track.type, Video.H264, h264Config, track.start, track.duration, track.frames);
					video.onMediaData(h264Track, new MediaDataByteArray((int)data.timestamp, data.timestamp, new ByteArray(buf, offset, 4 + size)));
					break;
				default:
					break;
				}

				size += 4;
				offset += size;
				length -= size;
			}

			break;
		default:
			video.onMediaData(track, data);
			break;
		}
	}

	@Override
	public void onTeardown()
	{
		video.onTeardown();
	}

	@Override
	public void release()
	{
		video.release();
	}
}
