/*
 * Gets packetizers from PayloadFactory for several codecs, runs frames through them with a
 * 1400-byte packet limit, and checks the RTP bytes they produce: payload headers, fragment splits,
 * marker bits, sequence numbers and timestamps. Frames come from nal and accessUnit with a
 * counting byte pattern, so any misplaced byte shows up in the array comparisons. packets drains
 * the iterator that process returns, and fuA, slice and join put payloads back together for
 * comparison. Two tests go the other way, feeding packets to H.264 and MP4A-LATM depacketizers,
 * and one reads a Vorbis packed configuration from the format parameters.
 */
package com.quanoria.uv.rtp.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * RTP packetizers as the factory hands them out for RTSP RECORD: packet size limit, fragment
 * headers, marker bits and timestamps.
 */
class PayloadPacketizerTest {

    private static final int MAX = 1400;

    @Test
    void h264SingleNalUnitsAndFuAFragmentsWithMarkerOnLastPacketOfAccessUnit() {
        final IPayloadPacketizer p = packetizer(18837176, null);
        // Starting at 65535 makes the second packet's sequence number wrap to 0.
        p.setSequenceNumber(65535);
        final byte[] sps = nal(0x67, 10);
        // 12 header bytes + 1388 = 1400, exactly MAX.
        final byte[] fits = nal(0x41, MAX - 12);      // exactly at the limit: single NAL unit
        final byte[] over = nal(0x45, MAX - 12 + 1);  // one byte over: two FU-A fragments
        // FU-A drops the 1-byte NAL header and adds 2 bytes, leaving 1400 - 14 = 1386 bytes per
        // fragment: over's 1388 bytes split into 1386 + 2, and idr's 2999 bytes into 1386, 1386
        // and 227.
        final byte[] idr = nal(0x65, 3000);           // (3000 - 1) / 1386 -> three fragments

        // Each call passes one access unit and an 8192-byte work buffer; au1 yields sps, fits and
        // the two fragments of over.
        final List<byte[]> au1 = packets(p.process(new MediaData[] { accessUnit(40, sps, fits, over) }, MAX, new byte[8192]));
        final List<byte[]> au2 = packets(p.process(new MediaData[] { accessUnit(80, idr) }, MAX, new byte[8192]));

        assertEquals(4, au1.size());
        assertEquals(3, au2.size());
        assertArrayEquals(sps, payload(au1.get(0)));
        assertArrayEquals(fits, payload(au1.get(1)));
        assertEquals(MAX, au1.get(1).length);
        assertArrayEquals(over, fuA(au1.subList(2, 4)));
        assertArrayEquals(idr, fuA(au2));
        // FU indicator keeps F and NRI of the NAL header, FU header its type with S and E bits
        assertEquals(0x7c, au2.get(0)[12] & 0xff);
        assertEquals(0x85, au2.get(0)[13] & 0xff);
        assertEquals(0x05, au2.get(1)[13] & 0xff);
        assertEquals(0x45, au2.get(2)[13] & 0xff);
        // marker only on the last packet of each access unit; 90 kHz timestamps; sequence wraps
        final List<byte[]> all = new ArrayList<byte[]>(au1);
        all.addAll(au2);
        for (int i = 0; i < all.size(); i++) {
            // Markers fall on index 3, the last fragment of au1, and index 6, the last of au2.
            assertEquals(i == 3 || i == 6, marker(all.get(i)), "marker " + i);
            assertEquals(96, all.get(i)[1] & 0x7f);
            // 65535 + i masked to 16 bits gives 65535, 0, 1 and so on.
            assertEquals((65535 + i) & 0xffff, IOUtils.readShortBE(all.get(i), 2));
            // The timestamp is milliseconds times 90: 40 ms gives 3600 and 80 ms gives 7200.
            assertEquals(i < 4 ? 3600 : 7200, IOUtils.readIntBE(all.get(i), 4));
            assertFalse(all.get(i).length > MAX);
        }
    }

    @Test
    void aacHbrAuHeadersGroupAccessUnitsAndFragmentLargeOnes() {
        final IPayloadPacketizer p = packetizer(3210752, new byte[] { 0x12, 0x10 }); // AAC LC 44.1 kHz stereo
        assertEquals(44100, p.getClockRate());
        assertEquals("2", p.getEncodingParameters());

        final byte[] a = nal(1, 300), b = nal(2, 200), big = nal(3, 3000);
        final List<byte[]> packets = packets(p.process(new MediaData[] { media(1000, a), media(1023, b), media(1046, big) }, MAX, new byte[8192]));

        // a and b share the first packet (12 + 2 + 4 + 500 = 518 bytes); big cannot join them and
        // is split into fragments of at most 1400 - 16 = 1384 bytes: 1384, 1384 and 232.
        assertEquals(4, packets.size());
        final byte[] first = packets.get(0);
        // The packet takes its first AU's timestamp: 1000 ms at 44.1 kHz is 44100.
        assertEquals(44100, IOUtils.readIntBE(first, 4));
        assertEquals(32, IOUtils.readShortBE(first, 12));              // two 16-bit AU headers
        // The size is shifted past the 3-bit index: 300 << 3 = 2400.
        assertEquals(300 << 3, IOUtils.readShortBE(first, 14));        // size 13 bits, index 0
        assertEquals(200 << 3, IOUtils.readShortBE(first, 16));        // size, index delta 0
        assertArrayEquals(join(a, b), slice(first, 18));
        // A packet made only of whole access units carries the marker.
        assertEquals(true, marker(first));

        final ByteArrayOutputStream au = new ByteArrayOutputStream();
        for (int i = 1; i < 4; i++) {
            final byte[] fragment = packets.get(i);
            assertEquals(16, IOUtils.readShortBE(fragment, 12));
            assertEquals(3000 << 3, IOUtils.readShortBE(fragment, 14)); // whole AU size in each fragment
            assertEquals(i == 3, marker(fragment));
            // Every fragment carries big's timestamp, 1046 * 44100 / 1000 = 46128 after integer
            // division.
            assertEquals(1046L * 44100 / 1000, IOUtils.readIntBE(fragment, 4));
            // Fragment data starts at 16, after the 12-byte RTP header, the 2-byte header length
            // and one 2-byte AU header.
            au.write(fragment, 16, fragment.length - 16);
            assertFalse(fragment.length > MAX);
        }
        assertArrayEquals(big, au.toByteArray());
    }

    @Test
    void ac3FrameTypesFragmentCountAndClockRateFromSyncFrame() {
        // sync frame header: 48 kHz (fscod 0), acmod 2 (stereo)
        final IPayloadPacketizer p = packetizer(11712, new byte[] { 0x0b, 0x77, 0, 0, 0, 0x40, 0x40 });
        assertEquals(48000, p.getClockRate());

        final byte[] small = nal(1, 500), mostly = nal(2, 2000), large = nal(3, 3000);
        final List<byte[]> one = packets(p.process(new MediaData[] { media(10, small) }, MAX, new byte[8192]));
        final List<byte[]> two = packets(p.process(new MediaData[] { media(42, mostly), media(74, large) }, MAX, new byte[8192]));

        assertEquals(1, one.size());
        // The 2-byte payload header holds FT in the low two bits of its first byte and NF, the
        // number of packets for the frame, in its second; one complete frame gives 0x0001.
        assertEquals(0x0001, IOUtils.readShortBE(one.get(0), 12));   // FT 0, NF 1
        assertEquals(true, marker(one.get(0)));
        // 10 ms at 48 kHz is 480.
        assertEquals(480, IOUtils.readIntBE(one.get(0), 4));
        // Frame bytes start at 14, after the RTP header and the payload header.
        assertArrayEquals(small, slice(one.get(0), 14));

        // 2000 bytes: first fragment 1386 >= 5/8 -> FT 1; 3000 bytes: 1386 < 5/8 -> FT 2; then FT 3
        final int[] headers = { 0x0102, 0x0302, 0x0203, 0x0303, 0x0303 };
        // Markers close each frame: the second fragment of the 2000-byte frame and the third of
        // the 3000-byte one.
        final boolean[] markers = { false, true, false, false, true };
        assertEquals(5, two.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(headers[i], IOUtils.readShortBE(two.get(i), 12), "header " + i);
            assertEquals(markers[i], marker(two.get(i)), "marker " + i);
            assertFalse(two.get(i).length > MAX);
        }
        assertArrayEquals(mostly, join(slice(two.get(0), 14), slice(two.get(1), 14)));
        assertArrayEquals(large, join(slice(two.get(2), 14), join(slice(two.get(3), 14), slice(two.get(4), 14))));
    }

    @Test
    void streamPacketizersCopyOneFrameAndSkipWhatDoesNotFit() {
        final IPayloadPacketizer pcma = packetizer(3941121, null);
        final byte[] frame = nal(0xd5, 160);

        final List<byte[]> packets = packets(pcma.process(new MediaData[] { media(20, frame) }, MAX, new byte[8192]));

        assertEquals(1, packets.size());
        // The packet carries payload type 8 even though the packetizer was created with 96.
        assertEquals(8, packets.get(0)[1] & 0x7f);
        // 20 ms at 8 kHz gives timestamp 160.
        assertEquals(160, IOUtils.readIntBE(packets.get(0), 4));
        assertArrayEquals(frame, slice(packets.get(0), 12));
        // A MAX-byte frame would need 1412 bytes with its header, which is over the limit, and
        // this packetizer yields no packet for it instead of fragmenting.
        assertFalse(pcma.process(new MediaData[] { media(40, nal(0xd5, MAX)) }, MAX, new byte[8192]).hasNext());
    }

    // --- helpers ---

    private static IPayloadPacketizer packetizer(final int codec, final byte[] codecConfig) {
        // Media type is 1 only for codec 18837176 and 0 for the rest; every packetizer here is
        // offered payload type 96.
        final MediaTrackInfo track = new MediaTrackInfo(0, codec == 18837176 ? 1 : 0, codec, codecConfig);
        return PayloadFactory.createPayloadPacketizer(track, 96);
    }

    /** A NAL unit (or frame) of the given size: first byte as given, then a counting pattern. */
    private static byte[] nal(final int header, final int size) {
        final byte[] b = new byte[size];
        b[0] = (byte) header;
        for (int i = 1; i < size; i++) {
            // i * 7 wraps in the byte cast, giving a repeating pattern that exposes shifted or
            // dropped bytes.
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /** One H.264 access unit: 4-byte length-prefixed NAL units. */
    private static MediaData accessUnit(final long timestamp, final byte[]... nals) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] n : nals) {
            // write(int) keeps only the low 8 bits, so these four calls emit the length
            // big-endian.
            out.write(n.length >> 24);
            out.write(n.length >> 16);
            out.write(n.length >> 8);
            out.write(n.length);
            out.write(n, 0, n.length);
        }
        return media(timestamp, out.toByteArray());
    }

    private static MediaData media(final long timestamp, final byte[] frame) {
        // The millisecond timestamp also fills the first int argument, and the tag is 0.
        return MediaDataFactory.create((int) timestamp, timestamp, 0, new ByteArray(frame));
    }

    private static List<byte[]> packets(final Iterator<ByteArray> i) {
        final List<ByteArray> regions = new ArrayList<ByteArray>();
        while (i.hasNext()) {
            regions.add(i.next());
        }
        // copied only after all were made: a packet's region must not be reused within one call
        final List<byte[]> packets = new ArrayList<byte[]>();
        for (final ByteArray r : regions) {
            packets.add(slice(r.array, r.offset, r.length));
        }
        return packets;
    }

    private static boolean marker(final byte[] packet) {
        // The marker is the top bit of the second RTP header byte.
        return (packet[1] & 0x80) != 0;
    }

    private static byte[] payload(final byte[] packet) {
        return slice(packet, 12);
    }

    /** Rebuilds a NAL unit from FU-A packets: header from FU indicator and FU header. */
    private static byte[] fuA(final List<byte[]> packets) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // F and NRI come from the top 3 bits of the FU indicator, and the type from the low 5 bits
        // of the first FU header.
        out.write((packets.get(0)[12] & 0xe0) | (packets.get(0)[13] & 0x1f));
        for (final byte[] p : packets) {
            // Every indicator must carry type 28 (FU-A); fragment data begins at 14.
            assertEquals(28, p[12] & 0x1f);
            out.write(p, 14, p.length - 14);
        }
        return out.toByteArray();
    }

    private static byte[] slice(final byte[] b, final int from) {
        return slice(b, from, b.length - from);
    }

    private static byte[] slice(final byte[] b, final int from, final int length) {
        final byte[] s = new byte[length];
        System.arraycopy(b, from, s, 0, length);
        return s;
    }

    private static byte[] join(final byte[] a, final byte[] b) {
        final byte[] j = new byte[a.length + b.length];
        System.arraycopy(a, 0, j, 0, a.length);
        System.arraycopy(b, 0, j, a.length, b.length);
        return j;
    }

    @Test
    void h264FuAFragmentsOfAnyNalTypeAreRebuiltWithTheirOwnHeaderOnReceipt() throws Exception {
        final IPayloadPacketizer p = packetizer(18837176, null);
        final byte[] sei = nal(0x06, 3000); // NRI 0, type 6 (SEI): three FU-A fragments
        final List<byte[]> packets = packets(p.process(new MediaData[] { accessUnit(40, sei) }, MAX, new byte[8192]));

        final MediaTrackInfo track = new MediaTrackInfo(0, 1, 18837176, null);
        final com.quanoria.uv.rtp.IPayloadDepacketizer d = PayloadFactory.createPayloadDepacketizer(track, 96, "H264", 90000, null);
        final List<MediaData> received = new ArrayList<MediaData>();
        for (final byte[] packet : packets) {
            // Each packet is parsed back into an RtpPacket and fed in order; the callback fires
            // once the access unit is complete.
            d.process(0, 0, 0, com.quanoria.uv.rtp.support.Codec.readRtpPacket(packet, 0, packet.length), (timestamp, data) -> received.add(data));
        }

        assertEquals(1, received.size());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        received.get(0).write(out, 0, received.get(0).size());
        // The output is length-prefixed: a 4-byte size of 3000, then the NAL unit itself.
        assertEquals(3000, IOUtils.readIntBE(out.toByteArray(), 0));
        assertArrayEquals(sei, slice(out.toByteArray(), 4)); // header byte 0x06, not 0x41
    }

    @Test
    void mp4aLatmFrameAcrossTwoPacketsLosesOnlyItsLengthPrefix() throws Exception {
        final byte[] frame = new byte[300];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        // PayloadLengthInfo 255 + 45 in the first packet only; the marker ends the frame
        final byte[][] payloads = { join(new byte[] { (byte) 0xff, 45 }, slice(frame, 0, 100)), slice(frame, 100) };
        final MediaTrackInfo track = new MediaTrackInfo(0, 0, com.quanoria.codec.Audio.AAC, null);
        final com.quanoria.uv.rtp.IPayloadDepacketizer d = PayloadFactory.createPayloadDepacketizer(track, 97, "MP4A-LATM", 44100, java.util.Map.of());
        final List<MediaData> received = new ArrayList<MediaData>();
        for (int i = 0; i < payloads.length; i++) {
            final byte[] packet = join(new byte[12], payloads[i]);
            // The marker is i, so 0 on the first packet and 1 on the second; sequence numbers are
            // 0 and 1, and the timestamp is 0.
            IOUtils.writeLongBE(packet, 0, com.quanoria.uv.rtp.event.RtpPacket.header(0, i, 97, i, 0));
            d.process(0, 0, 0, com.quanoria.uv.rtp.support.Codec.readRtpPacket(packet, 0, packet.length), (timestamp, data) -> received.add(data));
        }

        assertEquals(1, received.size());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        received.get(0).write(out, 0, received.get(0).size());
        // The two parts must join back into the original 300 bytes with the two length bytes
        // removed.
        assertArrayEquals(frame, out.toByteArray());
    }

    @Test
    void vorbisConfigurationXiphLacesHeaderLengthsOf255AndMore() {
        final byte[] ident = new byte[30];
        final byte[] comment = new byte[300]; // vendor string and tags: longer than 254 bytes
        final byte[] setup = new byte[27];
        java.util.Arrays.fill(comment, (byte) 'a');
        for (final byte[] h : new byte[][] { ident, comment, setup }) {
            // Each header has "vorbis" at bytes 1 to 6 after its type byte, which is 1 for ident,
            // 3 for comment and 5 for setup.
            System.arraycopy("vorbis".getBytes(), 0, h, 1, 6);
        }
        ident[0] = 1;
        ident[11] = 2; // channels
        // Bytes 12 and 13 little-endian give 0xac44 = 44100; the rest of the rate field stays 0.
        ident[12] = (byte) 0x44; // 44100 Hz, little endian
        ident[13] = (byte) 0xac;
        comment[0] = 3;
        setup[0] = 5;
        final byte[] config = join(ident, join(comment, setup));

        final IPayloadPacketizer p = packetizer(4780312, config);
        // The packed configuration is read back from the base64 format parameter.
        final byte[] configuration = java.util.Base64.getMimeDecoder().decode(p.getFormatParameters().get("configuration"));

        // one packed header: ident 24 bits, length 16 bits, 2 headers less one, then the lengths
        // of all but the last header: 30 and 300 as 255 + 45
        assertEquals(1, IOUtils.readIntBE(configuration, 0));
        // After the 3-byte ident and the 2-byte length comes the header count less one, at offset
        // 9: three headers give 2.
        assertEquals(2, configuration[4 + 5]);
        // Only the ident and comment lengths appear, because the last header's length follows from
        // the total.
        assertArrayEquals(new byte[] { 30, (byte) 255, 45 }, slice(configuration, 4 + 6, 3));
        // The three headers follow unchanged from offset 13.
        assertArrayEquals(config, slice(configuration, 4 + 9));
    }
}
