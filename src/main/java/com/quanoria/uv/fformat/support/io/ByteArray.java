package com.quanoria.uv.fformat.support.io;

/**
 * A slice of a byte array (AMF3 ByteArray values, FLV tag bodies).
 */
public final class ByteArray {

    public final byte[] data;
    public final int    offset;
    public final int    length;

    public ByteArray(final byte[] data) {
        this(data, 0, data.length);
    }

    public ByteArray(final byte[] data, final int offset, final int length) {
        this.data   = data;
        this.offset = offset;
        this.length = length;
    }
}
