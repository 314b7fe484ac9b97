package com.quanoria.io;

/**
 * A slice of a byte array: the byte twin of {@link FloatArray}.
 */
public final class ByteArray {

	public final byte[] array;
	public final int     offset;
	public final int     length;

	public ByteArray(final int size) {
		this(new byte[size]);
	}

	public ByteArray(final byte[] array) {
		this(array, 0, array.length);
	}

	public ByteArray(final byte[] array, final int offset) {
		this(array, offset, array.length-offset);
	}

	public ByteArray(final byte[] array, final int offset, final int length) {
		this.array  = array;
		this.offset = offset;
		this.length = length;
	}

	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (!(o instanceof ByteArray)) {
			return false;
		}

		final ByteArray ba = (ByteArray) o;
		if (this.length != ba.length) {
			return false;
		}

		for (int i = 0; i < this.length; i++) {
			if (this.array[this.offset+i] != ba.array[ba.offset+i]) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < this.length; i++) {
			hash = 31*hash+this.array[this.offset+i];
		}

		return hash;
	}
}
