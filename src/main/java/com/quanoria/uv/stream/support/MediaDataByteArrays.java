/*
 * Holds a payload split over several byte slices as one MediaData, treating them as a single
 * logical sequence. The tag defaults to the first byte of the first slice. write walks the slices
 * to copy a range that may cross slice borders.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArraysInputStream;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataByteArrays extends MediaData {

  private static final long serialVersionUID = 1L;

  public final int tag;
  public final ByteArray[] payload;

  public MediaDataByteArrays(final int rtime, final ByteArray[] payload) {
    // Uses -1 as the timestamp.
    this(rtime, -1, payload);
  }

  public MediaDataByteArrays(final int rtime, final long timestamp, final ByteArray[] payload) {
    // The tag is the first byte of payload[0], read unsigned, so the array needs at least one
    // slice.
    this(rtime, timestamp, payload[0].array[payload[0].offset] & 0xff, payload);
  }

  public MediaDataByteArrays(final int rtime, final long timestamp, final int tag, final ByteArray[] payload) {
    super(rtime, timestamp);

    this.tag = tag;
    this.payload = payload;
  }

  public int size() {
    // Narrows the long from ByteArrayUtils.size to int.
    return (int) ByteArrayUtils.size(this.payload);
  }

  public int tag() {
    return this.tag;
  }

  public InputStream read() throws IOException {
    return new ByteArraysInputStream(this.payload);
  }

  public int write(final OutputStream os, final int offset, final int length) throws IOException {
    // off tracks the logical start of the current slice until the range begins, then is pinned to
    // offset; len counts the bytes written so far.
    int off = 0;
    int len = 0;

    for (final ByteArray payload : this.payload)
      if (off < offset) {
        // Gives the bytes of this slice at or past offset. For two slices of 5 with offset 7, the
        // first gives -2 and is skipped, making off 5. The second gives 3 and writes from its
        // index 2.
        final int payloadOverlappedLength = off + payload.length - offset;

        if (payloadOverlappedLength > 0) {
          final int payloadLength = Math.min(payloadOverlappedLength, length - len);

          os.write(payload.array, payload.offset + offset - off, payloadLength);

          // Pinning off to offset sends every later slice to the else branch, which copies from
          // the slice start.
          off = offset;

          len += payloadLength;

          if (len == length)
            break;
        }
        else
          off += payload.length;
      }
      else {
        // Copies whole slices, cutting the last one to the bytes still owed.
        final int payloadLength = Math.min(payload.length, length - len);

        os.write(payload.array, payload.offset, payloadLength);

        len += payloadLength;

        if (len == length)
          break;
      }

    // This is less than length when the slices run out first.
    return len;
  }

}
