package com.quanoria.uv.rtp.session;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.ISession;

/**
 * A common class for all <code>ISession</code> implementations.
 * 
 */
public abstract class AbstractSession implements ISession {

	/** The track. */
	public final MediaTrackInfo track;

	/**
	 * Constructor.
	 * 
	 * @param track
	 *            the <code>MediaTrackInfo</code> instance for which this
	 *            session is created
	 */
	public AbstractSession(final MediaTrackInfo track) {
		// The track is fixed for the session's lifetime. Subclasses pass it with every event they
		// forward to their listeners.
		this.track = track;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#getTrack()
	 */
	@Override
	public final MediaTrackInfo getTrack() {
		return this.track;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#onTime(long)
	 */
	@Override
	public void onTime(final long timestamp) {
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#sendApp(int, java.lang.String,
	 *      com.quanoria.io.ByteArray)
	 */
	@Override
	public boolean sendApp(final int subtype, final String name, final ByteArray data) {
		// This is the default for sessions that cannot send APP packets. Returning false tells the
		// caller nothing was sent. Sessions that own a protocol layer override it.
		return false;
	}
}
