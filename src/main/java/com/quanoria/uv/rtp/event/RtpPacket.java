/*
 * Packs the first eight bytes of an RTP fixed header into one long: the version in bits 62–63,
 * padding 61, extension 60, CSRC count 56–59, marker 55, payload type 48–54, sequence number 32–47
 * and the timestamp in the low 32 bits. The static header builders set those bits, and the getters
 * shift and mask them back out. The ssrc and a mutable length sit beside the header. The base
 * content accessors return an empty array or null. Equality compares the header and ssrc only.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.io.ByteArray;

public class RtpPacket {

    public static long header(final int padding, final int extension, final int csrcCount, final int marker, final int payloadType, final int sequenceNumber, final long timestamp) {
        // Each field is masked to its own bit range before shifting, so adding them equals ORing.
        // Example: marker 1, payload type 96, sequence 1, timestamp 3000 gives
        // 0x80E0_0001_0000_0BB8.
        return RTP_VERSION + ((long) (padding & 0x01) << 61) + ((long) (extension & 0x01) << 60) + ((long) (csrcCount & 0x0f) << 56) + ((marker & (long) 0x01) << 55) + ((long) (payloadType & 0x7f) << 48) + ((long) (sequenceNumber & 0xffff) << 32) + (timestamp & 0xffffffffL);
    }

    /**
     * This form leaves extension and CSRC count at zero.
     */
    public static long header(final int padding, final int marker, final int payloadType, final int sequenceNumber, final long timestamp) {
        return RTP_VERSION + ((long) (padding & 0x01) << 61) + ((marker & (long) 0x01) << 55) + ((long) (payloadType & 0x7f) << 48) + ((long) (sequenceNumber & 0xffff) << 32) + (timestamp & 0xffffffffL);
    }

    public static long mark(final long header) {
        // The constant is 1L << 55, the marker bit; every other field is kept.
        return header | 0x80000000000000L;
    }

    /**
     * Version 2 sits in the top two bits, so every header built here is negative as a signed long.
     */
    private static final long RTP_VERSION = 2L << 62;

    public final long header;

    public final int ssrc;

    public int length;

    public RtpPacket(final long header, final int ssrc, final int length) {
        this.header = header;
        this.ssrc = ssrc;
        this.length = length;
    }

    public RtpPacket(final int padding, final int extension, final int csrcCount, final int marker, final int payloadType, final int sequenceNumber, final long timestamp, final int ssrc, final int length) {
        this.header = header(padding, extension, csrcCount, marker, payloadType, sequenceNumber, timestamp);
        this.ssrc = ssrc;
        this.length = length;
    }

    public final int getVersion() {
        // The arithmetic shift sign-extends, and the & 0x03 strips that, giving 2 for headers
        // built by this class.
        return (int) (this.header >> 62) & 0x03;
    }

    public final boolean hasPadding() {
        return ((this.header >> 61) & 0x01) != 0;
    }

    public final boolean hasHeaderExtension() {
        return ((this.header >> 60) & 0x01) != 0;
    }

    public final int getCsrcCount() {
        return (int) (this.header >> 56) & 0x0f;
    }

    public final boolean hasMarker() {
        return ((this.header >> 55) & 0x01) != 0;
    }

    public final int getPayloadType() {
        return (int) (this.header >> 48) & 0x7f;
    }

    public final int getSequenceNumber() {
        return (int) (this.header >> 32) & 0xffff;
    }

    public final long getTimestamp() {
        // The timestamp is returned unsigned, in the range 0 to 2^32-1.
        return this.header & 0xffffffffL;
    }

    public int[] getCsrc() {
        return new int[0];
    }

    public ByteArray getExtension() {
        return null;
    }

    public ByteArray getContent() {
        return null;
    }

    public ByteArray getContent(final int offset) {
        return null;
    }

    public ByteArray getContent(final int offset, final int length) {
        return null;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof RtpPacket)) {
            return false;
        }
        final RtpPacket packet = (RtpPacket) o;
        // The length field is not compared, so packets differing only in length are equal.
        if (this.header != packet.header) {
            return false;
        }
        if (this.ssrc != packet.ssrc) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Equal packets have equal headers and so the same sequence number, which keeps this hash
        // consistent with equals.
        return this.getSequenceNumber();
    }
}
