/*
 * Adds contributing source identifiers and the header extension to a received packet; both are
 * stored as given and returned by the getters, while payload access stays with the superclass.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.io.ByteArray;

/**
 * Extended received RTP packet.
 */
public final class ReceivedRtpPacketX extends ReceivedRtpPacket {
	public final int[] csrc;
	public final ByteArray extension;

	/**
	 * Constructor.
	 */
	public ReceivedRtpPacketX(long header, int ssrc, int[] csrc, ByteArray extension, byte[] buf, int offset,
			int length) {
		super(header, ssrc, buf, offset, length);

		this.csrc = csrc;
		this.extension = extension;
	}

	/**
	 * {@inheritDoc}
	 */
	public final int[] getCsrc() {
		return this.csrc;
	}

	/**
	 * {@inheritDoc}
	 */
	public final ByteArray getExtension() {
		return this.extension;
	}
}
