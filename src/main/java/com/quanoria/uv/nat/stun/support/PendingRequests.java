/*
 * Tracks sent STUN requests that are still waiting for a response, each stamped with
 * System.nanoTime when added. Every method synchronizes on the instance, so threads that send and
 * threads that receive can share one tracker. remove pairs a response with its request by
 * transaction ID and hands back the stamped entry.
 */
package com.quanoria.uv.nat.stun.support;

import com.quanoria.uv.nat.stun.event.Message;

import java.util.ArrayList;
import java.util.List;

public final class PendingRequests {

	private final List<Request> requests;

	public PendingRequests() {
		this.requests = new ArrayList<Request>(4);
	}

	public synchronized void clear() {
		this.requests.clear();
	}

	public synchronized void add(Message request) {
		this.requests.add(new Request(System.nanoTime(), request));
	}

	public synchronized Request remove(Message response) {
		// Scans in insertion order and takes the first Request whose message shares the response's
		// transaction ID; returns null if none matches.
		int ndx = -1;
		for (int i = 0, n = this.requests.size(); i < n; i++) {
			Request r = this.requests.get(i);
			if (r.equals(response)) {
				ndx = i;
				break;
			}
		}
		// no pending request matches the response
		if (ndx == -1) {
			return null;
		}
		return this.requests.remove(ndx);
	}

	public synchronized int size() {
		return this.requests.size();
	}

}
