/*
 * Base output stream for seekable targets: subclasses report the write position and move it with
 * seek.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class RandomAccessOutputStream extends OutputStream {

    // RandomAccessOutputStream

    public abstract long getPosition() throws IOException;

    public boolean markSupported() {
        return true;
    }

    public abstract void seek(final long pos) throws IOException;
}
