package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;

/**
 * Base media writer interface.
 */
public interface IMediaWriter extends IInvocable, IMedia {

	/**
	 * Writes the sample specified by the arguments to the media.
	 *
	 * @param	track		the track.
	 * @param	sample		the sample.
	 *
	 * @return	{@link ITrackSample} corresponding to the given arguments.
	 *
	 * @throws	IOException
	 * 				If I/O exception occurs.
	 */
	ITrackSample writeTrackSample(final MediaTrackInfo track, final MediaData sample) throws IOException;

	/**
	 * Writes the sample specified by the arguments to the media.
	 *
	 * @param	track		the track.
	 * @param	timestamp	the timestamp corresponding to the sample.
	 * @param	sample		the sample.
	 *
	 * @return	{@link ITrackSample} corresponding to the given arguments.
	 *
	 * @throws	IOException
	 * 				If I/O exception occurs.
	 */
	ITrackSample writeTrackSample(final MediaTrackInfo track, final long timestamp, final ByteArray sample) throws IOException;

	/**
	 * Flushes changes from buffers to output stream or writes cached
	 * data to the media if this media writer is buffered.
	 *
	 * @throws	IOException
	 * 				If I/O error occurs.
	 */
	void flush() throws IOException;

	/**
	 * Closes plural resources written with this media writer (closes output
	 * stream(s) if needed, saves any cached data to the resources if the
	 * writer is buffered, updates available resources with new metadata, etc).
	 *
	 * @throws	IOException
	 * 				If I/O error occurs.
	 */
	void close() throws IOException;
}
