/*
 * Holds a channel number and a byte range that references the caller's buffer without copying it.
 */
package com.quanoria.uv.rtsp.event;

public final class InterleavedBinaryData {
	public final int channel;
	public final byte[] buf;
	public final int offset;
	public final int length;
	
	public InterleavedBinaryData(final int channel, final byte[] buf, final int offset, final int length) {
		this.channel = channel;
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}
	
	public InterleavedBinaryData(final byte[] buf, final int offset, final int length) {
		// A channel of -1 marks data built without a channel number.
		this.channel = -1;
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}
}
