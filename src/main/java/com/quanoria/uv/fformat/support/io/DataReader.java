package com.quanoria.uv.fformat.support.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.quanoria.io.IOUtils;

/**
 * Big-endian numbers and UTF-8 strings for the AMF codecs. Every read throws
 * {@link EOFException} when the data ends early.
 */
public final class DataReader {

    /**
     * Reads a UTF-8 string of {@code length} bytes.
     */
    public static String readUtf(final DataInput in, final int length) throws IOException {
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads a UTF-8 string of {@code length} bytes.
     */
    public static String readUtf(final InputStream in, final int length) throws IOException {
        return new String(readFully(in, new byte[length]), StandardCharsets.UTF_8);
    }

    /**
     * Writes the UTF-8 bytes of the string, without a length prefix.
     */
    public static void writeUtf(final DataOutput out, final String string) throws IOException {
        out.write(string.getBytes(StandardCharsets.UTF_8));
    }

    public static String readString(final DataInput in, final int length) throws IOException {
        return readUtf(in, length);
    }

    public static String readString(final InputStream in, final int length) throws IOException {
        return readUtf(in, length);
    }

    public static long readLong(final InputStream in) throws IOException {
        return IOUtils.readLongBE(readFully(in, new byte[8]), 0);
    }

    public static int readInt(final InputStream in) throws IOException {
        return IOUtils.readIntBE(readFully(in, new byte[4]), 0);
    }

    public static int readUnsignedShort(final InputStream in) throws IOException {
        return IOUtils.readShortBE(readFully(in, new byte[2]), 0);
    }

    public static byte[] readFully(final InputStream in, final byte[] buffer) throws IOException {
        if (in.readNBytes(buffer, 0, buffer.length) < buffer.length)
            throw new EOFException();
        return buffer;
    }

    /*
     * private
     */

    private DataReader() {}
}
