package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * A video source the caller supplies to a record session; it hands each encoded frame to its
 * listeners.
 */
public interface ICamera {

	void addListener(IListener listener);

	public static interface IListener {

		void onVideoData(MediaData data);
	}

	public static class ListenerAdapter implements IListener {

		@Override
		public void onVideoData(final MediaData data) {
		}
	}
}
