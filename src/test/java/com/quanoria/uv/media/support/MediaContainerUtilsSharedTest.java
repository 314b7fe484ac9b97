/*
 * Checks that findMediaContainer narrows the list of containers using every track passed in,
 * whatever the order of the tracks.
 */
package com.quanoria.uv.media.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Containers for a set of tracks: every track narrows the result, not only the first and the last.
 */
class MediaContainerUtilsSharedTest {

	@Test
	@Timeout(10)
	void everyTrackNarrowsTheContainers() {
		MediaTrackInfo h264 = new MediaTrackInfo(0, MediaTrackInfo.VIDEO, 18837176, null);
		MediaTrackInfo pcma = new MediaTrackInfo(1, MediaTrackInfo.AUDIO, 3941121, null);
		MediaTrackInfo aac = new MediaTrackInfo(2, MediaTrackInfo.AUDIO, 3210752, null);
		MediaContainer[] flv = { MediaContainer.FLV };
		// Adding the pcma track to h264 and aac leaves only FLV, whether it comes last or in the
		// middle.
		assertArrayEquals(flv, MediaContainerUtilsShared.findMediaContainer(h264, pcma, aac));
		assertArrayEquals(flv, MediaContainerUtilsShared.findMediaContainer(h264, aac, pcma));
		// Without pcma, the same video and audio tracks fit three containers, which shows that
		// pcma alone removes ISO and MKV.
		assertArrayEquals(new MediaContainer[] { MediaContainer.FLV, MediaContainer.ISO, MediaContainer.MKV },
				MediaContainerUtilsShared.findMediaContainer(h264, aac));
	}

}
