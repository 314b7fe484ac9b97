/*
 * Compares RTCP event objects field by field through static overloads that keep no state; the
 * private constructor blocks instances. Each overload tests scalar fields first and returns false
 * at the first mismatch, then compares arrays and nested values with Arrays.equals,
 * Objects.deepEquals or the equals overload picked by the field's static type, here or inherited.
 * Both arguments are dereferenced, so neither may be null.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;

import java.util.Arrays;
import java.util.Objects;

public final class Equals extends com.quanoria.util.Equals {
	public static boolean equals(App app1, App app2) {
		if (app1.ssrc != app2.ssrc) {
			return false;
		}

		if (app1.subtype != app2.subtype) {
			return false;
		}

		if (!equals(app1.name, app2.name)) {
			return false;
		}

		// Objects.deepEquals treats two nulls as equal and compares arrays, primitive arrays
		// included, by content rather than identity.
		if (!Objects.deepEquals(app1.data, app2.data)) {
			return false;
		}

		return true;
	}

	public static boolean equals(Bye bye1, Bye bye2) {
		if (bye1.ssrc != bye2.ssrc) {
			return false;
		}

		// Arrays.equals accepts two null arrays and otherwise needs the same length and equal
		// elements in the same order.
		if (!Arrays.equals(bye1.ssrcs, bye2.ssrcs)) {
			return false;
		}

		if (!equals(bye1.reason, bye2.reason)) {
			return false;
		}

		return true;
	}

	/**
	 * All seven fields must match exactly; a single differing counter or timestamp gives false.
	 */
	public static boolean equals(ReportBlock rb1, ReportBlock rb2) {
		if (rb1.ssrc != rb2.ssrc) {
			return false;
		}

		if (rb1.fractionLost != rb2.fractionLost) {
			return false;
		}

		if (rb1.lostPacketCount != rb2.lostPacketCount) {
			return false;
		}

		if (rb1.sequenceNumber != rb2.sequenceNumber) {
			return false;
		}

		if (rb1.interarrivalJitter != rb2.interarrivalJitter) {
			return false;
		}

		if (rb1.lastSrTime != rb2.lastSrTime) {
			return false;
		}

		if (rb1.delaySr != rb2.delaySr) {
			return false;
		}

		return true;
	}

	public static boolean equals(ReceiverReport rr1, ReceiverReport rr2) {
		if (rr1.ssrc != rr2.ssrc) {
			return false;
		}

		// Arrays.equals compares the blocks with their own equals method, in order, so the same
		// blocks in another order give false.
		if (!Arrays.equals(rr1.reportBlocks, rr2.reportBlocks)) {
			return false;
		}

		return true;
	}

	public static boolean equals(SenderReport sr1, SenderReport sr2) {
		if (sr1.ssrc != sr2.ssrc) {
			return false;
		}

		if (sr1.ntpTimestamp != sr2.ntpTimestamp) {
			return false;
		}

		if (sr1.rtpTimestamp != sr2.rtpTimestamp) {
			return false;
		}

		if (sr1.packets != sr2.packets) {
			return false;
		}

		if (sr1.octets != sr2.octets) {
			return false;
		}

		if (!Arrays.equals(sr1.reportBlocks, sr2.reportBlocks)) {
			return false;
		}

		return true;
	}

	public static boolean equals(SourceDescriptionItems sdes1, SourceDescriptionItems sdes2) {
		if (sdes1.ssrc != sdes2.ssrc) {
			return false;
		}

		if (!Arrays.equals(sdes1.chunks, sdes2.chunks)) {
			return false;
		}

		return true;
	}

	/**
	 * The items comparison resolves to whichever overload matches the declared type of items.
	 */
	public static boolean equals(SourceDescriptionItems.Chunk ch1, SourceDescriptionItems.Chunk ch2) {
		if (ch1.ssrc != ch2.ssrc) {
			return false;
		}

		if (!equals(ch1.items, ch2.items)) {
			return false;
		}

		return true;
	}

	public static boolean equals(SourceDescriptionItems.Item item1, SourceDescriptionItems.Item item2) {
		if (item1.id != item2.id) {
			return false;
		}

		if (!equals(item1.description, item2.description)) {
			return false;
		}

		return true;
	}

	/**
	 * Prevents instances, since every member is static.
	 */
	private Equals() {
	}
}
