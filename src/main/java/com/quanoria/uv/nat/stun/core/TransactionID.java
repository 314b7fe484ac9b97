package com.quanoria.uv.nat.stun.core;

/**
 * A STUN transaction ID: <code>high</code> holds the magic cookie and the first 32 bits.
 */
public final class TransactionID {

	public final long high;
	public final long low;

	public TransactionID(final long high, final long low) {
		this.high = high;
		this.low = low;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof TransactionID && ((TransactionID) o).high == high && ((TransactionID) o).low == low;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(high)*31+Long.hashCode(low);
	}
}
