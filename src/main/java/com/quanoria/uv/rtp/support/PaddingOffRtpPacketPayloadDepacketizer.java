/*
 * Strips RTP padding from a received packet by shortening its length field in place, then forwards
 * the same packet to the wrapped depacketizer.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

/**
 * Padding off pre-processing payload depacketizer.
 */
public final class PaddingOffRtpPacketPayloadDepacketizer extends PreprocessRtpPacketPayloadDepacketizer implements
		IPayloadDepacketizer {

	/**
	 * Constructor.
	 */
	public PaddingOffRtpPacketPayloadDepacketizer() {
	}

	/**
	 * Constructor.
	 */
	public PaddingOffRtpPacketPayloadDepacketizer(IPayloadDepacketizer depacketizer) {
		super(depacketizer);
	}

	/**
	 * {@inheritDoc}
	 */
	public int process(long timestamp, long mediaRtime, long mediaTimestamp, RtpPacket packet, ICallback callback) {
		final ReceivedRtpPacket rpacket = (ReceivedRtpPacket) packet;
		if (rpacket.hasPadding() && rpacket.length > 0) {
			// The last payload byte holds the pad count; & 0xFF reads it as 0-255, so 0x04 drops 4
			// bytes.
			final int padding = rpacket.buf[rpacket.offset + rpacket.length - 1] & 0xFF;
			// A count above the length is ignored, which keeps length from going negative.
			if (padding <= rpacket.length) {
				rpacket.length -= padding;
			}
		}
		return super.process(timestamp, mediaRtime, mediaTimestamp, packet, callback);
	}
}
