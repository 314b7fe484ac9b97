/*
 * Stores a YCbCr picture as three byte planes (index 0 luma, 1 Cb, 2 Cr) and fills them from raw
 * packed or planar buffers, or from a VideoFrame's packed int RGB pixels. The allocate methods
 * size the chroma planes by a divisor. Every converter takes its loop bounds and copy lengths from
 * the planes it is given, so the caller must allocate planes that match the source format. The
 * buffer must also hold enough bytes from offset. copy and swapCbCr then work on planes that
 * already exist.
 */
package com.quanoria.video.core;

import com.quanoria.MathX;
import com.quanoria.video.VideoFrame;

public final class YCbCr {

    /**
     * Chroma planes get a sixteenth of the pixel count: 64x48 gives 3072 luma bytes and 192 bytes
     * each for Cb and Cr.
     */
    public static byte[][] allocate410(int width, int height) {
        return allocate(width * height, 16);
    }

    /**
     * Uses the same divisor as allocate420, so 4:1:1 and 4:2:0 planes have identical sizes and
     * differ only in how converters lay out samples.
     */
    public static byte[][] allocate411(int width, int height) {
        return allocate(width * height, 4);
    }

    public static byte[][] allocate420(int width, int height) {
        return allocate(width * height, 4);
    }

    /**
     * Each element gets its own independent set of planes, so writing one frame never touches
     * another.
     */
    public static byte[][][] allocate420Array(int size, int width, int height) {
        final byte[][][] array = new byte[size][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = allocate420(width, height);
        }
        return array;
    }

    public static byte[][] allocate422(int width, int height) {
        return allocate(width * height, 2);
    }

    public static byte[][][] allocate422Array(int size, int width, int height) {
        final byte[][][] array = new byte[size][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = allocate422(width, height);
        }
        return array;
    }

    public static byte[][] allocate444(int width, int height) {
        return allocate(width * height, 1);
    }

    public static byte[][][] allocate444Array(int size, int width, int height) {
        final byte[][][] array = new byte[size][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = allocate444(width, height);
        }
        return array;
    }

    /**
     * Each pixel takes two bytes. The first byte holds Cb in its high nibble and Cr in its low
     * nibble; the low nibble of the second byte is Y, and its high nibble is ignored. Every 4-bit
     * value ends up in the top of its byte, giving 0..240 in steps of 16. All three planes must be
     * as long as luma.
     */
    public static void convertY444(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int i = 0; i < y.length; i++) {
            final int off = offset + 2 * i;
            final int b0 = buf[off + 0] & 0xFF;
            y[i] = (byte) ((buf[off + 1] & 0x0F) << 4);
            cb[i] = (byte) (b0 & 0xF0);
            cr[i] = (byte) ((b0 & 0x0F) << 4);
        }
    }

    /**
     * Unpacks 16 bits per pixel into three 5-bit fields. Y is bits 6..2 of the second byte, and
     * bit 7 is unused. Cb is the low 2 bits of the second byte followed by the top 3 bits of the
     * first. Since + binds tighter than <<, that sum is shifted as a whole.
     */
    public static void convertYUVO(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int i = 0; i < y.length; i++) {
            final int off = offset + 2 * i;
            final int b0 = buf[off + 0] & 0xFF;
            final int b1 = buf[off + 1] & 0xFF;
            y[i] = (byte) ((b1 & 0x7C) << 1);
            cb[i] = (byte) (((b1 & 0x03) << 3) + ((b0 >> 5) & 0x07) << 3);
            cr[i] = (byte) ((b0 & 0x1F) << 3);
        }
    }

    /**
     * Like convertYUVO, but Y takes the top 5 bits of the second byte and Cb has 6 bits, shifted
     * left 2. Example: bytes 0xFF,0xFF give y=0xF8, cb=(56+7)<<2=252, cr=248.
     */
    public static void convertYUVP(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int i = 0; i < y.length; i++) {
            final int off = offset + 2 * i;
            final int b0 = buf[off + 0] & 0xFF;
            final int b1 = buf[off + 1] & 0xFF;
            y[i] = (byte) (b1 & 0xF8);
            cb[i] = (byte) (((b1 & 0x07) << 3) + ((b0 >> 5) & 0x07) << 2);
            cr[i] = (byte) ((b0 & 0x1F) << 3);
        }
    }

    /**
     * Four bytes per pixel; the first byte of each group is skipped and the next three go to Y, Cb
     * and Cr.
     */
    public static void convertYUV4(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int i = 0; i < y.length; i++) {
            //ignore a

            final int off = offset + 4 * i;
            y[i] = buf[off + 1];
            cb[i] = buf[off + 2];
            cr[i] = buf[off + 3];
        }
    }

    /**
     * Luma is copied straight from the buffer. -128 is the byte 0x80, which is 128 read unsigned,
     * the midpoint of the 8-bit chroma range.
     */
    public static void convertGREY(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        for (int i = 0; i < cb.length; i++) {
            cb[i] = -128;
            cr[i] = -128;
        }
    }

    /**
     * Every 4 bytes give two luma samples and one Cb/Cr pair shared by the pixel pair. Chroma
     * planes therefore need y.length/2 entries, as in allocate422. An odd luma length would read
     * one pair past the end.
     */
    public static void convertYUYV(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int yi = 0, ci = 0, off = offset; yi < y.length; ) {
            y[yi++] = buf[off++];
            cb[ci] = buf[off++];
            y[yi++] = buf[off++];
            cr[ci++] = buf[off++];
        }
    }

    /**
     * Same 4-byte grouping as convertYUYV, but the order is Cb, Y, Cr, Y.
     */
    public static void convertUYVY(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int yi = 0, ci = 0, off = offset; yi < y.length; ) {
            cb[ci] = buf[off++];
            y[yi++] = buf[off++];
            cr[ci++] = buf[off++];
            y[yi++] = buf[off++];
        }
    }

    /**
     * Every 12 bytes cover 8 pixels: two Cb/Cr pairs interleaved with four Y, then four more Y.
     * That gives y.length/4 chroma entries, matching allocate411. Luma length must be a multiple
     * of 8.
     */
    public static void convertY41P(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        for (int yi = 0, ci = 0, off = offset; yi < y.length; ) {
            cb[ci] = buf[off++];
            y[yi++] = buf[off++];
            cr[ci++] = buf[off++];
            y[yi++] = buf[off++];
            cb[ci] = buf[off++];
            y[yi++] = buf[off++];
            cr[ci++] = buf[off++];
            y[yi++] = buf[off++];
            y[yi++] = buf[off++];
            y[yi++] = buf[off++];
            y[yi++] = buf[off++];
            y[yi++] = buf[off++];
        }
    }

    /**
     * Planar copy; each source plane starts where the previous one ends, computed from the
     * destination plane lengths.
     */
    public static void convertYV12(byte[][] ycbcr, byte[] buf, int offset) {
        //01234567 01234567 01234567 01234567
        //YYYYYYYY VV UU
        //YYYYYYYY VV UU
        //YYYYYYYY VV UU
        //YYYYYYYY VV UU

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cr, 0, cr.length);
        System.arraycopy(buf, offset + y.length + cr.length, cb, 0, cb.length);
    }

    /**
     * Same as convertYV12 except the chroma order in the buffer is Cb before Cr.
     */
    public static void convertYU12(byte[][] ycbcr, byte[] buf, int offset) {
        //01234567 01234567 01234567 01234567
        //YYYYYYYY UU VV
        //YYYYYYYY UU VV
        //YYYYYYYY UU VV
        //YYYYYYYY UU VV

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cb, 0, cb.length);
        System.arraycopy(buf, offset + y.length + cb.length, cr, 0, cr.length);
    }

    /**
     * Same copy as convertYV12. It expects allocate410 planes, so each chroma plane is a sixteenth
     * of luma.
     */
    public static void convertYVU9(byte[][] ycbcr, byte[] buf, int offset) {
        //01234567 01234567
        //YYYYYYYY VV
        //YYYYYYYY UU

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cr, 0, cr.length);
        System.arraycopy(buf, offset + y.length + cr.length, cb, 0, cb.length);
    }

    /**
     * Same as convertYU12 with allocate410-sized chroma planes.
     */
    public static void convertYUV9(byte[][] ycbcr, byte[] buf, int offset) {
        //01234567 01234567
        //YYYYYYYY UU
        //YYYYYYYY VV

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cb, 0, cb.length);
        System.arraycopy(buf, offset + y.length + cb.length, cr, 0, cr.length);
    }

    /**
     * The copy here is identical to convert411P and convertYUV9. Only the plane sizes the caller
     * allocated decide how many bytes each plane takes.
     */
    public static void convert422P(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cb, 0, cb.length);
        System.arraycopy(buf, offset + y.length + cb.length, cr, 0, cr.length);
    }

    public static void convert411P(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        System.arraycopy(buf, offset + y.length, cb, 0, cb.length);
        System.arraycopy(buf, offset + y.length + cb.length, cr, 0, cr.length);
    }

    /**
     * Chroma follows luma as interleaved Cb,Cr byte pairs, so cb.length pairs consume 2*cb.length
     * bytes.
     */
    public static void convertNV12(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        for (int ci = 0, off = offset + y.length, cn = cb.length; ci < cn; ) {
            cb[ci] = buf[off++];
            cr[ci++] = buf[off++];
        }
    }

    /**
     * Same as convertNV12 with each pair stored Cr first.
     */
    public static void convertNV21(byte[][] ycbcr, byte[] buf, int offset) {
        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];

        System.arraycopy(buf, offset, y, 0, y.length);
        for (int ci = 0, off = offset + y.length, cn = cb.length; ci < cn; ) {
            cr[ci] = buf[off++];
            cb[ci++] = buf[off++];
        }
    }

    /**
     * Converts RGB to YCbCr 4:2:0 (floating point).
     */
    public static void convertTo420(byte[][] ycbcr, VideoFrame frame) {
        // Each int pixel holds red in bits 16..23, green in 8..15 and blue in 0..7. The luma loop
        // reads y.length pixels, so frame.rgb must have at least that many. White gives about
        // 255+16=271 before MathX.clip3_0_255b.
        final int[] rgb = frame.rgb;

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];


        for (int i = 0; i < y.length; i++) {
            final int pix = rgb[i];
            y[i] = MathX.clip3_0_255b((int) (0.299 * ((pix >> 16) & 0x000000FF) + 0.587 * ((pix >> 8) & 0x000000FF) + 0.114 * ((pix >> 0) & 0x000000FF)) + 16);
        }

        // Chroma is taken from only the top-left pixel of each 2x2 block, with no averaging. For
        // even width w, uoff=(yi/2)*(w/2)+xi/2. Example: w=8, yi=2, xi=4 gives yoff=16 and
        // (8+4)/2=6, which is 1*4+2.
        for (int yi = 0; yi < frame.height; yi += 2) {
            final int yoff = yi * frame.width;
            for (int xi = 0; xi < frame.width; xi += 2) {
                final int uoff = (yoff / 2 + xi) / 2;
                final int off = yoff + xi;

                final int pix = rgb[off];
                final int r = (pix >> 16) & 0x000000FF;
                final int g = (pix >> 8) & 0x000000FF;
                final int b = (pix >> 0) & 0x000000FF;

                // The (int) cast truncates toward zero. Pure red gives cb=-37.5+128, which becomes
                // 90, and cr=156.8+128, which becomes 284 before clipping.
                cb[uoff] = MathX.clip3_0_255b((int) (-0.147 * r - 0.289 * g + 0.436 * b + 128));
                cr[uoff] = MathX.clip3_0_255b((int) (0.615 * r - 0.515 * g - 0.1 * b + 128));
            }
        }
    }

    /**
     * Converts RGB to YCbCr 4:2:0 (integer).
     */
    public static void convertTo420_I(byte[][] ycbcr, VideoFrame frame) {
        // The coefficients are those of convertTo420 scaled by 1024 and rounded; for example
        // 0.299*1024=306.2 becomes 306. The three luma weights sum to 1024, so white gives exactly
        // 255 before the +16.
        final int[] rgb = frame.rgb;

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];


        for (int i = 0; i < y.length; i++) {
            final int pix = rgb[i];
            y[i] = MathX.clip3_0_255b(((306 * ((pix >> 16) & 0x000000FF) + 601 * ((pix >> 8) & 0x000000FF) + 117 * ((pix >> 0) & 0x000000FF)) >> 10) + 16);
        }

        for (int yi = 0; yi < frame.height; yi += 2) {
            final int yoff = yi * frame.width;
            for (int xi = 0; xi < frame.width; xi += 2) {
                final int uoff = (yoff / 2 + xi) / 2;
                final int off = yoff + xi;

                final int pix = rgb[off];
                final int r = (pix >> 16) & 0x000000FF;
                final int g = (pix >> 8) & 0x000000FF;
                final int b = (pix >> 0) & 0x000000FF;

                // >>10 on a negative sum rounds toward negative infinity, while the float version
                // truncates toward zero. Results can therefore differ by one.
                cb[uoff] = MathX.clip3_0_255b(((-151 * r - 296 * g + 446 * b) >> 10) + 128);
                cr[uoff] = MathX.clip3_0_255b(((630 * r - 527 * g - 102 * b) >> 10) + 128);
            }
        }
    }

    /**
     * Converts RGB to YCbCr 4:2:0, full range (floating point).
     */
    public static void convertTo420F(byte[][] ycbcr, VideoFrame frame) {
        // Luma gets no +16 offset here, and the chroma weights peak at 0.5. Pure blue gives
        // cb=127.5+128=255.5, which truncates to 255.
        final int[] rgb = frame.rgb;

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];


        for (int i = 0; i < y.length; i++) {
            final int pix = rgb[i];
            y[i] = MathX.clip3_0_255b((int) (0.299 * ((pix >> 16) & 0x000000FF) + 0.587 * ((pix >> 8) & 0x000000FF) + 0.114 * ((pix >> 0) & 0x000000FF)));
        }

        for (int yi = 0; yi < frame.height; yi += 2) {
            final int yoff = yi * frame.width;
            for (int xi = 0; xi < frame.width; xi += 2) {
                final int uoff = (yoff / 2 + xi) / 2;
                final int off = yoff + xi;

                final int pix = rgb[off];
                final int r = (pix >> 16) & 0x000000FF;
                final int g = (pix >> 8) & 0x000000FF;
                final int b = (pix >> 0) & 0x000000FF;

                cb[uoff] = MathX.clip3_0_255b((int) (-0.169 * r - 0.331 * g + 0.5 * b + 128));
                cr[uoff] = MathX.clip3_0_255b((int) (0.5 * r - 0.419 * g - 0.081 * b + 128));
            }
        }
    }

    /**
     * Converts RGB to YCbCr 4:2:0, full range (integer).
     */
    public static void convertTo420F_I(byte[][] ycbcr, VideoFrame frame) {
        // Integer form of convertTo420F. Its chroma weights are the float ones times 1024, for
        // example 0.331*1024=338.9 becomes 339 and 0.5 becomes 512.
        final int[] rgb = frame.rgb;

        final byte[] y = ycbcr[0];
        final byte[] cb = ycbcr[1];
        final byte[] cr = ycbcr[2];


        for (int i = 0; i < y.length; i++) {
            final int pix = rgb[i];
            y[i] = MathX.clip3_0_255b(((306 * ((pix >> 16) & 0x000000FF) + 601 * ((pix >> 8) & 0x000000FF) + 117 * ((pix >> 0) & 0x000000FF)) >> 10) + 0);
        }

        for (int yi = 0; yi < frame.height; yi += 2) {
            final int yoff = yi * frame.width;
            for (int xi = 0; xi < frame.width; xi += 2) {
                // + binds tighter than >>, so this is ((yoff>>1)+xi)>>1, equal to the division
                // form for non-negative values.
                final int uoff = (yoff >> 1) + xi >> 1;
                final int off = yoff + xi;

                final int pix = rgb[off];
                final int r = (pix >> 16) & 0x000000FF;
                final int g = (pix >> 8) & 0x000000FF;
                final int b = (pix >> 0) & 0x000000FF;

                cb[uoff] = MathX.clip3_0_255b(((-173 * r - 339 * g + 512 * b) >> 10) + 128);
                cr[uoff] = MathX.clip3_0_255b(((512 * r - 429 * g - 83 * b) >> 10) + 128);
            }
        }
    }

    /**
     * A null src does nothing. Each dst plane must be at least as long as the matching src plane,
     * and dst must have at least as many planes.
     */
    public static void copy(byte[][] src, byte[][] dst) {
        if (src == null) return;
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    /**
     * Swaps the plane references in place and returns the same array; no bytes move, so any other
     * holder of this array sees the swap.
     */
    public static byte[][] swapCbCr(byte[][] ycbcr) {
        final byte[] cb = ycbcr[2];
        ycbcr[2] = ycbcr[1];
        ycbcr[1] = cb;
        return ycbcr;
    }

    /**
     * Integer division drops any remainder: 10 pixels with divisor 4 give 2-byte chroma planes.
     */
    private static byte[][] allocate(int size, int chromaDivisor) {
        return new byte[][]{new byte[size], //luma
                new byte[size / chromaDivisor], //Cb
                new byte[size / chromaDivisor]}; //Cr
    }

    /**
     * The constructor is private and the class only has static methods, so it is never
     * instantiated.
     */
    private YCbCr() {
    }
}
