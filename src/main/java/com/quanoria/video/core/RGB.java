/*
 * Converts raw pixel buffers into the packed int pixels of a VideoFrame's rgb array, with alpha in
 * the top byte followed by red, green and blue. The inputs are either packed RGB layouts or planar
 * YCbCr layouts. Each converter takes its pixel count from frame.width and frame.height and writes
 * into frame.rgb element by element, so the frame must be sized and its array allocated (for
 * example with allocate) before a call. All YCbCr converters share one per-pixel formula and pick
 * one of two lookup tables built once at class initialization. The subsampled variants differ in
 * how many luma samples, and which ones, reuse one chroma pair. Two grayscale helpers map a single
 * packed pixel to gray using different channel weights.
 */
package com.quanoria.video.core;

import com.quanoria.MathX;
import com.quanoria.video.VideoFrame;

public final class RGB {

    /**
     * Returns a zeroed array with one int per pixel, indexed row-major the way the converters fill
     * it; width 640 and height 480 give 307200 entries.
     */
    public static int[] allocate(int width, int height) {
        return new int[width * height];
    }

    /**
     * Builds size separate pixel arrays of equal dimensions; size 0 yields an empty outer array.
     */
    public static int[][] allocateArray(int size, int width, int height) {
        final int [][] array = new int [size][];
        for (int i = 0; i < array.length; i++)
            array[i] = allocate(width, height);
        return array;
    }

    /**
     * Decodes one byte per pixel holding 3 bits red, 3 bits green and 2 bits blue, moving each
     * field to the top of its 8-bit channel and leaving the low bits zero, so byte 0xFF becomes
     * 0xFFE0E0C0. buf must hold offset + width*height bytes and frame.rgb at least width*height
     * entries, otherwise an ArrayIndexOutOfBoundsException is thrown partway, with earlier pixels
     * already written.
     */
    public static void convertRGB1(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int pix = buf[offset + i] & 0xFF;
            // -0x1000000 is 0xFF000000 as an int, so the pixel comes out fully opaque; adding
            // works like OR because the channel fields never overlap.
            rgb[i] = -0x1000000 +
                    ((pix & 0xE0) << 16) +
                    ((pix & 0x1C) << 11) +
                    ((pix & 0x03) <<  6);
        }
    }

    /**
     * Decodes two bytes per pixel at four bits per channel: the second byte carries alpha (high
     * nibble) and red (low nibble), the first carries green and blue, each nibble landing in the
     * high half of its channel. Bytes 0x5A,0xF3 give 0xF03050A0. Alpha comes from the data here
     * instead of being forced opaque.
     */
    public static void convertR444(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 1);

            int b0 = buf[off + 0] & 0xFF;
            int b1 = buf[off + 1] & 0xFF;
            rgb[i] =
                ((b1 & 0xF0) << 24) + // A
                ((b1 & 0x0F) << 20) + // R
                ((b0 & 0xF0) << 8 ) + // G
                ((b0 & 0x0F) << 4 );   // B
        }
    }

    /**
     * Decodes 16-bit pixels stored low byte first with 5 bits per channel, dropping the top bit of
     * the second byte. Green straddles both bytes: two low bits of the second byte become its
     * upper bits and three high bits of the first byte its lower ones. Bytes 0xFF,0x7F give
     * 0xFFF8F8F8, since the low channel bits are not filled.
     */
    public static void convertRGBO(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 1);

            int b0 = buf[off + 0] & 0xFF;
            int b1 = buf[off + 1] & 0xFF;
            rgb[i] = -0x1000000 +
                    ((b1 & 0x7C) << 17) +
                    ((b1 & 0x03) << 14) +
                    ((b0 & 0xE0) << 6 ) + // (3 bits in G)+
                    ((b0 & 0x1F) << 3);    // (5 bits in B) -> 8 bits
        }
    }

    /**
     * Same low-byte-first layout as convertRGBO but with 5 red, 6 green and 5 blue bits and no
     * unused bit; bytes 0xFF,0xFF give 0xFFF8FCF8.
     */
    public static void convertRGBP(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 1);

            int b0 = buf[off + 0] & 0xFF;
            int b1 = buf[off + 1] & 0xFF;
            rgb[i] = -0x1000000 +
                    ((b1 & 0xF8) << 16) +
                    ((b1 & 0x07) << 13) +
                    ((b0 & 0xE0) << 5 ) + // (3 bits in G)+
                    ((b0 & 0x1F) << 3);    // (5 bits in B) -> 8 bits
        }
    }

    /**
     * Same 5-5-5 unpacking as convertRGBO with the two bytes of each pixel swapped, so the first
     * byte holds red and the upper green bits.
     */
    public static void convertRGBQ(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 1);

            int b0 = buf[off + 0] & 0xFF;
            int b1 = buf[off + 1] & 0xFF;
            rgb[i] = -0x1000000 +
                    ((b0 & 0x7C) << 17) +
                    ((b0 & 0x03) << 14) +
                    ((b1 & 0xE0) << 6 ) + // (3 bits in G)+
                    ((b1 & 0x1F) << 3);    // (5 bits in B) -> 8 bits
        }
    }

    /**
     * Same 5-6-5 unpacking as convertRGBP with the byte roles swapped: the first byte supplies red
     * and the upper three green bits.
     */
    public static void convertRGBR(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 1);

            int b0 = buf[off + 0] & 0xFF;
            int b1 = buf[off + 1] & 0xFF;
            rgb[i] = -0x1000000 +
                    ((b0 & 0xF8) << 16) +
                    ((b0 & 0x07) << 13) +
                    ((b1 & 0xE0) << 5 ) + // (3 bits in G)+
                    ((b1 & 0x1F) << 3);    // (5 bits in B) -> 8 bits
        }
    }

    /**
     * Reads three bytes per pixel in blue, green, red order with a stride of 3, so buf needs
     * offset + 3*width*height bytes.
     */
    public static void convertBGR3(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + 3 * i;
            rgb[i] = -0x01000000 +
                    ((buf[off + 2] & 0xFF) << 16) +
                    ((buf[off + 1] & 0xFF) <<  8) +
                    ((buf[off + 0] & 0xFF) <<  0);
        }
    }

    /**
     * Three bytes per pixel in red, green, blue order, otherwise identical to convertBGR3.
     */
    public static void convertRGB3(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + 3 * i;
            rgb[i] = -0x01000000 +
                    ((buf[off + 0] & 0xFF) << 16) +
                    ((buf[off + 1] & 0xFF) <<  8) +
                    ((buf[off + 2] & 0xFF) <<  0);
        }
    }

    /**
     * Four bytes per pixel in blue, green, red, alpha order; alpha is copied from the fourth byte,
     * so a zero there yields a fully transparent pixel.
     */
    public static void convertBGR4(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 2);
            rgb[i] =
                    ((buf[off + 3] & 0xFF) << 24) + // A
                    ((buf[off + 2] & 0xFF) << 16) + //  R
                    ((buf[off + 1] & 0xFF) <<  8) + //    G
                    ((buf[off + 0] & 0xFF) <<  0);   //      B
        }
    }

    /**
     * Four bytes per pixel with alpha first, then red, green and blue, so the packed int equals
     * the four bytes read big-endian.
     */
    public static void convertRGB4(VideoFrame frame, byte buf[], int offset) {
        final int rgb[] = frame.rgb;
        final int n     = frame.width * frame.height;
        for (int i = 0; i < n; i++) {
            int off = offset + (i << 2);
            rgb[i] =
                    ((buf[off + 0] & 0xFF) << 24) + // A
                    ((buf[off + 1] & 0xFF) << 16) + //  R
                    ((buf[off + 2] & 0xFF) <<  8) + //    G
                    ((buf[off + 3] & 0xFF) <<  0);   //      B
        }
    }

    /**
     * Each public YCbCr entry point expects luma in ycbcr[0], Cb in ycbcr[1] and Cr in ycbcr[2].
     * It forwards to the layout converter with either the scaled table YCbCr_2_RGB or, for the F
     * variants, YCbCrF_2_RGB, whose luma row is unscaled.
     */
    public static void convertYCbCr410(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr410(frame, ycbcr, YCbCr_2_RGB);
    }

    public static void convertYCbCrF410(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr410(frame, ycbcr, YCbCrF_2_RGB);
    }

    public static void convertYCbCr411(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr411(frame, ycbcr, YCbCr_2_RGB);
    }

    public static void convertYCbCrF411(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr411(frame, ycbcr, YCbCrF_2_RGB);
    }

    public static void convertYCbCr420(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr420(frame, ycbcr, YCbCr_2_RGB);
    }

    public static void convertYCbCrF420(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr420(frame, ycbcr, YCbCrF_2_RGB);
    }

    public static void convertYCbCr422(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr422(frame, ycbcr, YCbCr_2_RGB);
    }

    public static void convertYCbCrF422(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr422(frame, ycbcr, YCbCrF_2_RGB);
    }

    public static void convertYCbCr444(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr444(frame, ycbcr, YCbCr_2_RGB);
    }

    public static void convertYCbCrF444(VideoFrame frame, byte ycbcr[][]) {
        convertYCbCr444(frame, ycbcr, YCbCrF_2_RGB);
    }

    /**
     * Weights red, green and blue by 306, 601 and 116 out of 1024, shifts right by 10, then writes
     * the same gray into all three channels while keeping the input's alpha; pure red 0xFFFF0000
     * gives 255*306>>10 = 76, so 0xFF4C4C4C.
     */
    public static final int calculateGrayBT601(int pix) {
        final int gray = MathX.clip3_0_255(
                (306   *   ((pix >> 16) & 0xFF) + // BT.601
                 601   *   ((pix >>  8) & 0xFF) +
                 116   *   ((pix >>  0) & 0xFF)) >> 10
        );
        return (pix & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
    }

    /**
     * Same as calculateGrayBT601 with weights 217, 732 and 74; pure green 0xFF00FF00 gives
     * 255*732>>10 = 182, so 0xFFB6B6B6.
     */
    public static final int calculateGrayBT709(int pix) {
        final int gray = MathX.clip3_0_255(
                (217   *   ((pix >> 16) & 0xFF) + // BT.709
                 732   *   ((pix >>  8) & 0xFF) +
                 74    *   ((pix >>  0) & 0xFF)) >> 10
        );
        return (pix & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
    }

    /**
     * One Cb/Cr pair covers a 4x4 block: four row cursors walk four consecutive output rows
     * together, each writing four pixels per chroma sample. The chroma planes are read in raster
     * order, width/4 samples per block row, while luma shares the frame's row-major indexing.
     */
    private static void convertYCbCr410(VideoFrame frame, byte[][] ycbcr, int[][] YCbCr_2_RGB) {
        final int   rgb[] = frame.rgb;

        final byte  y[]  = ycbcr[0];
        final byte  cb[] = ycbcr[1];
        final byte  cr[] = ycbcr[2];

        final int   YCbCr2RGB0[] = YCbCr_2_RGB[0];
        final int   YCbCr2RGB1[] = YCbCr_2_RGB[1];
        final int   YCbCr2RGB2[] = YCbCr_2_RGB[2];

        int ci = 0;
        // r0i to r3i start at rows 0 to 3 and index both the luma plane and frame.rgb.
        int   r0i = 0, r1i = frame.width, r2i = 2 * frame.width, r3i = 3 * frame.width;
        // Total chroma samples, 16 for a 16x16 frame; it is tested only after a full block row, so
        // height is expected to be a multiple of 4.
        final int   cmax  = frame.width * frame.height / 16;

        final int   fw_4  = frame.width / 4;

        while (ci < cmax) {
            for (int i = 0; i < fw_4; i++) {
                // The chroma bytes are masked with 0xFF so values above 127 index entries 128 to
                // 255 instead of going negative; the lookup happens once per block.
                int cb_i = YCbCr2RGB1[cb[ci] & 0xFF];
                int cr_i = YCbCr2RGB2[cr[ci] & 0xFF];

                // Unpack the signed table halves: the high half of the Cr entry is the red offset,
                // the high half of the Cb entry the blue offset, and the two low halves summed
                // give the green offset; all sixteen pixels of the block reuse them.
                int pr   = (short)   (cr_i >> 16);
                int pg   = (short)(cb_i&0xFFFF) + (short)(cr_i&0xFFFF);
                int pb   = (short)   (cb_i >> 16);

                // Each pixel adds its looked-up luma to the three offsets, passes each sum through
                // MathX.clip3_0_255, and ORs the channels under an opaque alpha.
                int yval = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                yval             = YCbCr2RGB0[y[r2i] & 0xFF]; rgb[r2i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r2i] & 0xFF]; rgb[r2i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r2i] & 0xFF]; rgb[r2i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r2i] & 0xFF]; rgb[r2i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                yval             = YCbCr2RGB0[y[r3i] & 0xFF]; rgb[r3i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r3i] & 0xFF]; rgb[r3i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r3i] & 0xFF]; rgb[r3i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r3i] & 0xFF]; rgb[r3i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                ci ++;
            }
            // Each cursor has already advanced one full row (four pixels times width/4 blocks), so
            // three more rows move all four to the next block row; with width 8, r0i goes from 0
            // to 8 to 32, row 4. This lines up only when width is a multiple of 4.
            r0i += 3 * frame.width;
            r1i += 3 * frame.width;
            r2i += 3 * frame.width;
            r3i += 3 * frame.width;
        }
    }

    /**
     * One chroma pair serves four consecutive luma samples in raster order through a single cursor
     * for luma and output; width*height/4 pairs are consumed, so a 320-pixel row uses 80 chroma
     * samples.
     */
    private static void convertYCbCr411(VideoFrame frame, byte[][] ycbcr, int[][] YCbCr_2_RGB) {
        final int   rgb[] = frame.rgb;

        final byte  y[]  = ycbcr[0];
        final byte  cb[] = ycbcr[1];
        final byte  cr[] = ycbcr[2];

        final int   YCbCr2RGB0[] = YCbCr_2_RGB[0];
        final int   YCbCr2RGB1[] = YCbCr_2_RGB[1];
        final int   YCbCr2RGB2[] = YCbCr_2_RGB[2];

        int yi = 0, ci = 0;
        final int   cn    = frame.width * frame.height / 4;
        while (ci < cn) {
            int cb_i = YCbCr2RGB1[cb[ci] & 0xFF];
            int cr_i = YCbCr2RGB2[cr[ci] & 0xFF];

            int pr   = (short)   (cr_i >> 16);
            int pg   = (short)(cb_i&0xFFFF) + (short)(cr_i&0xFFFF);
            int pb   = (short)   (cb_i >> 16);

            int yval = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            yval             = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            yval             = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            yval             = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            ci ++;
        }
    }

    /**
     * One chroma pair covers a 2x2 block. Unlike the other layout converters this one is public
     * and takes the table as a parameter, which needs three rows of 256 entries packed like those
     * from createYCbCr_2_RGB.
     */
    public static void convertYCbCr420(VideoFrame frame, byte[][] ycbcr, int[][] YCbCr_2_RGB) {
        final int   rgb[] = frame.rgb;

        final byte  y[]  = ycbcr[0];
        final byte  cb[] = ycbcr[1];
        final byte  cr[] = ycbcr[2];

        final int   YCbCr2RGB0[] = YCbCr_2_RGB[0];
        final int   YCbCr2RGB1[] = YCbCr_2_RGB[1];
        final int   YCbCr2RGB2[] = YCbCr_2_RGB[2];

        int ci  = 0;
        // Chroma pairs for the frame, 4 for a 4x4 frame; the loop leaves only after whole row
        // pairs, so height is expected to be even.
        final int   cmax    = frame.width * frame.height >> 2;

        final int   fw_2    = frame.width>>1;
        int   r0i   = 0, r1i   = frame.width;
        while (ci < cmax) {
            for (int i = 0; i < fw_2; i++) {

                int cb_i = YCbCr2RGB1[cb[ci] & 0xFF];
                int cr_i = YCbCr2RGB2[cr[ci] & 0xFF];

                int pr   = (short)   (cr_i >> 16);
                int pg   = (short)(cb_i&0xFFFF) + (short)(cr_i&0xFFFF);
                int pb   = (short)   (cb_i >> 16);

                int yval = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r0i] & 0xFF]; rgb[r0i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
                yval             = YCbCr2RGB0[y[r1i] & 0xFF]; rgb[r1i++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));

                ci++;
            }
            // After a row pair, r1i already points at the start of the row below the pair, so it
            // becomes the new top cursor and the bottom one moves a row further; with width 4 the
            // cursors go from rows 0 and 1 to rows 2 and 3.
            r0i = r1i;
            r1i += frame.width;
        }
    }

    /**
     * Two horizontally adjacent pixels share one chroma pair; width*height/2 pairs are read, and
     * luma and output share one running index.
     */
    private static void convertYCbCr422(VideoFrame frame, byte[][] ycbcr, int[][] YCbCr_2_RGB) {
        final int   rgb[] = frame.rgb;

        final byte  y[]  = ycbcr[0];
        final byte  cb[] = ycbcr[1];
        final byte  cr[] = ycbcr[2];

        final int   YCbCr2RGB0[] = YCbCr_2_RGB[0];
        final int   YCbCr2RGB1[] = YCbCr_2_RGB[1];
        final int   YCbCr2RGB2[] = YCbCr_2_RGB[2];

        int yi = 0, ci = 0;
        final int   cn    = frame.width * frame.height / 2;
        while (ci < cn) {
            int cb_i = YCbCr2RGB1[cb[ci] & 0xFF];
            int cr_i = YCbCr2RGB2[cr[ci] & 0xFF];

            int pr   = (short)   (cr_i >> 16);
            int pg   = (short)(cb_i&0xFFFF) + (short)(cr_i&0xFFFF);
            int pb   = (short)   (cb_i >> 16);

            int yval = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            yval             = YCbCr2RGB0[y[yi] & 0xFF]; rgb[yi++] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
            ci ++;
        }
    }

    /**
     * Every pixel has its own Cb and Cr sample, so all three planes and frame.rgb share index i.
     */
    private static void convertYCbCr444(VideoFrame frame, byte[][] ycbcr, int[][] YCbCr_2_RGB) {
        final int   rgb[] = frame.rgb;

        final byte  y[]  = ycbcr[0];
        final byte  cb[] = ycbcr[1];
        final byte  cr[] = ycbcr[2];

        final int   YCbCr2RGB0[] = YCbCr_2_RGB[0];
        final int   YCbCr2RGB1[] = YCbCr_2_RGB[1];
        final int   YCbCr2RGB2[] = YCbCr_2_RGB[2];
        final int   n  = frame.width * frame.height;

        for (int i = 0; i < n; i++) {
            int cb_i = YCbCr2RGB1[cb[i] & 0xFF];
            int cr_i = YCbCr2RGB2[cr[i] & 0xFF];

            int pr   = (short)   (cr_i >> 16);
            int pg   = (short)(cb_i&0xFFFF) + (short)(cr_i&0xFFFF);
            int pb   = (short)   (cb_i >> 16);

            int yval = YCbCr2RGB0[y[i] & 0xFF]; rgb[i] = -0x1000000 + ((MathX.clip3_0_255(yval + pr)<<16) | (MathX.clip3_0_255(yval + pg)<<8) | (MathX.clip3_0_255(yval + pb)<<0));
        }
    }

    /**
     * Builds three 256-entry tables indexed by sample value. Row 0 maps luma by 1.164*(Y-16),
     * rounded half up via floor(x+0.5): Y=16 gives 0, Y=235 gives 255, and values below 16 go
     * negative. Rows 1 and 2 each pack two signed 16-bit offsets into one int, the low half masked
     * to 16 bits so its sign does not spill into the high half.
     */
    private static int[][] createYCbCr_2_RGB() {
        int[][] array = new int [3][256];
        for (int i = 0; i < 256; i++) {

            array[0][i] = (int) Math.floor(1.164*(i-16)+0.5);
            // For Cr=255, 1.596*127+0.5 floors to 203 (red) and -0.813*127+0.5 floors to -103
            // (green), stored as 203<<16 plus 0xFF99; the converters recover 203 with >>16 and
            // -103 by casting the low half to short.
            array[2][i] = (((short) Math.floor(1.596*(i-128)+0.5))<<16) + (((short) Math.floor(-0.813*(i-128)+0.5)) & 0xFFFF);
            // The converters index row 2 with the Cr sample and add its high half to red. Row 1
            // is indexed with Cb and its high half goes to blue. The low halves of both rows are
            // summed into green.
            array[1][i] = (((short) Math.floor(2.017*(i-128)+0.5))<<16) + (((short) Math.floor(-0.392*(i-128)+0.5)) & 0xFFFF);
        }
        return array;
    }

    /**
     * Built once when the class initializes and only read afterwards; used by the non-F
     * converters.
     */
    private static final int YCbCr_2_RGB[][]  = createYCbCr_2_RGB();

    /**
     * Same packing as createYCbCr_2_RGB, but luma maps to itself and chroma uses 1.4 and -0.711
     * for Cr, 1.765 and -0.343 for Cb; Cr=255 gives a red offset of floor(177.8+0.5) = 178 and a
     * green offset of -90.
     */
    private static int[][] createYCbCrF_2_RGB() {
        int[][] array = new int [3][256];
        for (int i = 0; i < 256; i++) {

            array[0][i] = i;
            array[2][i] = (((short) Math.floor(1.4*(i-128)+0.5))<<16) + (((short) Math.floor(-0.711*(i-128)+0.5))  & 0xFFFF);
            array[1][i] = (((short) Math.floor(1.765*(i-128)+0.5))<<16) + (((short) Math.floor(-0.343*(i-128)+0.5)) & 0xFFFF);
        }
        return array;
    }

    /**
     * Table behind the F converters, built once at class initialization.
     */
    private static final int YCbCrF_2_RGB[][] = createYCbCrF_2_RGB();

    private RGB() {
        // forbidden
    }
}
