/*
 * Reassembles JPEG frames from RTP packets and hands each finished frame to the callback. A packet
 * with fragment offset 0 starts a frame. Its quantization tables come from the packet, from a
 * per-Q cache filled by earlier packets, or from Q scaling of the standard tables, and synthesized
 * JPEG headers become the frame's first fragment. Later packets are appended only while their
 * offset equals the bytes gathered so far, and the marker bit closes the frame, adding EOI if
 * missing. The open frame, the expected offset and the table cache are instance state, so packets
 * must arrive through one instance per stream.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Rebuilds baseline JPEG frames (Motion JPEG) from RTP packets.
 *
 * <p>Spec: RFC 2435. The JPEG headers (DQT, DRI, SOF0, DHT, SOS) are made as its Appendix A
 * does, with the standard tables of ITU-T T.81 Annex K.</p>
 */
public final class JpegPayloadDepacketizerRfc2435 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    private static final int CODEC = Video.MJPG;

    /**
     * Appended when the final fragment does not already end with the end-of-image marker.
     */
    private static final ByteArray EOI = new ByteArray(new byte[] { (byte)0xFF, (byte)0xD9 });

    /** Natural (row-major) index of each zigzag position. */
    private static final int[] ZIGZAG = new int[64];

    static {
        // Walks the 15 anti-diagonals s = row + column, moving up-right on even s and down-left on
        // odd s; the first six entries come out 0, 1, 8, 16, 9, 2.
        int i = 0;
        for (int s = 0; s < 15; ++s) {
            if ((s & 1) == 0) {
                for (int y = Math.min(s, 7); y >= Math.max(0, s - 7); --y) {
                    ZIGZAG[i++] = y * 8 + s - y;
                }
            } else {
                for (int y = Math.max(0, s - 7); y <= Math.min(s, 7); ++y) {
                    ZIGZAG[i++] = y * 8 + s - y;
                }
            }
        }
    }

    /**
     * The frame being assembled. It is null when no frame is open or the current one was dropped,
     * so packets are ignored until the next offset-0 packet.
     */
    private FragmentProcessor fragmentProcessor = null;
    /**
     * Payload bytes gathered for the open frame, which is the fragment offset the next packet must
     * carry.
     */
    private int nextFragmentOffset = 0;

    /** Quantization tables received for Q 128..254, which a sender may leave out later (length 0). */
    private final byte[][] quantizationTables = new byte[127][];

    /**
     * Format parameters are unused; everything about a frame is read from the payload headers.
     */
    public JpegPayloadDepacketizerRfc2435(final int type, final int clockRate, final Map<String, String> parameters) {
        super(type, PayloadName.JPEG, clockRate);
    }

    /**
     * Returns 1 only when this packet completes and delivers a frame, otherwise 0.
     */
    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final byte[] buf = packet.buf;
        final int end = packet.offset + packet.length;
        int offset = packet.offset;
        // The main header alone is 8 bytes. Its first word holds the type-specific byte above the
        // 24-bit fragment offset, hence the mask below.
        if (packet.length < 8) {
            return 0;
        }

        // main JPEG header: type-specific, fragment offset, type, Q, width, height
        final int fragmentOffset = IOUtils.readIntBE(buf, offset) & 0xFFFFFF;
        final int type = buf[offset + 4] & 0xFF;
        final int q = buf[offset + 5] & 0xFF;
        // Width and height arrive in 8-pixel units, e.g. 80 and 60 give 640 x 480.
        final int width = (buf[offset + 6] & 0xFF) * 8;
        final int height = (buf[offset + 7] & 0xFF) * 8;
        offset += 8;

        // restart marker header
        int restartInterval = 0;
        // Types 64..127 insert a 4-byte restart marker header before any table header. Only its
        // first 16 bits, the restart interval, are used.
        if (type >= 64 && type <= 127) {
            restartInterval = IOUtils.readShortBE(buf, offset) & 0xFFFF;
            offset += 4;
        }

        // Offset 0 opens a new frame and discards any unfinished one.
        if (fragmentOffset == 0) {
            fragmentProcessor = null;
            byte[] tables = null;
            int precision = 0;
            // Q 128..255 carries a table header, and its byte 1 holds the precision bits passed to
            // makeHeaders.
            if (q >= 128) {
                // quantization table header: MBZ, precision, length
                precision = buf[offset + 1] & 0xFF;
                final int length = IOUtils.readShortBE(buf, offset + 2) & 0xFFFF;
                offset += 4;
                // A declared table length that runs past the payload drops the packet.
                if (length > end - offset) {
                    return 0;
                }
                if (length > 0) {
                    tables = new byte[length];
                    System.arraycopy(buf, offset, tables, 0, length);
                    offset += length;
                    // Q 128..254 map to cache slots 0..126; Q 255 tables are never cached.
                    if (q < 255) {
                        quantizationTables[q - 128] = tables;
                    }
                } else if (q < 255) {
                    // Length 0 reuses the tables last received for this Q. If none have arrived,
                    // tables stays null and the frame is rejected.
                    tables = quantizationTables[q - 128];
                }
            } else if (q > 0 && q < 100) {
                // Q 1..99 use scaled standard tables; Q 0 and 100..127 leave tables null.
                tables = makeTables(q);
            }
            // Only types whose low six bits are 0 or 1 are handled. Anything else, or missing
            // tables, leaves fragmentProcessor null, so the frame's later packets are ignored too.
            if (tables == null || (type & 0x3F) > 1) {
                return 0;
            }
            fragmentProcessor = new FragmentProcessor(mediaRtime, mediaTimestamp, CODEC);
            fragmentProcessor.addFragment(new ByteArray(makeHeaders(type & 0x3F, width, height, tables, precision, restartInterval)));
            // Reset so the offset check below accepts this packet's own payload.
            nextFragmentOffset = 0;
        }

        // a lost or misplaced fragment drops the frame
        if (fragmentProcessor == null || fragmentOffset != nextFragmentOffset) {
            // After a 1000-byte first payload, the next packet must carry offset 1000; any gap
            // abandons the frame until the next offset-0 packet.
            fragmentProcessor = null;
            return 0;
        }
        fragmentProcessor.addFragment(new ByteArray(buf, offset, end - offset));
        // Counts payload bytes only, not the synthesized headers, matching the sender's offsets.
        nextFragmentOffset += end - offset;

        // the marker bit ends the frame
        if (!packet.hasMarker()) {
            return 0;
        }
        // Looks for FF D9 in the last two payload bytes; a final payload under 2 bytes always gets
        // EOI appended.
        if (end - offset < 2 || (buf[end - 2] & 0xFF) != 0xFF || (buf[end - 1] & 0xFF) != 0xD9) {
            fragmentProcessor.addFragment(EOI);
        }
        callback.onMediaData(timestamp, fragmentProcessor.getMediaData());
        // Cleared so packets that follow without a new offset-0 start are ignored.
        fragmentProcessor = null;
        return 1;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
        fragmentProcessor = null;
    }

    /**
     * The luma and chroma tables (zigzag order) for Q 1..99 (RFC 2435 4.2, Appendix A MakeTables).
     */
    private static byte[] makeTables(final int q) {
        // Q is clamped to 1..99. Below 50 the scale is 5000 / Q, otherwise 200 - 2Q: Q 50 gives
        // 100 (the standard tables), Q 75 gives 50, Q 25 gives 200.
        final int factor = Math.max(1, Math.min(99, q));
        final int scale = q < 50 ? 5000 / factor : 200 - factor * 2;
        final int[] luma = JPEGQTable.K1Luminance.getTable();
        final int[] chroma = JPEGQTable.K2Chrominance.getTable();
        final byte[] tables = new byte[128];
        // Each zigzag position reads the standard entry at its natural index, then rounds and
        // clamps to 1..255. At Q 75 a standard 16 gives (16 * 50 + 50) / 100 = 8.
        for (int i = 0; i < 64; ++i) {
            tables[i] = (byte)Math.max(1, Math.min(255, (luma[ZIGZAG[i]] * scale + 50) / 100));
            tables[64 + i] = (byte)Math.max(1, Math.min(255, (chroma[ZIGZAG[i]] * scale + 50) / 100));
        }
        return tables;
    }

    /**
     * The JPEG headers before the scan data (RFC 2435 Appendix A MakeHeaders). Bit i of precision
     * marks table i as 16-bit.
     */
    private static byte[] makeHeaders(final int type, final int width, final int height, final byte[] tables, final int precision, final int restartInterval) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        os.write(0xFF);
        os.write(0xD8); // SOI

        // DQT: luma table 0, chroma table 1 (the luma one again when only one was sent)
        final int lumaSize = (precision & 1) != 0 ? 128 : 64;
        // Bit 0 of precision makes table 0 128 bytes long, and bit 1 does the same for table 1.
        final int chromaSize = (precision & 2) != 0 ? 128 : 64;
        makeQuantHeader(os, tables, 0, lumaSize, 0, precision & 1);
        // If the data cannot hold both tables, e.g. a single 64-byte table with precision 0, table
        // 1 repeats the luma table.
        if (tables.length >= lumaSize + chromaSize) {
            makeQuantHeader(os, tables, lumaSize, chromaSize, 1, (precision >> 1) & 1);
        } else {
            makeQuantHeader(os, tables, 0, lumaSize, 1, precision & 1);
        }

        // DRI is written only when a restart header carried a non-zero interval.
        if (restartInterval != 0) {
            os.write(0xFF);
            os.write(0xDD); // DRI
            os.write(0);
            os.write(4);
            os.write(restartInterval >> 8);
            os.write(restartInterval);
        }

        os.write(0xFF);
        os.write(0xC0); // SOF0
        // Length 17 is 8 bytes of frame fields plus 3 for each of 3 components.
        os.write(0);
        os.write(17);
        os.write(8); // 8-bit precision
        os.write(height >> 8);
        os.write(height);
        os.write(width >> 8);
        os.write(width);
        os.write(3); // components
        // Components 0, 1 and 2. Y uses quantization table 0; both chroma components use table 1
        // with 1x1 sampling.
        os.write(0);
        os.write(type == 0 ? 0x21 : 0x22); // Y: 4:2:2 (type 0) or 4:2:0 (type 1)
        os.write(0);
        os.write(1);
        os.write(0x11);
        os.write(1);
        os.write(2);
        os.write(0x11);
        os.write(1);

        // Huffman table id 0 serves luma and id 1 chroma; class 0 is DC and class 1 is AC.
        makeHuffmanHeader(os, JPEGHuffmanTable.StdDCLuminance, 0, 0);
        makeHuffmanHeader(os, JPEGHuffmanTable.StdACLuminance, 0, 1);
        makeHuffmanHeader(os, JPEGHuffmanTable.StdDCChrominance, 1, 0);
        makeHuffmanHeader(os, JPEGHuffmanTable.StdACChrominance, 1, 1);

        os.write(0xFF);
        os.write(0xDA); // SOS
        // Length 12 is 6 fixed bytes plus 2 per component. Selector 0x00 picks table 0 for Y and
        // 0x11 picks table 1 for chroma.
        os.write(0);
        os.write(12);
        os.write(3);
        os.write(0);
        os.write(0);
        os.write(1);
        os.write(0x11);
        os.write(2);
        os.write(0x11);
        os.write(0); // first DCT coefficient
        os.write(63); // last DCT coefficient
        os.write(0); // successive approximation
        return os.toByteArray();
    }

    /**
     * The length counts its own 2 bytes, the precision/id byte and the table, e.g. 3 + 64 = 67.
     * Precision goes in the high nibble and the table id in the low one.
     */
    private static void makeQuantHeader(final ByteArrayOutputStream os, final byte[] tables, final int offset, final int size, final int tableNo, final int precision) {
        os.write(0xFF);
        os.write(0xDB); // DQT
        os.write((3 + size) >> 8);
        os.write(3 + size);
        os.write((precision << 4) | tableNo);
        os.write(tables, offset, size);
    }

    /**
     * The length is 3 plus the code-length counts plus the symbol values. The class goes in the
     * high nibble and the id in the low one, and each short is written as one byte.
     */
    private static void makeHuffmanHeader(final ByteArrayOutputStream os, final JPEGHuffmanTable table, final int tableNo, final int tableClass) {
        final short[] lengths = table.getLengths();
        final short[] values = table.getValues();
        os.write(0xFF);
        os.write(0xC4); // DHT
        os.write((3 + lengths.length + values.length) >> 8);
        os.write(3 + lengths.length + values.length);
        os.write((tableClass << 4) | tableNo);
        for (short length : lengths) {
            os.write(length);
        }
        for (short value : values) {
            os.write(value);
        }
    }
}
