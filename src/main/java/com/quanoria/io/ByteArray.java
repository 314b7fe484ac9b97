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
		this(array, offset, array.length);
	}

	public ByteArray(final byte[] array, final int offset, final int length) {
		this.array  = array;
		this.offset = offset;
		// The clamp keeps the slice inside the array, as in FloatArray. The two-argument
		// constructor passes array.length, so its slice runs to the end.
		this.length = Math.min(length, array.length-offset);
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
