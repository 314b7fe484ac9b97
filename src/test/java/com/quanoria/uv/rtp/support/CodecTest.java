/*
 * Writes one RTCP packet of each kind back to back into one buffer with Codec's write methods, and
 * checks each header and length as it goes. It then reads the whole written span back through
 * readRtcpPackets into a collecting processor. Each returned length advances a single offset, so
 * every packet starts where the previous one ended and the buffer holds one compound packet. The
 * list read back must equal the written objects in write order, and a few unsigned and text fields
 * are then checked directly.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.RtcpPacket;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * RTCP packets through rtp.support.Codec: written headers follow RFC 3550 (V=2, P=0, count, PT,
 * length in 32-bit words minus one) and a compound packet of all five kinds reads back equal.
 */
class CodecTest {

	/**
	 * Keeps each decoded packet in callback order and ignores onSsrc, so the list can be compared
	 * with the written packets; which callback fired tells the kinds apart.
	 */
	private static final class Collector implements IRtcpPacketProcessor {
		final List<RtcpPacket> packets = new ArrayList<>();

		public void onSsrc(long timestamp, int ssrc) {}
		public void onApp(App app) { packets.add(app); }
		public void onBye(Bye bye) { packets.add(bye); }
		public void onReceiverReport(ReceiverReport rr) { packets.add(rr); }
		public void onSenderReport(SenderReport sr) { packets.add(sr); }
		public void onSourceDescriptionItems(SourceDescriptionItems sdes) { packets.add(sdes); }
	}

	private static void assertHeader(byte[] b, int offset, int len, int count, int pt) {
		// The mask keeps the byte unsigned before the shift: a first byte of 0x81 gives 129 >> 6 =
		// 2, while the signed -127 >> 6 would give -2.
		assertEquals(2, (b[offset] & 0xFF) >> 6, "version");
		assertEquals(0, (b[offset] >> 5) & 1, "padding");
		assertEquals(count, b[offset] & 0x1F, "count");
		assertEquals(pt, b[offset + 1] & 0xFF, "packet type");
		// The length field counts 32-bit words minus one and is read unsigned, so a 52-byte sender
		// report must carry 12.
		assertEquals(len / 4 - 1, IOUtils.readShortBE(b, offset + 2) & 0xFFFF, "length");
		assertEquals(0, len % 4);
	}

	@Test
	void compoundPacketOfEveryKindRoundTripsWithRfc3550Headers() {
		ReportBlock rb1 = new ReportBlock(0x11223344, 25, 10, 0x0001FFFF, 7, 0x12345678, 65536);
		ReportBlock rb2 = new ReportBlock(0x55667788, 0, 0, 42, 0);
		// RTP timestamp and counts above 2^31 must not come back sign-extended
		SenderReport sr = new SenderReport(0xCAFEBABE, 0xE1E2E3E4F5F6F7F8L, 0xF0000001L, 0x80000000L, 0xFFFFFFFEL, new ReportBlock[] {rb1});
		ReceiverReport rr = new ReceiverReport(0x0BADF00D, new ReportBlock[] {rb1, rb2});
		List<SourceDescriptionItems.Item> items = new ArrayList<>();
		items.add(new SourceDescriptionItems.Item(1, "user@127.0.0.1"));
		items.add(new SourceDescriptionItems.Item(6, "tool"));
		SourceDescriptionItems sdes = new SourceDescriptionItems(0x0BADF00D,
			new SourceDescriptionItems.Chunk[] {new SourceDescriptionItems.Chunk(0x0BADF00D, items)});
		Bye bye = new Bye(0x0BADF00D, "teardown");
		App app = new App(0x0BADF00D, 5, "QNRA", new ByteArray(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));

		byte[] b = new byte[1400];
		int o = 0;
		int len = Codec.writeSenderReport(b, o, sr);
		// 28 bytes of header and sender fields plus 24 for each report block, and there is one
		// block here.
		assertEquals(28 + 24, len);
		assertHeader(b, o, len, 1, 200);
		o += len;
		len = Codec.writeReceiverReport(b, o, rr);
		// 8 bytes of header and SSRC plus two 24-byte blocks, so the length field must read 13.
		assertEquals(8 + 2 * 24, len);
		assertHeader(b, o, len, 2, 201);
		o += len;
		len = Codec.writeSourceDescriptionItems(b, o, sdes);
		assertHeader(b, o, len, 1, 202);
		o += len;
		len = Codec.writeBye(b, o, bye);
		assertHeader(b, o, len, 1, 203);
		o += len;
		len = Codec.writeApp(b, o, app);
		assertEquals(12 + 8, len);
		// For APP the five count bits carry the subtype, 5 here. The 20 bytes are 12 of header,
		// SSRC and name plus the 8 data bytes, which gives a length field of 4.
		assertHeader(b, o, len, 5, 204);
		// The four-character name follows the 4-byte header and the 4-byte SSRC.
		assertEquals("QNRA", new String(b, o + 8, 4));
		o += len;

		Collector collector = new Collector();
		Codec.readRtcpPackets(b, 0, o, collector);
		// List equality compares element by element with equals, so the callbacks must come in
		// write order.
		assertEquals(List.of(sr, rr, sdes, bye, app), collector.packets);
		SenderReport sr2 = (SenderReport) collector.packets.get(0);
		// 0xF0000001 read as a signed int would come back negative, so the long field must hold
		// the unsigned value.
		assertEquals(0xF0000001L, sr2.rtpTimestamp);
		assertEquals(0x80000000L, sr2.packets);
		assertEquals("teardown", ((Bye) collector.packets.get(3)).reason);
		App app2 = (App) collector.packets.get(4);
		assertEquals(5, app2.subtype);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8},
			java.util.Arrays.copyOfRange(app2.data.array, app2.data.offset, app2.data.offset + app2.data.length));
	}
}
