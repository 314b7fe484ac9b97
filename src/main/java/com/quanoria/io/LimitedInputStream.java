/*
 * Wraps a stream so that at most a fixed number of bytes can be read or skipped through it,
 * counting down a remaining budget as they go. Once the budget reaches zero, reads report end of
 * stream and the wrapped stream is not read further.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
    private final InputStream is;
    private int available;

    public LimitedInputStream(final InputStream is, final int available) {
        super();
        if (available < 0)
            throw new IllegalArgumentException("Parameter 'available' is negative");
        this.is = is;
        this.available = available;
    }

    // InputStream

    @Override
    public int available() throws IOException {
        return Math.min(this.available, this.is.available());
    }

    @Override
    public int read() throws IOException {
        // Gives -1 once the limit is reached, and otherwise reads from the wrapped stream.
        if (this.available > 0) {
            final int r = this.is.read();
            if (r >= 0)
                --this.available;
            return r;
        }
        return -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // limit reached: report end of stream
        if (this.available <= 0 && len > 0)
            return -1;
        // The request is clamped to the budget; e.g. 5 left and len 8 asks for 5. The budget falls
        // only by the bytes actually returned.
        final int read = this.is.read(b, off, this.available >= len ? len : this.available);
        if (read > 0)
            this.available -= read;
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Clamped the same way, so a skip never goes beyond the remaining budget.
        n = Math.min(n, this.available);
        if (n <= 0L)
            return 0L;
        final long skipped = this.is.skip(n);
        if (skipped > 0L)
            this.available -= skipped;
        return skipped;
    }
}
