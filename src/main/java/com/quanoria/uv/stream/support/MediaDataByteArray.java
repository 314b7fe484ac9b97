/*
 * Wraps one slice of a byte buffer as a MediaData and exposes it through size, read and write. The
 * tag is the slice's first byte unless the caller passes one explicitly.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaDataByteArray extends MediaData {

  private static final long serialVersionUID = 1L;

  public final int tag;
  public final ByteArray payload;

  public MediaDataByteArray(final int rtime, final ByteArray payload) {
    super(rtime);

    this.payload = payload;
    // Masked with 0xff so the tag is read unsigned, 0 to 255: a byte of -1 gives 255.
    this.tag = payload.array[payload.offset] & 0xff;
  }

  public MediaDataByteArray(final int rtime, final byte[] payload) {
    this(rtime, new ByteArray(payload));
  }

  public MediaDataByteArray(final int rtime, final long timestamp, final ByteArray payload) {
    super(rtime, timestamp);

    this.payload = payload;
    this.tag = payload.array[payload.offset] & 0xff;
  }

  public MediaDataByteArray(final ByteArray payload) {
    // Passes 0 for both rtime and timestamp to the timestamped constructor.
    this(0, 0, payload);
  }

  public MediaDataByteArray(final int rtime, final long timestamp, final int tag, final ByteArray payload) {
    super(rtime, timestamp);

    this.payload = payload;
    this.tag = tag;
  }

  public int size() {
    return this.payload.length;
  }

  public int tag() {
    return this.tag;
  }

  public InputStream read() throws IOException {
    return new ByteArrayInputStream(this.payload);
  }

  public int write(final OutputStream os, final int offset, int length) throws IOException {
    // Clamps the count to the bytes left after offset, which counts from the slice start and not
    // from the backing array. For a slice of length 10, offset 4 and a requested 100, it writes 6
    // bytes and returns 6.
    length = Math.min(payload.length - offset, length);

    os.write(payload.array, payload.offset + offset, length);

    return length;
  }

}
