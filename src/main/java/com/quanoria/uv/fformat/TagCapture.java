/*
 * Holds at most one pending tag of a single type taken from a tag stream, so a merge loop can
 * compare timestamps across two streams and write the earlier tag first. onTag stores the body and
 * timestamp, hasPending reports whether a tag is held, and writeTo emits it and clears the slot.
 */
package com.quanoria.uv.fformat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.quanoria.uv.fformat.support.io.ByteArray;

final class TagCapture extends Flv.TagProcessorAdapter {

    public TagCapture(final int tagType) {
        this.tagType   = tagType;
        this.buffer    = new byte[8 * 1024];
        this.timestamp = -1;
        this.data      = null;
    }

    /*
     * public API
     */

    public final boolean hasPending() {
        return timestamp >= 0;
    }

    public final int getTimestamp() {
        return timestamp;
    }

    public void writeTo(final OutputStream out) throws IOException {
        Flv.writeTag(out, tagType, timestamp, data.data, data.offset, data.length);
        timestamp = -1;
    }

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(int type, int length, int timestamp, final InputStream in) throws IOException  {
        if (tagType != type)
            return;

        this.timestamp = timestamp;
        if (length > buffer.length) {
            byte[] bytes = new byte[length];
            new DataInputStream(in).readFully(bytes, 0, length);
            this.data = new ByteArray(bytes, 0, length);
        }
        else {
            new DataInputStream(in).readFully(buffer, 0, length);
            // This array shares the reusable buffer, so writeTo must run before the next tag of
            // this type is read, or the stored body is overwritten.
            this.data = new ByteArray(buffer, 0, length);
        }

        // video frames of type 5 and above are not captured
        if ((type == 9)
                && (FlvTool.getVideoFrame(data.data[data.offset]) >= 5)) {
            // Clearing the timestamp drops the frame, even though its bytes have already been
            // consumed from the stream.
            this.timestamp = -1;
        }
    }

    /*
     * private
     */

    private final int      tagType;
    private final byte[]   buffer;

    private int            timestamp = -1;
    private ByteArray      data      = null;
}
