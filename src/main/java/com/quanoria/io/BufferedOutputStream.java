/*
 * Collects small writes in a fixed byte array and passes them to the wrapped stream in one call
 * when the array fills, on flush, or just before a large write goes straight through. Every flush
 * empties the buffer first and then flushes the wrapped stream, so bytes reach it in the order
 * they were written.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutputStream extends OutputStream {

    private final OutputStream os;

    private final byte[] buf;
    private int length;

    public BufferedOutputStream(final OutputStream os) {
        this(os, 32*1024);
    }

    public BufferedOutputStream(final OutputStream os, final int size) {
        this(os, new byte[size]);
    }

    public BufferedOutputStream(final OutputStream os, final byte[] buf) {
        this.os = os;
        this.buf = buf;

        // init
        this.length = 0;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(final int b) throws IOException {
        if (length >= buf.length) {
            flush();
        }
        buf[length++] = (byte) b;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Only a chunk smaller than a quarter of the buffer that also fits is copied in. With the
        // default 32 KiB buffer, a 1000-byte write is buffered but an 8192-byte write is not.
        if (len < buf.length/4 && length + len < buf.length) {
            System.arraycopy(b, off, buf, length, len);
            length += len;
        } else {
            flush();
            os.write(b, off, len);
        }
    }

    public void flush() throws IOException {
        if (length > 0) {
            os.write(buf, 0, length);
            length = 0;
        }
        os.flush();
    }

    public void close() throws IOException {
        flush();
        os.close();
    }
}
