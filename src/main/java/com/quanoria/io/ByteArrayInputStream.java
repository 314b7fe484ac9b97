/*
 * Reads from a window of a byte array. The index p is absolute and moves from offset up to maxp,
 * while getPosition, seek and getLength work in positions relative to offset. The InputStream
 * reads return -1 at the end. The DataInput reads check the remaining count first, throw
 * EOFException without moving p when it is too small, and decode multi-byte values big-endian. A
 * single mark can be restored once by reset.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public final class ByteArrayInputStream extends RandomAccessInputStream implements DataInput {

	private static final String DATA_IS_NOT_AVAILABLE = "Data is not available";

	private final byte[] array;
	private final int offset;
	private final int length;

	private int p;
	/**
	 * Absolute index saved by mark, or -1 when none is set; reset clears it after use, so a second
	 * reset leaves p unchanged.
	 */
	private int mark;

	private final int maxp;

	public ByteArrayInputStream(final byte[] buf) {
		this(buf, 0, buf.length);
	}

	public ByteArrayInputStream(final byte[] buf, final int offset) {
		this(buf, offset, buf.length);
	}

	public ByteArrayInputStream(final byte[] buf, final int offset, final int length) {
		this.mark = -1;

		this.array = buf;
		this.offset = offset;
		// The length is clamped to what remains after offset, and the two-argument constructor
		// relies on this by passing buf.length: a 10-byte array with offset 4 covers 6 bytes.
		this.length = Math.min(buf.length-offset, length);

		this.p = this.offset;
		this.maxp = this.offset+this.length;
	}

	public ByteArrayInputStream(final ByteArray buf) {
		this(buf.array, buf.offset, buf.length);
	}

	public final int available() throws IOException {
		return maxp-p;
	}

	public int read() throws IOException {
		return (available() == 0)?-1:(array[p++]&0xff);
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int available;
		// At the end -1 is returned even when len is 0; otherwise at most the remaining bytes are
		// copied, so the returned count can be smaller than len.
		if ((available = available()) == 0) {
			return -1;
		}

		// read block to buffer
		final int wb = Math.min(available, len);
		System.arraycopy(array, p, b, off, wb);
		this.p += wb;
		return wb;
	}

	public long skip(final long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		// Zero or negative n skips nothing, and a larger n is capped at the bytes remaining, which
		// is the count returned.
		final long skip = Math.min(available(), n);
		this.p += (int) skip;
		return skip;
	}

	public void mark(final int readlimit) {
		this.mark = this.p;
	}

	public void reset() throws IOException {
		if (this.mark < 0) {
			return;
		}
		this.p = this.mark;
		this.mark = -1;
	}

	// RandomAccessInputStream

	public long getLength() throws IOException {
		return this.length;
	}

	public long getPosition() throws IOException {
		return this.p-this.offset;
	}

	public void seek(final long pos) throws IOException {
		checkSeekPosition(pos, length);
		// pos is relative to the window, so the absolute index is offset plus pos.
		this.p = this.offset+(int) pos;
	}

	// DataInput

	public boolean readBoolean() throws EOFException, IOException {
		if (available() > 0) {
			return (array[p++] != 0);
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public byte readByte() throws EOFException, IOException {
		if (available() > 0) {
			return array[p++];
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public char readChar() throws EOFException, IOException {
		if (available() > 1) {
			final int ch1, ch2;
			if (((ch1 = array[p++]&0xff)|(ch2 = array[p++]&0xff)) < 0) {
				throw new EOFException("Unknown char");
			}
			return (char) ((ch1 << 8)+(ch2 << 0));
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public double readDouble() throws EOFException, IOException {
		return Double.longBitsToDouble(readLong());
	}

	public float readFloat() throws EOFException, IOException {
		return Float.intBitsToFloat(readInt());
	}

	public void readFully(final byte[] b) throws EOFException, IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(final byte[] b, final int off, final int len) throws EOFException, IOException {
		// Either all len bytes are copied or none are, leaving p untouched when EOFException is
		// thrown.
		if (available() >= len) {
			System.arraycopy(array, p, b, off, len);
			p += len;
			return;
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public int readInt() throws EOFException, IOException {
		if (available() > 3) {
			return ((  array[p++]&0xff)<<24)
				  +((  array[p++]&0xff)<<16)
				  +((  array[p++]&0xff)<< 8)
				  +((  array[p++]&0xff)<< 0)
			;
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public String readLine() throws EOFException, IOException {
		throw new IOException("Method is not supported");
	}

	public long readLong() throws EOFException, IOException {
		if (available() > 7) {
			return ((( long) (array[p++]&0xff))<<56)
				  +((( long) (array[p++]&0xff))<<48)
				  +((( long) (array[p++]&0xff))<<40)
				  +((( long) (array[p++]&0xff))<<32)
				  +((( long) (array[p++]&0xff))<<24)
				  +((( long) (array[p++]&0xff))<<16)
				  +((( long) (array[p++]&0xff))<< 8)
				  +((( long) (array[p++]&0xff))<< 0)
			;
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public short readShort() throws EOFException, IOException {
		if (available() > 1) {
			return ( short )(((  array[p++]&0xff)<<8)
						+((  array[p++]&0xff)<<0)
			);
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public String readUTF() throws EOFException, IOException {
		// The two length-prefix bytes are consumed before the check, so an EOFException here
		// leaves p just past the prefix.
		final int bytes = readUnsignedShort();
		if (available() < bytes) {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
		// Decodes straight from the backing array at p and only afterwards advances p by the
		// prefix count.
		final String str = IOUtils.readUTF8(this.array, this.p, bytes);
		this.p += bytes;
		return str;
	}

	public int readUnsignedByte() throws EOFException, IOException {
		if (available() > 0) {
			return array[p++]&0xff;
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public int readUnsignedShort() throws EOFException, IOException {
		if (available() > 1) {
			return ((  array[p++]&0xff)<<8 )
				  +((  array[p++]&0xff)<<0 )
			;
		} else {
			throw new EOFException(DATA_IS_NOT_AVAILABLE);
		}
	}

	public int skipBytes(final int n) throws EOFException, IOException {
		return (int) skip(n);
	}

	// extra stuff

	public final ByteArray getArray() {
		return new ByteArray(this.array, this.offset, this.length);
	}

	public final int getRead() {
		return this.p-this.offset;
	}

	/**
	 * Builds a ByteArray over the same backing array starting at the index before the skip, sized
	 * by what skip actually advanced, so near the end it is shorter than n.
	 */
	public ByteArray read(final long n) throws IOException {
		final int offset = this.p;
		final long length = skip(n);
		return new ByteArray(this.array, offset, (int) length);
	}
}
