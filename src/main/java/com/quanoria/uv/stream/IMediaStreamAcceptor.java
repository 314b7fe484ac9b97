package com.quanoria.uv.stream;

/**
 * Sink for a demultiplexed audio/video stream, e.g. an FLV writer. release flushes and frees it.
 */
public interface IMediaStreamAcceptor {

	void onAudioData(MediaData data);

	void onVideoData(MediaData data);

	void onNotify(Object data);

	void release();

}
