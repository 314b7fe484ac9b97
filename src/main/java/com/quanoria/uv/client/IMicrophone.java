package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * An audio source the caller supplies to a record session; it hands each encoded frame to its
 * listeners.
 */
public interface IMicrophone {

	void addListener(IListener listener);

	public static interface IListener {

		void onAudioData(MediaData data);
	}
}
