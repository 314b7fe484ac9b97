/*
 * Parses an ASF RTP payload header: a flags byte, a 24-bit length, and up to three optional 4-byte
 * fields, each present when flag bit 5, 4 or 3 is set. Fields that are absent stay 0. getSize
 * gives the header length from the same flag bits.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.IOUtils;

public final class AsfRtpPacketHeader {

    public static AsfRtpPacketHeader read(final byte[] buf, int offset) {
        // The byte is sign-extended, but the shifts and masks used here read only bits 3–7, which
        // keep their values.
        final int flags = buf[offset];
        // The pre-increment reads the 3-byte length starting just after the flags byte.
        final int length = IOUtils.readMediumIntBE(buf, ++offset);
        offset += 3;
        int relativeTimestamp = 0;
        int duration = 0;
        int locationId = 0;
        if (((flags >> 5) & 0x01) != 0) {
            relativeTimestamp = IOUtils.readIntBE(buf, offset);
            offset += 4;
        }
        if (((flags >> 4) & 0x01) != 0) {
            duration = IOUtils.readIntBE(buf, offset);
            offset += 4;
        }
        if (((flags >> 3) & 0x01) != 0) {
            // The offset is not advanced here, since no field follows.
            locationId = IOUtils.readIntBE(buf, offset);
        }

        return new AsfRtpPacketHeader(flags, length, relativeTimestamp, duration, locationId);
    }

    public final int flags;
    public final int length;
    public final int relativeTimestamp;
    public final int duration;
    public final int locationId;

    public AsfRtpPacketHeader(final int flags, final int length) {
        this.flags = flags;
        this.length = length;
        this.relativeTimestamp = 0;
        this.duration = 0;
        this.locationId = 0;
    }

    public AsfRtpPacketHeader(final int flags, final int length, final int relativeTimestamp, final int duration, final int locationId) {
        this.flags = flags;
        this.length = length;
        this.relativeTimestamp = relativeTimestamp;
        this.duration = duration;
        this.locationId = locationId;
    }

    public final boolean S() {
        // S is flag bit 7 and L is bit 6.
        return ((this.flags >> 7) & 0x01) != 0;
    }

    public final boolean L() {
        return ((this.flags >> 6) & 0x01) != 0;
    }

    public int getSize() {
        // The size is 4 bytes plus 4 per optional field; flags with bits 5 and 3 set give 12.
        return 4 + 4 * (((this.flags >> 5) & 0x01) + ((this.flags >> 4) & 0x01) + ((this.flags >> 3) & 0x01));
    }
}
