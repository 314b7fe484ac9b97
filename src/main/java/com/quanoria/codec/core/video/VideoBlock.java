/*
 * Static helpers that move 8-bit samples between row-major planes, where a sample at column c and
 * row r sits at index r * width + c. Some methods copy blocks, with or without edge clamping, or
 * average two sources and interpolate at half-sample positions. Others write int blocks back into
 * a picture through MathX.clip3_0_255b, fill a block with one value, or form sample differences.
 * The rest read the row above or the column left of a block, as values or as a sum. The class
 * holds no state, and bytes are read with & 0xff so they count as 0..255; callers must keep every
 * unclamped index inside its array.
 */
package com.quanoria.codec.core.video;

import com.quanoria.MathX;

/**
 * Final, and its only constructor is private, so it is used only through its static methods.
 */
public final class VideoBlock {

	/**
	 * Clamps source and destination coordinates alike, so positions outside a plane reuse its
	 * border samples. For example, with x0 = -2 the first three columns all read column 0. Clamped
	 * destination positions can repeat, and then a later write overwrites an earlier one on the
	 * same edge sample.
	 */
	public static void copy(final int x0, final int y0, final byte[] d0, final int dw0, final int dh0,
		final int x1, final int y1, final byte[] d1, final int dw1, final int dh1,
		final int bw, final int bh)
	{
		for (int dy = 0; dy < bh; dy++) {
			// The row is clamped once per block row. Only the column is clamped inside the inner
			// loop.
			final int _off0 = clamp(y0 + dy, 0, dh0 - 1) * dw0;
			final int _off1 = clamp(y1 + dy, 0, dh1 - 1) * dw1;

			for (int dx = 0; dx < bw; dx++) {
				d1[_off1 + clamp(x1 + dx, 0, dw1 - 1)] = d0[_off0 + clamp(x0 + dx, 0, dw0 - 1)];
			}
		}
	}

	/**
	 * Fills block as a packed blockSize x blockSize array, so block must hold at least blockSize *
	 * blockSize entries. Source positions past an edge repeat the edge sample: x0 = 8, dw0 = 10
	 * and blockSize = 4 read columns 8, 9, 9, 9.
	 */
	public static void copyToSquareBlock(final int x0, final int y0, final byte[] d0, final int dw0, final int dh0,
		final byte[] block, final int blockSize)
	{
		// The clamp limits are worked out once, outside the loops.
		final int dh0_1 = dh0 - 1;
		final int dw0_1 = dw0 - 1;

		for (int dy = 0; dy < blockSize; dy++) {
			final int off0 = clamp(y0 + dy, 0, dh0_1) * dw0;
			final int off1 = dy * blockSize;

			for (int dx = 0; dx < blockSize; dx++) {
				block[off1 + dx] = d0[off0 + clamp(x0 + dx, 0, dw0_1)];
			}
		}
	}

	/**
	 * Copies without clamping, so both regions must lie inside their arrays, or System.arraycopy
	 * throws IndexOutOfBoundsException. srcWidth and dstWidth are only row strides and may differ.
	 */
	public static void copy(final byte[] src, int srcOffset, final int srcWidth,
		final byte[] dst, int dstOffset, final int dstWidth,
		final int blockSize)
	{
		for (int i = 0; i < blockSize; i++) {
			System.arraycopy(src, srcOffset, dst, dstOffset, blockSize);
			srcOffset += srcWidth;
			dstOffset += dstWidth;
		}
	}

	// averages two sources: (A+B+1)>>1
	public static void copy(final byte[] src0, int src0Offset, final int src0Width,
		final byte[] src1, int src1Offset, final int src1Width,
		final byte[] dst, int dstOffset, final int dstWidth,
		final int blockWidth, final int blockHeight)
	{
		// The +1 makes exact halves round up, so 3 and 4 give (7 + 1) >> 1 = 4. Masking first
		// stops a byte such as -1 from counting as negative; it counts as 255.
		for (int y = 0; y < blockHeight; y++) {
			for (int x = 0; x < blockWidth; x++) {
				dst[dstOffset + x] =
					(byte) (((src0[src0Offset + x] & 0xff) + (src1[src1Offset + x] & 0xff) + 1) >> 1);
			}

			src0Offset += src0Width;
			src1Offset += src1Width;
			dstOffset += dstWidth;
		}
	}

	/**
	 * Averages each sample with the one hor columns right and ver rows down, so (1, 0) gives
	 * horizontal half positions and (0, 1) vertical ones. The source must reach offset samples
	 * past the block's last row and column.
	 */
	public static void copyWithOneHalfPixelInterpolation(
		final byte[] src, int srcOffset, final int srcWidth,
		final byte[] dst, int dstOffset, final int dstWidth,
		final int hor, final int ver,
		final int blockSize)
	{
		// bilinear interpolation: (A+B+1)>>1

		final int offset = ver * srcWidth + hor;

		// Each row advances both offsets by their own stride, so the second sample keeps the same
		// fixed distance from the first.
		for (int y = 0; y < blockSize; y++) {
			for (int x = 0; x < blockSize; x++) {
				dst[dstOffset + x] =
					(byte) (((src[srcOffset + x] & 0xff) + (src[srcOffset + offset + x] & 0xff) + 1) >> 1);
			}

			srcOffset += srcWidth;
			dstOffset += dstWidth;
		}
	}

	/**
	 * Builds a 16 x 16 block in which each sample is the rounded mean of a 2 x 2 square taken from
	 * two source rows. For example, 10, 12, 14 and 16 give (52 + 2) >> 2 = 13. It reads 17 source
	 * rows of 16 columns each, starting at offset.
	 */
	public static void copyWithTwoHalfPixelInterpolation16(
		final byte[] src, final int offset, final int srcWidth,
		final byte[] dst, int dstOffset, final int dstWidth)
	{
		// bilinear interpolation: (A+B+C+D+2)>>2

		int foff = offset;
		// soff follows the row just below foff.
		int soff = offset + srcWidth;

		// The loop is unrolled: the first 16 reads take row i, the next 16 take row i + 1.
		for (int i = 0; i < 16; i++) {
			final int x10 = src[foff] & 0xff;
			foff++;
			final int x11 = src[foff] & 0xff;
			foff++;
			final int x12 = src[foff] & 0xff;
			foff++;
			final int x13 = src[foff] & 0xff;
			foff++;
			final int x14 = src[foff] & 0xff;
			foff++;
			final int x15 = src[foff] & 0xff;
			foff++;
			final int x16 = src[foff] & 0xff;
			foff++;
			final int x17 = src[foff] & 0xff;
			foff++;
			final int x18 = src[foff] & 0xff;
			foff++;
			final int x19 = src[foff] & 0xff;
			foff++;
			final int x110 = src[foff] & 0xff;
			foff++;
			final int x111 = src[foff] & 0xff;
			foff++;
			final int x112 = src[foff] & 0xff;
			foff++;
			final int x113 = src[foff] & 0xff;
			foff++;
			final int x114 = src[foff] & 0xff;
			foff++;
			final int x115 = src[foff] & 0xff;

			final int x20 = src[soff] & 0xff;
			soff++;
			final int x21 = src[soff] & 0xff;
			soff++;
			final int x22 = src[soff] & 0xff;
			soff++;
			final int x23 = src[soff] & 0xff;
			soff++;
			final int x24 = src[soff] & 0xff;
			soff++;
			final int x25 = src[soff] & 0xff;
			soff++;
			final int x26 = src[soff] & 0xff;
			soff++;
			final int x27 = src[soff] & 0xff;
			soff++;
			final int x28 = src[soff] & 0xff;
			soff++;
			final int x29 = src[soff] & 0xff;
			soff++;
			final int x210 = src[soff] & 0xff;
			soff++;
			final int x211 = src[soff] & 0xff;
			soff++;
			final int x212 = src[soff] & 0xff;
			soff++;
			final int x213 = src[soff] & 0xff;
			soff++;
			final int x214 = src[soff] & 0xff;
			soff++;
			final int x215 = src[soff] & 0xff;

			dst[dstOffset] = (byte) ((x10 + x11 + x20 + x21 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x11 + x12 + x21 + x22 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x12 + x13 + x22 + x23 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x13 + x14 + x23 + x24 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x14 + x15 + x24 + x25 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x15 + x16 + x25 + x26 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x16 + x17 + x26 + x27 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x17 + x18 + x27 + x28 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x18 + x19 + x28 + x29 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x19 + x110 + x29 + x210 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x110 + x111 + x210 + x211 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x111 + x112 + x211 + x212 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x112 + x113 + x212 + x213 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x113 + x114 + x213 + x214 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x114 + x115 + x214 + x215 + 2) >> 2);
			dstOffset++;
			// The right column uses column 15 twice instead of reading a 17th column. (2a + 2b +
			// 2) >> 2 equals (a + b + 1) >> 1, so this sample is just the vertical average.
			dst[dstOffset] = (byte) ((x115 + x115 + x215 + x215 + 2) >> 2);

			// Each offset moved forward 15 times in this row, because the last read and write skip
			// the increment. Adding stride - 15 therefore puts them at the start of the next row.
			foff += srcWidth - 15;
			soff += srcWidth - 15;
			dstOffset += dstWidth - 15;
		}
	}

	/**
	 * The 8 x 8 form of the 16-sample version: 9 source rows of 8 columns, each output the rounded
	 * mean of a 2 x 2 square.
	 */
	public static void copyWithTwoHalfPixelInterpolation8(
		final byte[] src, final int offset, final int srcWidth,
		final byte[] dst, int dstOffset, final int dstWidth)
	{
		// bilinear interpolation: (A+B+C+D+2)>>2

		int foff = offset;
		int soff = offset + srcWidth;

		for (int i = 0; i < 8; i++) {
			final int x10 = src[foff] & 0xff;
			foff++;
			final int x11 = src[foff] & 0xff;
			foff++;
			final int x12 = src[foff] & 0xff;
			foff++;
			final int x13 = src[foff] & 0xff;
			foff++;
			final int x14 = src[foff] & 0xff;
			foff++;
			final int x15 = src[foff] & 0xff;
			foff++;
			final int x16 = src[foff] & 0xff;
			foff++;
			final int x17 = src[foff] & 0xff;

			final int x20 = src[soff] & 0xff;
			soff++;
			final int x21 = src[soff] & 0xff;
			soff++;
			final int x22 = src[soff] & 0xff;
			soff++;
			final int x23 = src[soff] & 0xff;
			soff++;
			final int x24 = src[soff] & 0xff;
			soff++;
			final int x25 = src[soff] & 0xff;
			soff++;
			final int x26 = src[soff] & 0xff;
			soff++;
			final int x27 = src[soff] & 0xff;

			dst[dstOffset] = (byte) ((x10 + x11 + x20 + x21 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x11 + x12 + x21 + x22 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x12 + x13 + x22 + x23 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x13 + x14 + x23 + x24 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x14 + x15 + x24 + x25 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x15 + x16 + x25 + x26 + 2) >> 2);
			dstOffset++;
			dst[dstOffset] = (byte) ((x16 + x17 + x26 + x27 + 2) >> 2);
			dstOffset++;
			// As in the 16 case, the right edge repeats column 7, so this is the vertical average
			// of that column.
			dst[dstOffset] = (byte) ((x17 + x17 + x27 + x27 + 2) >> 2);

			// Seven increments this row, so stride - 7 reaches the next row start.
			foff += srcWidth - 7;
			soff += srcWidth - 7;
			dstOffset += dstWidth - 7;
		}
	}

	/**
	 * Writes the 16 prediction values, row by row, into the 4 x 4 block at (x, y). Each value
	 * becomes a byte through MathX.clip3_0_255b.
	 */
	public static void copy4x4(final byte[] pic, final int x, final int y, final int width, final int[] prediction) {
		// After the fourth write, poff is at column x + 3. Adding width - 4, then the next
		// pre-increment, gives (y + 1) * width + x.
		final int dw = width - 4;

		// Starts one sample early because every write is preceded by an increment.
		int poff = y * width + x - 1;

		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[0]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[1]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[2]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[3]);
		poff += dw;

		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[4]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[5]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[6]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[7]);
		poff += dw;

		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[8]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[9]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[10]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[11]);
		poff += dw;

		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[12]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[13]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[14]);
		poff++;
		pic[poff] = MathX.clip3_0_255b(prediction[15]);
	}

	/**
	 * Takes 64 block values in row-major order and stores them through MathX.clip3_0_255b into the
	 * 8 x 8 area at (x, y).
	 */
	public static void copy8x8(final byte[] pic, final int x, final int y, final int width, final int[] block) {
		// boff starts at -1 and is incremented before each read. It is not reset per row, so it
		// runs from 0 to 63 across all eight rows.
		int boff = -1;

		for (int iy = 0; iy < 8; iy++) {
			int poff = (y + iy) * width + x - 1;

			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
		}
	}

	// writes to every second picture row
	public static void copy8x8_interlaced(final byte[] pic, final int x, final int y, final int width, final int[] block) {
		int boff = -1;

		// Rows y, y + 2, ..., y + 14 are written, so the picture needs at least y + 15 rows. The
		// rows between are untouched, and block is still read as eight packed rows.
		for (int iy = 0; iy < 16; iy += 2) {
			int poff = (y + iy) * width + x - 1;

			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
		}
	}

	/**
	 * Stores v unchanged into all 64 samples. No conversion applies because v is already a byte.
	 */
	public static void copy8x8(final byte[] pic, final int x, final int y, final int width, final byte v) {
		for (int iy = 0; iy < 8; iy++) {
			int poff = (y + iy) * width + x - 1;

			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
		}
	}

	/**
	 * Fills eight rows with v, stepping two picture rows at a time from y to y + 14.
	 */
	public static void copy8x8_interlaced(final byte[] pic, final int x, final int y, final int width, final byte v) {
		for (int iy = 0; iy < 16; iy += 2) {
			int poff = (y + iy) * width + x - 1;

			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
			poff++;
			pic[poff] = v;
		}
	}

	/**
	 * Takes 256 block values in row-major order into the 16 x 16 area at (x, y). boff runs from 0
	 * to 255 across rows.
	 */
	public static void copy16x16(final byte[] pic, final int x, final int y, final int width, final int[] block) {
		int boff = -1;

		for (int iy = 0; iy < 16; iy++) {
			int poff = (y + iy) * width + x - 1;

			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
			poff++;
			boff++;
			pic[poff] = MathX.clip3_0_255b(block[boff]);
		}
	}

	/**
	 * Expects min <= max. clamp(-3, 0, 9) = 0 and clamp(12, 0, 9) = 9. If min > max, a value below
	 * min still returns min.
	 */
	public static int clamp(final int v, final int min, final int max) {
		return (v < min) ? min : ((v > max) ? max : v);
	}

	// reads a bw x bh block of unsigned samples into block
	public static int[] xxx(final int[] block, final int bw, final int bh, final int x0, final int y0, final byte[] d0, final int dw0) {
		// No clamping is done, so the area must lie inside d0. The block is packed at stride bw,
		// and the same array is returned.
		for (int dy = 0; dy < bh; dy++) {
			final int off = dy * bw;
			final int off0 = (y0 + dy) * dw0 + x0;

			for (int dx = 0; dx < bw; dx++) {
				block[off + dx] = d0[off0 + dx] & 0xff;
			}
		}
		return block;
	}

	/**
	 * Stores d1 minus d0 per sample, packed at stride bw, so results range from -255 to 255. For
	 * example, d1 = 10 and d0 = 200 give -190. Both areas are read without clamping.
	 */
	public static int[] diff(final int x0, final int y0, final byte[] d0, final int dw0, final int x1, final int y1, final byte[] d1, final int dw1, final int[] block, final int bw, final int bh) {
		for (int dy = 0; dy < bh; dy++) {
			final int off = dy * bw;
			final int off0 = (y0 + dy) * dw0 + x0;
			final int off1 = (y1 + dy) * dw1 + x1;

			for (int dx = 0; dx < bw; dx++) {
				block[off + dx] = (d1[off1 + dx] & 0xff) - (d0[off0 + dx] & 0xff);
			}
		}
		return block;
	}

	// 4:2:0
	public static void copyYCbCr420Macroblock(final byte[][] ycbcr, final byte[][] ref, final int x, final int y, final int width) {
		// Copies one 16 x 16 block of plane 0 from ref to ycbcr at the same offsets. Both sets of
		// planes must therefore share the same layout.
		final byte[] ref0 = ref[0];
		final byte[] ycbcr0 = ycbcr[0];

		for (int dy = 0; dy < 16; dy++) {
			final int off = (y + dy) * width + x;
			System.arraycopy(ref0, off, ycbcr0, off, 16);
		}

		final byte[] ref1 = ref[1];
		final byte[] ref2 = ref[2];
		final byte[] ycbcr1 = ycbcr[1];
		final byte[] ycbcr2 = ycbcr[2];

		for (int dy = 0; dy < 8; dy++) {
			// Planes 1 and 2 are half width and half height, so x, y and width are halved. With x
			// = 32, y = 16 and width = 64, row dy starts at (8 + dy) * 32 + 16.
			final int off = ((y >> 1) + dy) * (width >> 1) + (x >> 1);

			System.arraycopy(ref1, off, ycbcr1, off, 8);
			System.arraycopy(ref2, off, ycbcr2, off, 8);
		}
	}

	/**
	 * Reads columns x to x + 3 of row y - 1, so y must be at least 1. poff starts one sample early
	 * to suit the pre-increments.
	 */
	public static int[] getTopNeighbours4(final int[] top, final byte[] pic, final int x, final int y, final int width) {
		int poff = (y - 1) * width + x - 1;

		poff++;
		top[0] = pic[poff] & 0xff;
		poff++;
		top[1] = pic[poff] & 0xff;
		poff++;
		top[2] = pic[poff] & 0xff;
		poff++;
		top[3] = pic[poff] & 0xff;

		return top;
	}

	/**
	 * Reads five samples, one column past a 4-wide block, from row y - 1.
	 */
	public static int[] getTopNeighbours5(final int[] top, final byte[] pic, final int x, final int y, final int width) {
		int poff = (y - 1) * width + x - 1;

		poff++;
		top[0] = pic[poff] & 0xff;
		poff++;
		top[1] = pic[poff] & 0xff;
		poff++;
		top[2] = pic[poff] & 0xff;
		poff++;
		top[3] = pic[poff] & 0xff;
		poff++;
		top[4] = pic[poff] & 0xff;

		return top;
	}

	/**
	 * Reads columns x to x + 7 of row y - 1.
	 */
	public static int[] getTopNeighbours8(final int[] top, final byte[] pic, final int x, final int y, final int width) {
		int poff = (y - 1) * width + x - 1;

		poff++;
		top[0] = pic[poff] & 0xff;
		poff++;
		top[1] = pic[poff] & 0xff;
		poff++;
		top[2] = pic[poff] & 0xff;
		poff++;
		top[3] = pic[poff] & 0xff;
		poff++;
		top[4] = pic[poff] & 0xff;
		poff++;
		top[5] = pic[poff] & 0xff;
		poff++;
		top[6] = pic[poff] & 0xff;
		poff++;
		top[7] = pic[poff] & 0xff;

		return top;
	}

	/**
	 * Reads columns x to x + 15 of row y - 1 into top[0..15].
	 */
	public static int[] getTopNeighbours16(final int[] top, final byte[] pic, final int x, final int y, final int width) {
		int poff = (y - 1) * width + x - 1;

		poff++;
		top[0] = pic[poff] & 0xff;
		poff++;
		top[1] = pic[poff] & 0xff;
		poff++;
		top[2] = pic[poff] & 0xff;
		poff++;
		top[3] = pic[poff] & 0xff;
		poff++;
		top[4] = pic[poff] & 0xff;
		poff++;
		top[5] = pic[poff] & 0xff;
		poff++;
		top[6] = pic[poff] & 0xff;
		poff++;
		top[7] = pic[poff] & 0xff;
		poff++;
		top[8] = pic[poff] & 0xff;
		poff++;
		top[9] = pic[poff] & 0xff;
		poff++;
		top[10] = pic[poff] & 0xff;
		poff++;
		top[11] = pic[poff] & 0xff;
		poff++;
		top[12] = pic[poff] & 0xff;
		poff++;
		top[13] = pic[poff] & 0xff;
		poff++;
		top[14] = pic[poff] & 0xff;
		poff++;
		top[15] = pic[poff] & 0xff;

		return top;
	}

	/**
	 * Loop form for any n; top must hold at least n entries. When n is 0, top is returned
	 * untouched.
	 */
	public static int[] getTopNeighbours(final int[] top, final byte[] pic, final int x, final int y, final int width, final int n) {
		int poff = (y - 1) * width + x;

		for (int i = 0; i < n; i++) {
			top[i] = pic[poff + i] & 0xff;
		}
		return top;
	}

	/**
	 * Sums 16 samples above the block, so the result is at most 16 * 255 = 4080.
	 */
	public static int getTopNeighbours16Sum(final byte[] pic, final int x, final int y, final int width) {
		int sum = 0;

		int i = (y - 1) * width + x;
		final int n = i + 16;
		for (; i < n; i++) {
			sum += pic[i] & 0xff;
		}
		return sum;
	}

	/**
	 * Sums n samples of row y - 1 from column x; when n is 0 the sum is 0.
	 */
	public static int getTopNeighboursSum(final byte[] pic, final int x, final int y, final int width, final int n) {
		int sum = 0;

		int i = (y - 1) * width + x;
		final int in = i + n;
		for (; i < in; i++) {
			sum += pic[i] & 0xff;
		}
		return sum;
	}

	/**
	 * Reads column x - 1 for rows y to y + 3, stepping one row at a time. With x = 0 the index
	 * lands on the last sample of the row before, so x must be at least 1.
	 */
	public static int[] getLeftNeighbours4(final int[] left, final byte[] pic, final int x, final int y, final int width) {
		int poff = y * width + x - 1;

		left[0] = pic[poff] & 0xff;
		poff += width;
		left[1] = pic[poff] & 0xff;
		poff += width;
		left[2] = pic[poff] & 0xff;
		poff += width;
		left[3] = pic[poff] & 0xff;

		return left;
	}

	/**
	 * Reads column x - 1 for rows y to y + 7.
	 */
	public static int[] getLeftNeighbours8(final int[] left, final byte[] pic, final int x, final int y, final int width) {
		int poff = y * width + x - 1;

		left[0] = pic[poff] & 0xff;
		poff += width;
		left[1] = pic[poff] & 0xff;
		poff += width;
		left[2] = pic[poff] & 0xff;
		poff += width;
		left[3] = pic[poff] & 0xff;
		poff += width;
		left[4] = pic[poff] & 0xff;
		poff += width;
		left[5] = pic[poff] & 0xff;
		poff += width;
		left[6] = pic[poff] & 0xff;
		poff += width;
		left[7] = pic[poff] & 0xff;

		return left;
	}

	/**
	 * Reads column x - 1 for rows y to y + 15 into left[0..15].
	 */
	public static int[] getLeftNeighbours16(final int[] left, final byte[] pic, final int x, final int y, final int width) {
		int poff = y * width + x - 1;

		left[0] = pic[poff] & 0xff;
		poff += width;
		left[1] = pic[poff] & 0xff;
		poff += width;
		left[2] = pic[poff] & 0xff;
		poff += width;
		left[3] = pic[poff] & 0xff;
		poff += width;
		left[4] = pic[poff] & 0xff;
		poff += width;
		left[5] = pic[poff] & 0xff;
		poff += width;
		left[6] = pic[poff] & 0xff;
		poff += width;
		left[7] = pic[poff] & 0xff;
		poff += width;
		left[8] = pic[poff] & 0xff;
		poff += width;
		left[9] = pic[poff] & 0xff;
		poff += width;
		left[10] = pic[poff] & 0xff;
		poff += width;
		left[11] = pic[poff] & 0xff;
		poff += width;
		left[12] = pic[poff] & 0xff;
		poff += width;
		left[13] = pic[poff] & 0xff;
		poff += width;
		left[14] = pic[poff] & 0xff;
		poff += width;
		left[15] = pic[poff] & 0xff;

		return left;
	}

	/**
	 * The loop moves poff down one row per entry; left must hold at least n entries.
	 */
	public static int[] getLeftNeighbours(final int[] left, final byte[] pic, final int x, final int y, final int width, final int n) {
		for (int i = 0, poff = y * width + x - 1; i < n; i++, poff += width) {
			left[i] = pic[poff] & 0xff;
		}
		return left;
	}

	/**
	 * The loop bound is 16 rows past the start, so exactly 16 samples are summed, at most 4080.
	 */
	public static int getLeftNeighbours16Sum(final byte[] pic, final int x, final int y, final int width) {
		int sum = 0;

		int i = y * width + x - 1;
		final int n = i + 16 * width;
		for (; i < n; i += width) {
			sum += pic[i] & 0xff;
		}
		return sum;
	}

	/**
	 * Sums n samples down column x - 1 from row y; when n is 0 the sum is 0.
	 */
	public static int getLeftNeighboursSum(final byte[] pic, final int x, final int y, final int width, final int n) {
		int sum = 0;

		int i = y * width + x - 1;
		final int in = i + n * width;
		for (; i < in; i += width) {
			sum += pic[i] & 0xff;
		}
		return sum;
	}

	/**
	 * Private, so no instances can be made.
	 */
	private VideoBlock() {

	}
}
