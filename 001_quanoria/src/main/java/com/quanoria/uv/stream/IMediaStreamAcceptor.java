package com.quanoria.uv.stream;

/**
 * Sink for a demultiplexed audio/video stream, e.g. an FLV writer. Packets arrive as MediaData
 * whose tag is the FLV tag byte; release flushes and frees the sink.
 */
public interface IMediaStreamAcceptor {

	void onAudioData(MediaData data);

	void onVideoData(MediaData data);

	void onNotify(Object data);

	void release();

}
