/*
 * Pairs a pending STUN message with a timestamp. PendingRequests.add supplies System.nanoTime for
 * that timestamp.
 */
package com.quanoria.uv.nat.stun.support;

import com.quanoria.uv.nat.stun.event.Message;

public final class Request {

	public final long timestamp;
	public final Message message;

	public Request(long timestamp, Message message) {
		this.timestamp = timestamp;
		this.message = message;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null) {
			return false;
		} else if (o instanceof Message) {
			// Accepting a bare Message lets PendingRequests.remove match a response directly. The
			// test defers to Message.equals, so only transaction IDs are compared.
			return this.message.equals((Message) o);
		} else if (o instanceof Request) {
			return this.message.equals(((Request) o).message);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the message's hash, which stays consistent with the transaction-based equals.
		return this.message.hashCode();
	}

}
