/*
 * Presents a sequence of ByteArray windows as one continuous stream. ndx selects the current
 * window, p is an absolute index into that window's backing array, and read counts the bytes
 * consumed overall. The total length is summed once at construction, and available, getPosition
 * and the EOF checks use the read counter rather than ndx and p. The DataInput methods check that
 * enough bytes remain, then build big-endian values from repeated single-byte read calls.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ByteArraysInputStream extends RandomAccessInputStream implements DataInput {

    private static final String DATA_IS_NOT_AVAILABLE = "Data is not available";

    private final ByteArray[] arrays;
    private final int length;

    private int ndx = 0;
    private int p   = 0;

    private int read = 0;

    public ByteArraysInputStream(final ByteArray[] bufs) {
        this.arrays = bufs;
        // At least one ByteArray is required, since the cursor is placed on arrays[0] straight
        // away.
        this.length = calculateLength(bufs);

        this.ndx  = 0;
        this.p    = arrays[ndx].offset;
        this.read = 0;
    }

    public int available() throws IOException {
        return Math.max(0, this.length-read);
    }

    public int read() throws IOException {
        if (available() == 0) {
            return -1;
        }
        ByteArray array = arrays[ndx];
        // A loop rather than a single check steps over several exhausted or empty windows in a
        // row; the available check above guarantees a later window still holds a byte.
        while (p-array.offset == array.length) {
            array = arrays[++ndx];
            p   = array.offset;
        }
        read++;
        return array.array[p++]&0xff;
    }

    public int read(final byte[] b, int off, int len) throws IOException {
        if (available() == 0) {
            return -1;
        }

        int r = 0;
        while (len > 0) {
            final ByteArray array = arrays[ndx];

            // Bytes left in the current window: for example 2 for a window of length 5 whose index
            // p sits 3 past its offset.
            final int remaining = array.length-(p-array.offset);
            // When this window holds enough, the copy finishes the request and setting len to 0
            // ends the loop. p is not moved on to the next window here; a later read() call does
            // that.
            if (remaining >= len) {
                System.arraycopy(array.array, p, b, off, len);
                p += len;
                r += len;
                len = 0;
                continue;
            }

            System.arraycopy(array.array, p, b, off, remaining);
            r += remaining;
            len -= remaining;
            off += remaining;
            // Running past the last window stops the loop with only the bytes gathered so far.
            if (++ndx == arrays.length) {
                break;
            }
            p = arrays[ndx].offset;
        }

        // The counter is advanced once for the whole call, by the bytes actually copied, which can
        // be fewer than requested when the windows ran out.
        read += r;
        return r;
    }

    public long skip(final long n) throws IOException {
        if (n < 0) {
            return 0;
        }

        // Skips one byte at a time through read(), returning the count done so far as soon as no
        // bytes remain.
        for (int i = 0; i < n; i++) {
            if (available() == 0) {
                return i;
            }
            read();
        }
        return n;
    }

    public long getPosition() throws IOException {
        return read;
    }

    public long getLength() throws IOException {
        return this.length;
    }

    public void seek(final long pos) throws IOException {
        checkSeekPosition(pos, length);

        long cpos = 0;
        for (int i = 0; i < arrays.length; i++) {
            final ByteArray array = arrays[i];
            // Picks the first window whose cumulative end reaches pos. With window lengths 3 and
            // 5, seek(4) reaches cpos 8 on the second window and sets p to offset+5-4, that is
            // offset+1. seek(3) stops on the first window with p at its end, and the next read()
            // moves on to the second window.
            if ((cpos += array.length) >= pos) {
                this.ndx  = i;
                // cpos-pos is the distance from the target position to the end of this array
                this.p    = (int) (array.offset+array.length-(cpos-pos));
                this.read = (int) pos;
                break;
            }
        }
    }

    public boolean readBoolean() throws EOFException, IOException {
        if (available() > 0) {
            return (read() != 0);
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public byte readByte() throws EOFException, IOException {
        if (available() > 0) {
            return (byte) read();
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public char readChar() throws EOFException, IOException {
        if (available() > 1) {
            final int ch1, ch2;
            if (((ch1 = read()&0xff)|(ch2 = read()&0xff)) < 0) {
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
        // The full count is checked before reading, so the read call here is not cut short by the
        // windows running out.
        if (available() < len) {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
        read(b, off, len);
    }

    public int readInt() throws EOFException, IOException {
        if (available() > 3) {
            return ((  read()&0xff)<<24)
                  +((  read()&0xff)<<16)
                  +((  read()&0xff)<< 8)
                  +((  read()&0xff)<< 0)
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
            return ((( long) (read()&0xff))<<56)
                  +((( long) (read()&0xff))<<48)
                  +((( long) (read()&0xff))<<40)
                  +((( long) (read()&0xff))<<32)
                  +((( long) (read()&0xff))<<24)
                  +((( long) (read()&0xff))<<16)
                  +((( long) (read()&0xff))<< 8)
                  +((( long) (read()&0xff))<< 0)
            ;
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public short readShort() throws EOFException, IOException {
        if (available() > 1) {
            return ( short )(((  read()&0xff)<<8)
                        +((  read()&0xff)<<0)
            );
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public String readUTF() throws EOFException, IOException {
        final int bytes = readUnsignedShort();
        if (available() < bytes) {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
        // The two prefix bytes are already consumed before the EOF check; this stream and the
        // prefix count are then handed to IOUtils for decoding.
        return IOUtils.readUTF8((InputStream) this, bytes);
    }

    public int readUnsignedByte() throws EOFException, IOException {
        if (available() > 0) {
            return read()&0xff;
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public int readUnsignedShort() throws EOFException, IOException {
        if (available() > 1) {
            return ((  read()&0xff)<<8 )
                  +((  read()&0xff)<<0 )
            ;
        } else {
            throw new EOFException(DATA_IS_NOT_AVAILABLE);
        }
    }

    public int skipBytes(final int n) throws EOFException, IOException {
        return (int) skip(n);
    }

    // extra stuff

    public final int getRead() {
        return read;
    }

    // helper methods

    private final int calculateLength(final ByteArray[] arrays) {
        // Window lengths are summed into an int, so their combined size must stay within int
        // range.
        int length = 0;
        for (final ByteArray array : arrays) {
            length += array.length;
        }
        return length;
    }
}
