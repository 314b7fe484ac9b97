package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Basic interface for media information to hold AUDIO and VIDEO packets.
 * 
 */
public abstract class MediaData implements Serializable {

	private static final long serialVersionUID = 1L;

	public MediaData() {
	}

	public MediaData(int rtime) {
		this.rtime = rtime;
	}

	/**
	 * Keeps both values as given; timestamp stays -1 only through the other constructors.
	 */
	public MediaData(int rtime, long timestamp) {
		this.rtime = rtime;
		this.timestamp = timestamp;
	}

	/**
	 * Relative timestamp.
	 */
	public int rtime = -1;

	/**
	 * Absolute timestamp.
	 */
	public long timestamp = -1;

	/**
	 * Whether rtime and timestamp are equal.
	 */
	public boolean hasAbsoluteTimestamp() {
		// Compares the int rtime with the long timestamp; both default to -1, so a packet built
		// with neither set also reports true.
		return rtime == timestamp;
	}

	/**
	 * Gets packet size.
	 * 
	 * @return Packet size.
	 */
	public abstract int size();

	/**
	 * Gets packet tag.
	 * 
	 * @return Packet tag
	 */
	public abstract int tag();

	/**
	 * Gets data as input stream.
	 * 
	 * @return Data as input stream
	 */
	public abstract InputStream read() throws IOException;

	public abstract int write(OutputStream os, int offset, int length) throws IOException;

	@Override
	public String toString() {
		return "MediaData [" + size() + " " + rtime + " " + timestamp + "]";
	}

}
