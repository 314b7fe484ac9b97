/*
 * Describes a window of a float array by offset and length. Equality and hashing are value-based
 * and cover only the elements inside the window.
 */
package com.quanoria.io;

public final class FloatArray {

	public final float[] array;
	public final int     offset;
	public final int     length;

	public FloatArray(final int size) {
		this(new float[size]);
	}

	public FloatArray(final float[] array) {
		this(array, 0, array.length);
	}

	public FloatArray(final float[] array, final int offset) {
		this(array, offset, array.length);
	}

	public FloatArray(final float[] array, final int offset, final int length) {
		this.array  = array;
		this.offset = offset;
		// The length is clamped to what remains after offset, which the two-argument constructor
		// relies on by passing array.length.
		this.length = Math.min(length, array.length-offset);
	}

	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (!(o instanceof FloatArray)) {
			return false;
		}

		final FloatArray fa = (FloatArray) o;
		if (this.length != fa.length) {
			return false;
		}

		for (int i = 0; i < this.length; i++) {
			// Comparing bit patterns makes NaN equal to NaN and 0.0f differ from -0.0f, which
			// keeps equals consistent with hashCode.
			if (Float.floatToIntBits(this.array[this.offset+i]) != Float.floatToIntBits(fa.array[fa.offset+i])) {
				return false;
			}
		}

		return true;
	}

	public int hashCode() {
		int h = 1;
		for (int i = 0; i < this.length; i++) {
			h = 31*h+Float.floatToIntBits(this.array[this.offset+i]);
		}
		return h;
	}
}
