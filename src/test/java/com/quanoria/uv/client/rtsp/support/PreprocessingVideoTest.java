package com.quanoria.uv.client.rtsp.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.quanoria.codec.Video;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * H.264 without a config in the SDP: the config is built from the in-band SPS and PPS, and
 * frames go on from the first IDR.
 */
class PreprocessingVideoTest {

	private static byte[] units(final byte[]... units) {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (final byte[] unit : units) {
			os.write(unit.length >>> 24);
			os.write(unit.length >>> 16);
			os.write(unit.length >>> 8);
			os.write(unit.length);
			os.writeBytes(unit);
		}
		return os.toByteArray();
	}

	@Test
	void forwardsEachIdrSliceWithTheInBandConfig() throws Exception {
		final List<MediaTrackInfo> tracks = new ArrayList<>();
		final List<byte[]> frames = new ArrayList<>();
		final PreprocessingVideo video = new PreprocessingVideo(new IVideo() {
			@Override
			public void onPlay(final MediaTrackInfo[] t) {}

			@Override
			public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception {
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				data.write(os, 0, data.size());
				tracks.add(track);
				frames.add(os.toByteArray());
			}

			@Override
			public void onTeardown() {}

			@Override
			public void release() {}
		});

		final MediaTrackInfo track = new MediaTrackInfo(0, 1, Video.H264, null);
		final byte[] sps = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
		final byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		final byte[] slice1 = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x21, 0x7f};
		final byte[] slice2 = {0x65, 0x00, 0x42, 0x11, 0x02};

		// A stream joined mid-way: an IDR before any SPS and PPS.
		video.onMediaData(track, MediaDataFactory.create(0, units(slice1)));
		// Then an IDR picture in two slices, after its SPS and PPS.
		video.onMediaData(track, MediaDataFactory.create(40, units(sps, pps, slice1, slice2)));

		assertEquals(2, frames.size());
		for (final MediaTrackInfo t : tracks)
			assertNotNull(t.codecConfig);
		assertArrayEquals(units(slice1), frames.get(0));
		assertArrayEquals(units(slice2), frames.get(1));
	}
}
