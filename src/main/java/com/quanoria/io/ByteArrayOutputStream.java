/*
 * Writes into a window of a caller-supplied byte array at index p, which starts at offset. No
 * method here compares p with length, so a store past the end of the backing array raises
 * ArrayIndexOutOfBoundsException. Multi-byte DataOutput values are stored big-endian. getWritten,
 * getPosition and seek all count relative to offset.
 */
package com.quanoria.io;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteArrayOutputStream extends RandomAccessOutputStream implements DataOutput {

	private final byte[] array;
	private final int    offset;
	private final int    length;
	private int          p = 0;

	public ByteArrayOutputStream(final byte[] buf) {
		array  = buf;
		offset = 0;
		length = buf.length;
		p      = offset;
	}

	public ByteArrayOutputStream(final byte[] buf, final int offset) {
		array  = buf;
		this.offset = offset;
		// The window runs to the end of the array, so length is buf.length minus offset.
		length = buf.length-offset;
		p      = offset;
	}

	public ByteArrayOutputStream(final ByteArray buf) {
		array  = buf.array;
		offset = buf.offset;
		length = buf.length;
		p      = buf.offset;
	}

	public ByteArray getArray() {
		return new ByteArray(array, offset, length);
	}

	public int getWritten() {
		return p-offset;
	}

	public void write(final int b) throws IOException {
		array[ p++] = ( byte) (0xFF & b);
	}

	public void write(final byte[] b, final int off, final int len) throws IOException {
		System.arraycopy(b, off, array, p, len);
		p += len;
	}

	public long getPosition() throws IOException {
		return p-offset;
	}

	public void seek(final long pos) throws IOException {
		// pos is relative to offset. Seeking back and writing overwrites earlier bytes, and
		// getWritten then reports the new position rather than the furthest byte written.
		p = (int) (offset+pos);
	}

	public void writeBoolean(final boolean v) throws IOException {
		array[p++] = (byte) (v? 1 : 0);
	}

	public void writeByte(final int v) throws IOException {
		array[p++] = (byte) (0xFF & v);
	}

	public void writeBytes(final String s) throws IOException {
		for (int i = 0, n = s.length(); i < n; i++) {
			// Only the low eight bits of each char survive, through the cast to byte here and the
			// mask in write(int).
			write((byte) s.charAt(i));
		}
	}

	public void writeChar(final int v) throws IOException {
		array[p++] = (byte) (0xFF & (v >> 8));
		array[p++] = (byte) (0xFF & (v >> 0));
	}

	public void writeChars(final String s) throws IOException {
		for (int i = 0, n = s.length(); i < n; i++) {
			final int c = s.charAt(i);
			array[p++] = (byte) (0xFF & (c >> 8));
			array[p++] = (byte) (0xFF & (c >> 0));
		}
	}

	public void writeDouble(final double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeFloat(final float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeInt(final int v) throws IOException {
		array[p++] = (byte) (0xFF & (v >> 24));
		array[p++] = (byte) (0xFF & (v >> 16));
		array[p++] = (byte) (0xFF & (v >>  8));
		array[p++] = (byte) (0xFF & (v >>  0));
	}

	public void writeLong(final long v) throws IOException {
		array[p++] = (byte) (0xFF & (v >> 56));
		array[p++] = (byte) (0xFF & (v >> 48));
		array[p++] = (byte) (0xFF & (v >> 40));
		array[p++] = (byte) (0xFF & (v >> 32));
		array[p++] = (byte) (0xFF & (v >> 24));
		array[p++] = (byte) (0xFF & (v >> 16));
		array[p++] = (byte) (0xFF & (v >>  8));
		array[p++] = (byte) (0xFF & (v >>  0));
	}

	public void writeShort(final int v) throws IOException {
		array[p++] = (byte) (0xFF & (v >> 8));
		array[p++] = (byte) (0xFF & (v >> 0));
	}

	public void writeUTF(final String str) throws IOException {
		final int bytes =
			IOUtils.calculateUTF8ByteLength(str)
		;
		// The UTF-8 byte count is written first as a two-byte big-endian prefix. The encoder then
		// fills the array at the index after the prefix, and p moves past the encoded bytes only
		// afterwards.
		writeShort(bytes);

		IOUtils.writeUTF8(array, p, str);
		p += bytes;
	}
}
