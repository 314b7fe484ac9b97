/*
 * Forwards every IPayloadDepacketizer call unchanged to a wrapped depacketizer, so subclasses can
 * alter a packet and then hand it on. The target comes from the constructor or the setter. It must
 * be set before any call, because the no-argument constructor leaves it null and each method
 * dereferences it.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

/**
 * Pre-processing payload depacketizer.
 */
public class PreprocessRtpPacketPayloadDepacketizer implements IPayloadDepacketizer {
	private IPayloadDepacketizer depacketizer;

	/**
	 * Constructor.
	 */
	public PreprocessRtpPacketPayloadDepacketizer() {
	}

	/**
	 * Constructor.
	 */
	public PreprocessRtpPacketPayloadDepacketizer(IPayloadDepacketizer depacketizer) {
		this.depacketizer = depacketizer;
	}

	/**
	 * Setter.
	 * 
	 * @param depacketizer
	 *            payload depacketizer
	 */
	public void setPayloadDepacketizer(IPayloadDepacketizer depacketizer) {
		// A replacement target is used from the next call on, and nothing carries over from the
		// previous one.
		this.depacketizer = depacketizer;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getType() {
		return this.depacketizer.getType();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return this.depacketizer.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getClockRate() {
		return this.depacketizer.getClockRate();
	}

	/**
	 * {@inheritDoc}
	 */
	public int process(long timestamp, long mediaRtime, long mediaTimestamp, RtpPacket packet, ICallback callback) {
		// Subclasses override process to change the packet first, then call this to pass it along.
		return this.depacketizer.process(timestamp, mediaRtime, mediaTimestamp, packet, callback);
	}

	/**
	 * {@inheritDoc}
	 */
	public void skip(int sequenceNumber, int n) {
		this.depacketizer.skip(sequenceNumber, n);
	}
}
