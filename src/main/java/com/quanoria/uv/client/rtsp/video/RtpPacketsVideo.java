/*
 * Writes each packet as a big-endian short length prefix followed by its bytes, reusing the
 * parent's stream and its close logic.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.io.IOUtils;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

/**
 * Writes RTP packets to a file, each prefixed with its size.
 */
public final class RtpPacketsVideo extends OutputStreamVideo implements IVideo {
	public RtpPacketsVideo(final String file) throws Exception {
		super(file);
	}

	@Override
	public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception {
		// The prefix is written only while the stream is open, matching the parent's null check,
		// so no length is ever written without its data.
		if (this.os != null) {
			IOUtils.writeShortBE(this.os, data.size());
		}
		super.onMediaData(track, data);
	}
}
