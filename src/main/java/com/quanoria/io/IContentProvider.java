package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple generic <code>OutputStream</code> based content provider interface.
 */
public interface IContentProvider {

    /**
     * Writes the provider's content to os, and stream IOExceptions propagate to the caller.
     */
    void write(OutputStream os) throws IOException;
}
