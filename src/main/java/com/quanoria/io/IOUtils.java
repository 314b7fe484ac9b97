/*
 * Static helpers for byte-level I/O: measuring how many bytes a content provider writes, copying
 * or reading exact byte counts, turning 16-, 24-, 32- and 64-bit integers into big- or
 * little-endian bytes and back, encoding strings in a 1-to-3-byte UTF-8 form, and reading CR-ended
 * lines. The array methods take a buffer and offset from the caller and do no bounds checks of
 * their own. Each write method returns the number of bytes it wrote, so callers can advance their
 * offset. The stream readers consume bytes in order, so the order of calls must follow the layout
 * of the data. No state is kept between calls.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
    public static final int CarriageReturn = 0x0D;
    public static final int LineFeed = 0x0A;

    public static final byte[] CRLF = new byte[] { '\r', '\n' };

    /**
     * A byte sink that stores nothing and only counts what is written to it, so a provider's
     * output size can be measured without buffering it.
     */
    private static final class ContentLengthCalculationOutputStream extends OutputStream {
        private int length = 0;

        public ContentLengthCalculationOutputStream() {
            super();
        }

        public int getWritten() {
            return this.length;
        }

        public void write(final int b) throws IOException {
            ++this.length;
        }

        /**
         * The array contents are never read; only len is added to the count.
         */
        public void write(final byte[] b, final int off, final int len) throws IOException {
            this.length += len;
        }
    }

    /*
     * Content length.
     */

    public static int getContentLength(final IContentProvider content) {
        // Runs the provider's write into the counting stream and returns the count. A null
        // provider and an IOException during writing both give 0. The length matches a later real
        // write only if the provider produces the same bytes each time.
        if (content == null)
            return 0;

        final ContentLengthCalculationOutputStream os = new ContentLengthCalculationOutputStream();
        try {
            content.write(os);
            return os.getWritten();
        } catch (final IOException e) {
            return 0;
        }
    }

    /*
     * Binary.
     */

    public static byte[] read(final byte[] buf, final int offset, final int n) {
        // Returns a new copy of n bytes starting at offset; e.g. buf {1,2,3,4}, offset 1, n 2
        // gives {2,3}.
        final byte[] b = new byte[n];
        System.arraycopy(buf, offset, b, 0, b.length);
        return b;
    }

    public static byte[] read(final InputStream is, final int n, final int timeout) throws IOException {
        return read(is, new byte[n], 0, n, timeout);
    }

    public static byte[] read(final InputStream is, final int n) throws IOException {
        final byte[] buf = new byte[n];
        int off = 0;
        // InputStream.read may return fewer bytes than asked, so the loop repeats until n bytes
        // are in. At end of stream it stops early, and the returned array is still n long with its
        // unfilled tail left zero.
        while (off < n) {
            final int r = is.read(buf, off, n - off);
            if (r < 0)
                break;
            off += r;
        }

        return buf;
    }

    public static byte[] read(final InputStream is, final byte[] buf, int offset, int n, final int timeout) throws IOException {
        // timeout / 10 is the number of empty polls allowed over the whole call, each followed by
        // com.quanoria.Thread.sleep(10), and a successful read does not reset it. E.g. timeout
        // 1000 gives it = 100: the empty polls that find 100 down to 0 each sleep, and the 102nd
        // empty poll sees -1 and throws.
        long it = timeout / 10; // iterations
        while (n > 0) {
            // Asks for no more than the bytes still needed, so reading never runs past the n-byte
            // window.
            final int available = Math.min(n, is.available()); // block if is.available() <= 0...
            if (available > 0) {
                final int read = is.read(buf, offset, available);
                offset += read;
                n -= read;
            } else if (it-- < 0)
                throw new IOException("Timeout expired!");
            else
                com.quanoria.Thread.sleep(10);

            if (n == 0)
                break;
        }
        return buf;
    }

    public static int readShortBE(final byte[] buf, final int offset) {
        // Gives an unsigned result in 0..65535; e.g. bytes 0x12, 0x34 give 0x1234 = 4660, while
        // the LE form gives 0x3412. The & 0xFF stops bytes above 127 from sign-extending.
        return ((buf[offset + 0] & 0xFF) << 8) + ((buf[offset + 1] & 0xFF) << 0);
    }

    public static int readShortLE(final byte[] buf, final int offset) {
        return ((buf[offset + 1] & 0xFF) << 8) + ((buf[offset + 0] & 0xFF) << 0);
    }

    public static int readShortBE(final InputStream is) throws IOException {
        // Java evaluates operands left to right, so the first byte read becomes the high byte here
        // and the low byte in the LE variants.
        return (is.read() << 8) + (is.read() << 0);
    }

    public static int readShortLE(final InputStream is) throws IOException {
        return (is.read() << 0) + (is.read() << 8);
    }

    public static int writeShortBE(final byte[] buf, final int offset, final int n) {
        // Only the low 16 bits of n are stored; e.g. 0x12345 writes 0x23, 0x45.
        buf[offset + 0] = (byte)(n >> 8);
        buf[offset + 1] = (byte)(n >> 0);

        return 2;
    }

    public static int writeShortLE(final byte[] buf, final int offset, final int n) {
        buf[offset + 0] = (byte)(n >> 0);
        buf[offset + 1] = (byte)(n >> 8);

        return 2;
    }

    public static int writeShortBE(final OutputStream os, final int n) throws IOException {
        os.write((n >> 8) & 0xFF);
        os.write((n >> 0) & 0xFF);

        return 2;
    }

    public static int writeShortLE(final OutputStream os, final int n) throws IOException {
        os.write((n >> 0) & 0xFF);
        os.write((n >> 8) & 0xFF);

        return 2;
    }

    public static int readMediumIntBE(final byte[] buf, final int offset) {
        // Gives an unsigned 24-bit value; e.g. 0x01, 0x02, 0x03 give 0x010203 = 66051.
        return ((buf[offset + 0] & 0xFF) << 16) + ((buf[offset + 1] & 0xFF) << 8) + ((buf[offset + 2] & 0xFF) << 0);
    }

    public static int readMediumIntLE(final byte[] buf, final int offset) {
        return ((buf[offset + 0] & 0xFF) << 0) + ((buf[offset + 1] & 0xFF) << 8) + ((buf[offset + 2] & 0xFF) << 16);
    }

    public static int readMediumIntBE(final InputStream is) throws IOException {
        return (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
    }

    public static int writeMediumIntBE(final OutputStream os, final int n) throws IOException {
        os.write((n >> 16) & 0xFF);
        os.write((n >> 8) & 0xFF);
        os.write((n >> 0) & 0xFF);

        return 3;
    }

    public static int writeMediumIntBE(final byte[] buf, final int offset, final int n) {
        buf[offset + 0] = (byte)(n >> 16);
        buf[offset + 1] = (byte)(n >> 8);
        buf[offset + 2] = (byte)(n >> 0);

        return 3;
    }

    public static int readIntBE(final byte[] buf, final int offset) {
        // The top byte shifted by 24 can set the sign bit, so the result spans the full signed
        // range; e.g. 0xFF, 0xFF, 0xFF, 0xFE gives -2. The shifted parts do not overlap, so + acts
        // as a bitwise OR.
        return ((buf[offset + 0] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) + ((buf[offset + 2] & 0xFF) << 8) + ((buf[offset + 3] & 0xFF) << 0);
    }

    public static int readIntLE(final byte[] buf, final int offset) {
        return ((buf[offset + 0] & 0xFF) << 0) + ((buf[offset + 1] & 0xFF) << 8) + ((buf[offset + 2] & 0xFF) << 16) + ((buf[offset + 3] & 0xFF) << 24);
    }

    public static int readIntBE(final InputStream is) throws IOException {
        return (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0);
    }

    public static int readIntLE(final InputStream is) throws IOException {
        return (is.read() << 0) + (is.read() << 8) + (is.read() << 16) + (is.read() << 24);
    }

    public static int writeIntBE(final byte[] buf, final int offset, final int n) {
        buf[offset + 0] = (byte)(n >> 24);
        buf[offset + 1] = (byte)(n >> 16);
        buf[offset + 2] = (byte)(n >> 8);
        buf[offset + 3] = (byte)(n >> 0);

        return 4;
    }

    public static int writeIntLE(final byte[] buf, final int offset, final int n) {
        buf[offset + 0] = (byte)(n >> 0);
        buf[offset + 1] = (byte)(n >> 8);
        buf[offset + 2] = (byte)(n >> 16);
        buf[offset + 3] = (byte)(n >> 24);

        return 4;
    }

    public static int writeIntBE(final OutputStream os, final int n) throws IOException {
        os.write((n >> 24) & 0xFF);
        os.write((n >> 16) & 0xFF);
        os.write((n >> 8) & 0xFF);
        os.write((n >> 0) & 0xFF);

        return 4;
    }

    public static int writeIntLE(final OutputStream os, final int n) throws IOException {
        os.write((n >> 0) & 0xFF);
        os.write((n >> 8) & 0xFF);
        os.write((n >> 16) & 0xFF);
        os.write((n >> 24) & 0xFF);

        return 4;
    }

    public static long readLongBE(final byte[] buf, final int offset) {
        // Each byte is widened to long before it is shifted, because an int shift by 32 or more
        // wraps modulo 32.
        return ((long)(buf[offset + 0] & 0xFF) << 56) + ((long)(buf[offset + 1] & 0xFF) << 48) + ((long)(buf[offset + 2] & 0xFF) << 40) + ((long)(buf[offset + 3] & 0xFF) << 32) + ((long)(buf[offset + 4] & 0xFF) << 24) + ((long)(buf[offset + 5] & 0xFF) << 16) + ((long)(buf[offset + 6] & 0xFF) << 8) + ((long)(buf[offset + 7] & 0xFF) << 0);
    }

    public static long readLongLE(final byte[] buf, final int offset) {
        return ((long)(buf[offset + 0] & 0xFF) << 0) + ((long)(buf[offset + 1] & 0xFF) << 8) + ((long)(buf[offset + 2] & 0xFF) << 16) + ((long)(buf[offset + 3] & 0xFF) << 24) + ((long)(buf[offset + 4] & 0xFF) << 32) + ((long)(buf[offset + 5] & 0xFF) << 40) + ((long)(buf[offset + 6] & 0xFF) << 48) + ((long)(buf[offset + 7] & 0xFF) << 56);
    }

    public static long readLongBE(final InputStream is) throws IOException {
        return ((long)is.read() << 56) + ((long)is.read() << 48) + ((long)is.read() << 40) + ((long)is.read() << 32) + ((long)is.read() << 24) + ((long)is.read() << 16) + ((long)is.read() << 8) + ((long)is.read() << 0);
    }

    public static long readLongLE(final InputStream is) throws IOException {
        return ((long)is.read() << 0) + ((long)is.read() << 8) + ((long)is.read() << 16) + ((long)is.read() << 24) + ((long)is.read() << 32) + ((long)is.read() << 40) + ((long)is.read() << 48) + ((long)is.read() << 56);
    }

    public static int writeLongBE(final byte[] buf, final int offset, final long n) {
        buf[offset + 0] = (byte)(n >> 56);
        buf[offset + 1] = (byte)(n >> 48);
        buf[offset + 2] = (byte)(n >> 40);
        buf[offset + 3] = (byte)(n >> 32);
        buf[offset + 4] = (byte)(n >> 24);
        buf[offset + 5] = (byte)(n >> 16);
        buf[offset + 6] = (byte)(n >> 8);
        buf[offset + 7] = (byte)(n >> 0);

        return 8;
    }

    public static int writeLongLE(final byte[] buf, final int offset, final long n) {
        buf[offset + 0] = (byte)(n >> 0);
        buf[offset + 1] = (byte)(n >> 8);
        buf[offset + 2] = (byte)(n >> 16);
        buf[offset + 3] = (byte)(n >> 24);
        buf[offset + 4] = (byte)(n >> 32);
        buf[offset + 5] = (byte)(n >> 40);
        buf[offset + 6] = (byte)(n >> 48);
        buf[offset + 7] = (byte)(n >> 56);

        return 8;
    }

    public static int writeLongBE(final OutputStream os, final long n) throws IOException {
        os.write((int) ((n >> 56) & 0xFFL));
        os.write((int) ((n >> 48) & 0xFFL));
        os.write((int) ((n >> 40) & 0xFFL));
        os.write((int) ((n >> 32) & 0xFFL));
        os.write((int) ((n >> 24) & 0xFFL));
        os.write((int) ((n >> 16) & 0xFFL));
        os.write((int) ((n >> 8) & 0xFFL));
        os.write((int) ((n >> 0) & 0xFFL));

        return 8;
    }

    public static int writeLongLE(final OutputStream os, final long n) throws IOException {
        os.write((int) ((n >> 0) & 0xFFL));
        os.write((int) ((n >> 8) & 0xFFL));
        os.write((int) ((n >> 16) & 0xFFL));
        os.write((int) ((n >> 24) & 0xFFL));
        os.write((int) ((n >> 32) & 0xFFL));
        os.write((int) ((n >> 40) & 0xFFL));
        os.write((int) ((n >> 48) & 0xFFL));
        os.write((int) ((n >> 56) & 0xFFL));

        return 8;
    }

    /*
     * UTF-8.
     */

    public static String readUTF8(final DataInput input, final int len) throws IOException {
        // len counts encoded bytes and each character takes at least one byte, so len chars of
        // room always suffice. The string is cut to cndx, the number of characters actually
        // decoded.
        final char[] cbuf = new char[len];
        int cndx = 0;
        for (int cnt = 0; cnt < len;) {
            final int ch1 = input.readByte() & 0xFF;
            // The lead byte picks the sequence length: 0..127 one byte, 192..223 two, 224..239
            // three. Other bytes (128..191, 240..255) are dropped, and each uses one byte of the
            // budget. E.g. 0xC3 0xA9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 =
            // 0xE9.
            if (ch1 >= 0 && ch1 <= 127) {
                ++cnt;
                cbuf[cndx++] = (char) ch1;
            } else if (ch1 >= 192 && ch1 <= 223) {
                // cnt counts bytes consumed, so a sequence that starts inside the budget is read
                // whole even if it ends beyond len.
                cnt += 2;
                final int ch2 = input.readByte() & 0xFF;
                cbuf[cndx++] = (char) (((ch1 & 0x1F) << 6) | ((ch2 & 0x3F) << 0));
            } else if (ch1 >= 224 && ch1 <= 239) {
                cnt += 3;
                final int ch2 = input.readByte() & 0xFF;
                final int ch3 = input.readByte() & 0xFF;
                cbuf[cndx++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
            } else
                ++cnt;
        }
        return new String(cbuf, 0, cndx);
    }

    public static String readUTF8(final InputStream is, final int len) throws IOException {
        final char[] cbuf = new char[len];
        int cndx = 0;
        for (int cnt = 0; cnt < len;) {
            // DataInput.readByte throws at end of input, but here a -1 from read() ends the loop
            // and returns the characters decoded so far.
            final int ch1 = is.read();
            if (ch1 >= 0 && ch1 <= 127) {
                ++cnt;
                cbuf[cndx++] = (char) ch1;
            } else if (ch1 >= 192 && ch1 <= 223) {
                cnt += 2;
                final int ch2 = is.read();
                cbuf[cndx++] = (char) (((ch1 & 0x1F) << 6) | ((ch2 & 0x3F) << 0));
            } else if (ch1 >= 224 && ch1 <= 239) {
                cnt += 3;
                final int ch2 = is.read();
                final int ch3 = is.read();
                cbuf[cndx++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
            } else if (ch1 < 0)
                break;
            else
                ++cnt;
        }
        return new String(cbuf, 0, cndx);
    }

    public static String readUTF8(final byte[] buf, final int offset, final int len) {
        final char[] cbuf = new char[len];
        int cndx = 0;
        for (int cnt = 0; cnt < len;) {
            // Here cnt is the read index and moves forward as each byte is taken, so bytes outside
            // the three lead ranges are skipped without output.
            final int ch1 = buf[offset + (cnt++)] & 0xFF;
            if (ch1 >= 0 && ch1 <= 127)
                cbuf[cndx++] = (char) ch1;
            else if (ch1 >= 192 && ch1 <= 223) {
                final int ch2 = buf[offset + (cnt++)] & 0xFF;
                cbuf[cndx++] = (char) (((ch1 & 0x1F) << 6) | ((ch2 & 0x3F) << 0));
            } else if (ch1 >= 224 && ch1 <= 239) {
                final int ch2 = buf[offset + (cnt++)] & 0xFF;
                final int ch3 = buf[offset + (cnt++)] & 0xFF;
                cbuf[cndx++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
            }
        }
        return new String(cbuf, 0, cndx);
    }

    /**
     * Counts bytes per char: 0x0001..0x007F is one byte, above 0x07FF is three, and anything else,
     * including 0x0000, is two. E.g. "aé€" gives 1 + 2 + 3 = 6, a surrogate pair counts 3 + 3, and
     * null gives 0.
     */
    public static int calculateUTF8ByteLength(final String str) {
        if (str == null)
            return 0;

        int cnt = 0;
        final int n = str.length();
        for (int i = 0; i < n; ++i) {
            final char c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                cnt += 1;
            else if (c > 0x07FF)
                cnt += 3;
            else
                cnt += 2;
        }

        return cnt;
    }

    /**
     * Encodes each char on its own, with 0x0000..0x007F as one byte, so a surrogate pair becomes
     * two 3-byte groups. buf must have room for the whole output. Returns the bytes written, or 0
     * for null.
     */
    public static int writeUTF8(final byte[] buf, final int offset, final String str) {
        if (str == null)
            return 0;

        int ndx = offset;
        final int n = str.length();
        for (int i = 0; i < n; ++i) {
            final char c = str.charAt(i);
            if (c >= 0x0000 && c <= 0x007F)
                buf[ndx++] = (byte) c;
            else if (c > 0x07FF) {
                // The top 4 bits go in an 0xE0 lead byte, then two 6-bit groups follow with 0x80
                // markers; e.g. U+20AC gives 0xE2 0x82 0xAC.
                buf[ndx++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                buf[ndx++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                buf[ndx++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            } else {
                buf[ndx++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                buf[ndx++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            }
        }

        return ndx - offset;
    }

    /**
     * Same encoding as the array form, written byte by byte, with the count added up as it goes.
     */
    public static int writeUTF8(final OutputStream os, final String str) throws IOException {
        if (str == null)
            return 0;

        int cnt = 0;
        final int n = str.length();
        for (int i = 0; i < n; ++i) {
            final char c = str.charAt(i);
            if (c >= 0x0000 && c <= 0x007F) {
                ++cnt;
                os.write((byte) c);
            } else if (c > 0x07FF) {
                cnt += 3;
                os.write((byte) (0xE0 | ((c >> 12) & 0x0F)));
                os.write((byte) (0x80 | ((c >> 6) & 0x3F)));
                os.write((byte) (0x80 | ((c >> 0) & 0x3F)));
            } else {
                cnt += 2;
                os.write((byte) (0xC0 | ((c >> 6) & 0x1F)));
                os.write((byte) (0x80 | ((c >> 0) & 0x3F)));
            }
        }
        return cnt;
    }

    public static int writeUTF8(final DataOutput dout, final String str) throws IOException {
        if (str == null)
            return 0;

        int cnt = 0;
        final int n = str.length();
        for (int i = 0; i < n; ++i) {
            final char c = str.charAt(i);
            if (c >= 0x0000 && c <= 0x007F) {
                ++cnt;
                dout.writeByte((byte) c);
            } else if (c > 0x07FF) {
                cnt += 3;
                dout.writeByte((byte) (0xE0 | ((c >> 12) & 0x0F)));
                dout.writeByte((byte) (0x80 | ((c >> 6) & 0x3F)));
                dout.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
            } else {
                cnt += 2;
                dout.writeByte((byte) (0xC0 | ((c >> 6) & 0x1F)));
                dout.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
            }
        }
        return cnt;
    }

    /*
     * Lines.
     */

    public static int readLine(final InputStream is, final byte[] buf) throws IOException {
        int c = -1;
        int len = 0;

        // Reads until CR or end of stream. At a CR the next byte is also consumed, and neither is
        // stored; a lone LF stays in the data. E.g. "AB\r\n" fills A, B and returns 2. An empty
        // line and end of stream at the start both return 0, and buf must hold the longest line.
        while ((c = is.read()) != -1) {
            if (c == CarriageReturn) {
                is.read();
                break;
            } else
                buf[len++] = (byte) c;
        }

        return len;
    }

    /**
     * Cannot be instantiated, since every member is static.
     */
    private IOUtils() {
        super();
    }
}
