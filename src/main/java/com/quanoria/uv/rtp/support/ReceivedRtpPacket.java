/*
 * Holds a received RTP payload as a region of a byte array, starting at offset, with its length
 * kept by the superclass; the getters wrap subranges of that region.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.event.RtpPacket;

public class ReceivedRtpPacket extends RtpPacket {
    public final byte[] buf;
    public final int    offset;

    public ReceivedRtpPacket(long header, int ssrc, byte buf[], int offset, int length) {
        super(header, ssrc, length);

        this.buf    = buf;
        this.offset = offset;
    }

    @Override
    public ByteArray getContent() {
        return new ByteArray(this.buf, this.offset, this.length);
    }

    @Override
    public ByteArray getContent(int offset) {
        // Offsets are relative to the payload: offset 4 of a 10-byte payload gives its last 6
        // bytes.
        return new ByteArray(this.buf, this.offset + offset, this.length - offset);
    }

    @Override
    public ByteArray getContent(int offset, int size) {
        return new ByteArray(this.buf, this.offset + offset, size);
    }
}
