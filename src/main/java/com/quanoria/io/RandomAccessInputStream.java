/*
 * Base input stream for seekable sources: subclasses supply position and seek, and may override
 * the length, which is -1 by default; mark is reported as supported.
 */
package com.quanoria.io;

import com.quanoria.Argument;

import java.io.IOException;
import java.io.InputStream;

public abstract class RandomAccessInputStream extends InputStream {

    // RandomAccessInputStream

    public long getLength() throws IOException {
        return (-1L);
    }

    public abstract long getPosition() throws IOException;

    // InputStream

    @Override
    public boolean markSupported() {
        return true;
    }

    public abstract void seek(long pos) throws IOException;

    // Static

    public static int available(final long available) {
        // Clamps a long count to int for available(); e.g. 3,000,000,000 gives Integer.MAX_VALUE.
        return available > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) available;
    }

    public static void checkSeekPosition(final long pos, final long length) {
        Argument.assertNotInRange("pos", pos, 0, length - 1);
    }
}
