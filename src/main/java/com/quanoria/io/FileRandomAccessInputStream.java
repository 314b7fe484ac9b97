/*
 * Reads a RandomAccessFile as a RandomAccessInputStream. It keeps its own position counter
 * alongside the file pointer and updates it on each read, skip and seek. The file length is
 * captured once at construction. mark and reset store an absolute position and return to it
 * through seek.
 */
package com.quanoria.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileRandomAccessInputStream extends RandomAccessInputStream {

	private final RandomAccessFile raf;
	private final long length;

	private long mark = 0;
	private long position = 0;

	public FileRandomAccessInputStream(final RandomAccessFile raf) throws IOException {
		this.raf = raf;
		this.length = raf.length();
	}

	public FileRandomAccessInputStream(final RandomAccessFile raf, final long mark) throws IOException {
		this(raf);

		// The starting mark also becomes the initial position. seek returns early when the
		// position already equals it, so a mark of 0 issues no file seek.
		seek(this.mark = mark);
	}

	public FileRandomAccessInputStream(final File file, final long mark) throws IOException {
		this(new RandomAccessFile(file, "r"), mark);
	}

	public FileRandomAccessInputStream(final String file) throws IOException {
		this(new File(file), 0);
	}

	public FileRandomAccessInputStream(final File file) throws IOException {
		this(file, 0);
	}

	public int available() throws IOException {
		// The cached length is used unless it was 0 at construction, in which case the file is
		// asked for its length again.
		return available(((this.length > 0)?this.length:this.raf.length())-this.position);
	}

	public int read() throws IOException {
		final int b = this.raf.read();
		if (b >= 0) {
			this.position += 1;
		}
		return b;
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int read = this.raf.read(b, off, len);
		if (read > 0) {
			this.position += read;
		}
		return read;
	}

	public long skip(final long n) throws IOException {
		// n is not clamped. RandomAccessFile allows its pointer past the end, and the full n is
		// returned even then.
		this.position += n;
		this.raf.seek(this.position);
		return n;
	}

	public void mark(final int readlimit) {
		this.mark = this.position;
	}

	public void reset() throws IOException {
		seek(this.mark);
	}

	public void close() throws IOException {
		try {
			this.raf.close();
		} catch (final IOException e) {
			// The rethrown exception carries only the original message, not the original exception
			// as its cause.
			throw new IOException(e.getMessage());
		}
	}

	// RandomAccessInputStream

	public long getPosition() throws IOException {
        return position;
    }

    public long getLength() throws IOException {
        return length;
    }

	public void seek(final long pos) throws IOException {
		if (this.position == pos) {
			return;
		}

		this.raf.seek(pos);
		this.position = pos;
	}
}
