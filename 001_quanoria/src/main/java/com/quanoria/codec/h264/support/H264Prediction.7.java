package com.quanoria.codec.h264.support;

import com.quanoria.codec.h264.core.MathX;

/**
 * Fractional-sample interpolation routines for inter prediction of a block
 * of a given width and height, reading reference samples with clamped
 * coordinates at the picture edges.
 */
public final class H264Prediction {

    /**
     * Writes a pw x ph block averaging two half-sample values: the horizontal one between columns
     * x and x+1 on row y, and the vertical one between rows y and y+1 on column x+1. Rows are
     * always clamped. Columns are clamped only in the else branch.
     */
    public static void predictInterWxH_7( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        // Horizontal reads span x-2 through x+pw+3, and that last sample is loaded but never used.
        // This test keeps all of them inside the row, so the fast path needs no column clamping.
        if ( x >= 2 && x + pw + 4 < width ) {
            int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
            int row0 = MathX.clip3_0_( height, y ) * width;
            int row1 = MathX.clip3_0_( height, y + 1 ) * width;
            int row2 = MathX.clip3_0_( height, y + 2 ) * width;
            int row3 = MathX.clip3_0_( height, y + 3 ) * width;

            int poff, sx, b, m;
            int b0, b1, b2, b3, b4, b5, m4;

            for ( int iy = 0; iy < ph; iy++ ) {
                // The prediction buffer holds 16 samples per row, so px+pw must not exceed 16.
                // Starting one before the target lets the pre-increment in the store land on px.
                poff = ( ( py + iy ) << 4 ) + px - 1;

                b = row0 + x;
                // index of the next sample entering the horizontal 6-tap window
                m4 = b + 4;
                // Java bytes are signed, so each sample is masked to 0..255 before it is filtered.
                b0 = ref[ b - 2 ] & 0xff;
                b1 = ref[ b - 1 ] & 0xff;
                b2 = ref[ b ] & 0xff;
                b3 = ref[ b + 1 ] & 0xff;
                b4 = ref[ b + 2 ] & 0xff;
                b5 = ref[ b + 3 ] & 0xff;

                for ( int ix = 0; ix < pw; ix++ ) {
                    sx = x + ix + 1;

                    // The six taps are 1,-5,20,20,-5,1, summing to 32. Adding 16 and shifting by 5
                    // rounds to nearest, so a flat row of 100s gives (3200+16)>>5 = 100. Note that
                    // b2 + b3 << 2 means (b2+b3)<<2, because + binds tighter than <<.
                    b = b0 + 5 * ( ( b2 + b3 << 2 ) - ( b1 + b4 ) ) + b5 + 16 >> 5;
                    b = MathX.clip3_0_255( b );
                    b0 = b1;
                    b1 = b2;
                    b2 = b3;
                    b3 = b4;
                    b4 = b5;
                    b5 = ref[ m4++ ] & 0xff;

                    // This runs after the window shift, so b2 already holds the row-0 sample at
                    // column sx and saves one read.
                    m = ( ref[ rowM2 + sx ] & 0xff ) - 5 * ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) + 20 * ( b2 + ( ref[ row1 + sx ] & 0xff ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5;
                    m = MathX.clip3_0_255( m );

                    // The +1 rounds ties upward, so 100 and 101 give 101.
                    prediction[++poff] = b + m + 1 >> 1;
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                // The next pass centres on row y+iy+1 and needs three rows below it, so only the
                // bottom row is fetched fresh.
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        } else {
            // Near the left or right edge, every column index is clamped to 0..width-1.
            int maxX = width - 1;

            final int ch = height;
            int rowM2 = MathX.clip3_0_( ch, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( ch, y - 1 ) * width;
            int row0 = MathX.clip3_0_( ch, y ) * width;
            int row1 = MathX.clip3_0_( ch, y + 1 ) * width;
            int row2 = MathX.clip3_0_( ch, y + 2 ) * width;
            int row3 = MathX.clip3_0_( ch, y + 3 ) * width;

            int poff, sx, b, m;
            int b0, b1, b2, b3, b4, b5;

            for ( int iy = 0; iy < ph; iy++ ) {
                sx = MathX.clip3_0_( maxX, x + 1 );
                poff = ( ( py + iy ) << 4 ) + px - 1;

                b0 = ref[ row0 + MathX.clip3_0_( maxX, x - 2 ) ] & 0xff;
                b1 = ref[ row0 + MathX.clip3_0_( maxX, x - 1 ) ] & 0xff;
                b2 = ref[ row0 + MathX.clip3_0_( maxX, x ) ] & 0xff;
                b3 = ref[ row0 + sx ] & 0xff;
                b4 = ref[ row0 + MathX.clip3_0_( maxX, x + 2 ) ] & 0xff;
                b5 = ref[ row0 + MathX.clip3_0_( maxX, x + 3 ) ] & 0xff;

                for ( int ix = 0; ix < pw; ix++ ) {
                    b = b0 + 5 * ( ( b2 + b3 << 2 ) - ( b1 + b4 ) ) + b5 + 16 >> 5;
                    b = MathX.clip3_0_255( b );

                    // Here m is computed before the shift, so the centre column sample is still in
                    // b3, not b2.
                    m = ( ref[ rowM2 + sx ] & 0xff ) - 5 * ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) + 20 * ( b3 + ( ref[ row1 + sx ] & 0xff ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5;
                    m = MathX.clip3_0_255( m );

                    prediction[++poff] = b + m + 1 >> 1;

                    // This is the vertical filter column for the next output sample, x+ix+2.
                    sx = MathX.clip3_0_( maxX, x + ix + 2 );
                    b0 = b1;
                    b1 = b2;
                    b2 = b3;
                    b3 = b4;
                    b4 = b5;
                    b5 = ref[ row0 + MathX.clip3_0_( maxX, x + ix + 4 ) ] & 0xff;
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( ch, y + iy + 4 ) * width;
            }
        }
    }

    /**
     * Writes a pw x ph block of vertical half-samples lying between rows y+iy and y+iy+1 at column
     * x+ix, using the same 6-tap filter and rounding.
     */
    public static void predictInterWxH_8( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        // When this holds, columns x..x+pw-1 are all inside the row and need no clamping.
        if ( x >= 0 && x + pw < width ) {
            // Rows read run from y-2 to y+ph+2. This test keeps them all inside the picture, so
            // the row offsets below can step by width without clamping.
            if ( y >= 2 && y + ph + 4 <= height ) {
                int rowM2 = ( y - 2 ) * width;
                int rowM1 = rowM2 + width;
                int row0 = rowM1 + width;
                int row1 = row0 + width;
                int row2 = row1 + width;
                int row3 = row2 + width;

                int poff, sx;

                for ( int iy = 0; iy < ph; iy++ ) {
                    poff = ( ( py + iy ) << 4 ) + px - 1;
                    for ( int ix = 0; ix < pw; ix++ ) {
                        sx = x + ix;

                        prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                    }
                    rowM2 = rowM1;
                    rowM1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;
                    // This value is one row past the last one read on the final pass. It is never
                    // dereferenced, and the row test above makes that true.
                    row3 += width;
                }
            } else {
                // Columns are inside the row but rows are not, so only the rows are clamped.
                int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
                int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
                int row0 = MathX.clip3_0_( height, y ) * width;
                int row1 = MathX.clip3_0_( height, y + 1 ) * width;
                int row2 = MathX.clip3_0_( height, y + 2 ) * width;
                int row3 = MathX.clip3_0_( height, y + 3 ) * width;

                int poff, sx;

                for ( int iy = 0; iy < ph; iy++ ) {
                    poff = ( ( py + iy ) << 4 ) + px - 1;
                    for ( int ix = 0; ix < pw; ix++ ) {
                        sx = x + ix;

                        prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                    }
                    rowM2 = rowM1;
                    rowM1 = row0;
                    row0 = row1;
                    row1 = row2;
                    row2 = row3;
                    row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
                }
            }
        } else {
            int maxX = width - 1;

            final int ch = height;
            int rowM2 = MathX.clip3_0_( ch, y - 2 ) * width;
            int rowM1 = MathX.clip3_0_( ch, y - 1 ) * width;
            int row0 = MathX.clip3_0_( ch, y ) * width;
            int row1 = MathX.clip3_0_( ch, y + 1 ) * width;
            int row2 = MathX.clip3_0_( ch, y + 2 ) * width;
            int row3 = MathX.clip3_0_( ch, y + 3 ) * width;

            int poff, sx;

            for ( int iy = 0; iy < ph; iy++ ) {
                poff = ( ( py + iy ) << 4 ) + px - 1;
                for ( int ix = 0; ix < pw; ix++ ) {
                    sx = MathX.clip3_0_( maxX, x + ix );

                    prediction[++poff] = MathX.clip3_0_255( ( ref[ rowM2 + sx ] & 0xff ) + 5 * ( ( ( ref[ row0 + sx ] & 0xff ) + ( ref[ row1 + sx ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + sx ] & 0xff ) + ( ref[ row2 + sx ] & 0xff ) ) ) + ( ref[ row3 + sx ] & 0xff ) + 16 >> 5 );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( ch, y + iy + 4 ) * width;
            }
        }
    }

    /**
     * Writes the rounded average of the centre half-sample j and the vertical half-sample h at
     * column x. The vertical sums are kept unscaled and unclipped until after the horizontal pass.
     * Rounding them first would change j.
     */
    public static void predictInterWxH_9( final int[] prediction, final int pw, final int ph, final int px, final int py, final byte[] ref, final int width, final int height, int x, int y )
    {
        int rowM2 = MathX.clip3_0_( height, y - 2 ) * width;
        int rowM1 = MathX.clip3_0_( height, y - 1 ) * width;
        int row0 = MathX.clip3_0_( height, y ) * width;
        int row1 = MathX.clip3_0_( height, y + 1 ) * width;
        int row2 = MathX.clip3_0_( height, y + 2 ) * width;
        int row3 = MathX.clip3_0_( height, y + 3 ) * width;

        int poff, h, j;

        // unscaled vertical 6-tap sums of the columns x-2 .. x+3 around the current sample
        int vM2, vM1, v0, v1, v2, v3;

        int c;

        // Columns read run from x-2 to x+pw+3, the last one being loaded after the final output.
        // This test keeps them inside the row.
        if ( x >= 2 && x + pw + 4 < width ) {
            for ( int iy = 0; iy < ph; iy++ ) {
                c = x - 2;
                vM2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                vM1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v0 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c++;
                v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );

                poff = ( ( py + iy ) << 4 ) + px;
                final int poffEnd = poff + pw;

                for ( ; poff < poffEnd; poff++ ) {
                    // Both passes scale by 32, so the total scale is 1024, and adding 512 before
                    // the shift by 10 rounds to nearest. For flat samples of 100, each v is 3200,
                    // and 32*3200 = 102400 gives (102400+512)>>10 = 100.
                    j = MathX.clip3_0_255( vM2 + 5 * ( ( v0 + v1 << 2 ) - ( vM1 + v2 ) ) + v3 + 512 >> 10 );
                    // v0 is the vertical sum at column x, so rescaling it alone gives the vertical
                    // half-sample there.
                    h = MathX.clip3_0_255( v0 + 16 >> 5 );
                    prediction[ poff ] = h + j + 1 >> 1;

                    vM2 = vM1;
                    vM1 = v0;
                    v0 = v1;
                    v1 = v2;
                    v2 = v3;
                    c++;
                    v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        } else {
            int maxX = width - 1;

            for ( int iy = 0; iy < ph; iy++ ) {
                // Each of the six starting columns is clamped separately, so near an edge several
                // of them may repeat the same sample.
                c = MathX.clip3_0_( maxX, x - 2 );
                vM2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x - 1 );
                vM1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x );
                v0 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 1 );
                v1 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 2 );
                v2 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                c = MathX.clip3_0_( maxX, x + 3 );
                v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );

                poff = ( ( py + iy ) << 4 ) + px - 1;

                for ( int ix = 0; ix < pw; ix++ ) {
                    j = MathX.clip3_0_255( vM2 + 5 * ( ( v0 + v1 << 2 ) - ( vM1 + v2 ) ) + v3 + 512 >> 10 );
                    h = MathX.clip3_0_255( v0 + 16 >> 5 );
                    poff++;
                    prediction[ poff ] = h + j + 1 >> 1;

                    vM2 = vM1;
                    vM1 = v0;
                    v0 = v1;
                    v1 = v2;
                    v2 = v3;
                    c = MathX.clip3_0_( maxX, x + ix + 4 );
                    v3 = ( ref[ rowM2 + c ] & 0xff ) + 5 * ( ( ( ref[ row0 + c ] & 0xff ) + ( ref[ row1 + c ] & 0xff ) << 2 ) - ( ( ref[ rowM1 + c ] & 0xff ) + ( ref[ row2 + c ] & 0xff ) ) ) + ( ref[ row3 + c ] & 0xff );
                }
                rowM2 = rowM1;
                rowM1 = row0;
                row0 = row1;
                row1 = row2;
                row2 = row3;
                row3 = MathX.clip3_0_( height, y + iy + 4 ) * width;
            }
        }
    }
}
