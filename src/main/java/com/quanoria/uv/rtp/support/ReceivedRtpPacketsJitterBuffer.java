package com.quanoria.uv.rtp.support;

import com.quanoria.uv.rtp.event.RtpPacket;

import java.util.Arrays;

/**
 * Received RTP packets jitter buffer.
 */
public class ReceivedRtpPacketsJitterBuffer {
	private final RtpPacket[] packets;
	private int size = 0;

	/**
	 * Constructor.
	 */
	public ReceivedRtpPacketsJitterBuffer() {
		this(256);
	}

	/**
	 * Constructor.
	 */
	public ReceivedRtpPacketsJitterBuffer(int capacity) {
		this.packets = new RtpPacket[capacity];
	}

	/**
	 * Returns buffer capacity (depth).
	 */
	public final int capacity() {
		return this.packets.length;
	}

	/**
	 * Returns current packet count in the buffer (size).
	 */
	public final int size() {
		return this.size;
	}

	/**
	 * Clears packets buffer.
	 */
	public void clear() {
		this.size = 0;
		for (int i = 0; i < this.packets.length; ++i) {
			this.packets[i] = null;
		}
	}

	/**
	 * Adds RTP packet into the buffer.
	 * 
	 * @return updated size
	 */
	public final int add(int sequenceNumberDifferenceMinus1, RtpPacket packet) {
		final int index = sequenceNumberDifferenceMinus1 - 1;
		if (index < 0) {
			return this.size;
		}

		if (this.packets[index] == null) {
			++this.size;
		}
		this.packets[index] = packet;

		return this.size;
	}

	/**
	 * Removes the contiguous run of buffered packets from the start, passing
	 * each one to {@link #onRemove(long, RtpPacket)}.
	 * 
	 * @return sequence number of the last removed packet, or the given one if
	 *         none was removed
	 */
	public int remove(long timestamp, int remainingSequenceNumber) {
		return remove(timestamp, 0, remainingSequenceNumber);
	}

	/**
	 * Skips till the first buffered packet, then removes the contiguous run of
	 * buffered packets from there.
	 * 
	 * @return sequence number of the last removed packet
	 */
	public int skipAndRemove(long timestamp) {
		final int first = findFirstPacketIndex();
		onSkip(timestamp, first + 1);

		return remove(timestamp, first, this.packets[first].getSequenceNumber());
	}

	protected void onRemove(long timestamp, RtpPacket packet) {
	}

	protected void onSkip(long timestamp, int size) {
	}

	private int findFirstPacketIndex() {
		for (int i = 0; i < this.packets.length; ++i) {
			final RtpPacket packet = this.packets[i];
			if (packet != null) {
				return i;
			}
		}

		return -1;
	}

	private int remove(long timestamp, int first, int sequenceNumber) {
		if (this.size == 0) {
			return sequenceNumber;
		}

		for (int i = first; i < this.packets.length; ++i) {
			final RtpPacket packet = this.packets[i];
			if (packet == null) {
				// shift the remaining packets past the gap to the buffer start and clear the
				// vacated tail
				System.arraycopy(this.packets, i + 1, this.packets, 0, this.packets.length - i - 1);
				Arrays.fill(this.packets, this.packets.length - i - 1, this.packets.length, null);
				break;
			}

			sequenceNumber = packet.getSequenceNumber();

			onRemove(timestamp, packet);

			this.packets[i] = null;
			--this.size;

			if (this.size == 0) {
				break;
			}
		}

		return sequenceNumber;
	}
}
