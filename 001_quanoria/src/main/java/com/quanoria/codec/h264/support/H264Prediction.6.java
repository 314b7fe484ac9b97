package com.quanoria.codec.h264.support;

import com.quanoria.codec.h264.core.MathX;

/**
 * Luma inter-prediction routines that interpolate fractional sample positions
 * for blocks of several widths and heights.
 * Each routine reads reference samples with edge clamping where the block
 * reaches past the reference picture border.
 */
public final class H264Prediction {
    
    /*
     * Averages the vertical half-sample with the full sample at the same position.
     */
    
    public static void predictInterWxH_4(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        // The six gdy values hold start offsets of reference rows y+dy-2 through y+dy+3, the
        // vertical taps for output row dy. Rows of prediction are 16 entries apart, with the block
        // starting at (pX, pY).
        int gdy_2;
        int gdy_1;
        int gdy0;
        int gdy1;
        int gdy2;
        int gdy3;
        // Only columns x..x+w-1 are read because there are no horizontal taps, so this path needs
        // no margin on either side.
        if (x >= 0 && (x + w < refPicWidth)) {
            // Rows read run from y-2 to y+h+2. Inside this bound the row offsets can be stepped by
            // refPicWidth without clamping.
            if (y >= 2 && (y + h + 4 <= refPicHeight)) {
                gdy_2 = (y - 2) * refPicWidth; // fast path
                gdy_1 = gdy_2 + refPicWidth;
                gdy0  = gdy_1 + refPicWidth;
                gdy1  = gdy0  + refPicWidth;
                gdy2  = gdy1  + refPicWidth;
                gdy3  = gdy2  + refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    // Starts one before the block column because the inner loop increments before
                    // writing. For pY=4 and pX=8 this gives 71, so the first write lands at 72.
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfV"
                        final int G = refPic[gdy0 + gx] & 0xFF;
                        // (G + H) << 2 means 4*(G+H) because + binds tighter than <<. With the
                        // factor 5 this gives the taps 1, -5, 20, 20, -5, 1, which sum to 32.
                        final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        // Adding 16 before shifting by 5 divides by 32 with rounding. For a flat
                        // area of 100, iv = 3200 and halfV = 100.
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        // halfV is clipped before averaging because the negative taps can push it
                        // outside 0..255. The +1 rounds halves up.
                        prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                    }
                    // Rotate the row window down by one row; only the newest row needs a fresh
                    // offset.
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3 += refPicWidth;
                }
            } else {
                gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
                gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
                gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
                gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
                gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
                gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfV"
                        final int G = refPic[gdy0 + gx] & 0xFF;
                        final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    // Near the top or bottom edge each new row is clamped separately, so repeated
                    // edge rows feed the filter.
                    gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                }
            }
        } else {
            final int refPicWidth1 = refPicWidth - 1;
            gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
            gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
            gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
            gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
            gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
            gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
            for (int dy = 0; dy < h; ++dy) {
                int poff = ((pY + dy) << 4) + pX - 1;
                for (int dx = 0; dx < w; ++dx) {
                    // refPicWidth - 1 is the last valid column for horizontal clamping.
                    final int gx = MathX.clip3_0_(refPicWidth1, x + dx);
                    // "halfV"
                    final int G = refPic[gdy0  + gx] & 0xFF;
                    final int iv = (refPic[gdy_2 + gx]&0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                    final int halfV = (iv + 16) >> 5;
                    // End of "halfV"
                    ++poff;
                    prediction[poff] = ((MathX.clip3_0_255(halfV)) + G + 1) >> 1;
                }
                gdy_2 = gdy_1;
                gdy_1 = gdy0;
                gdy0  = gdy1;
                gdy1  = gdy2;
                gdy2  = gdy3;
                gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
            }
        }
    }
    
    /*
     * Averages the horizontal and the vertical half-samples next to the full sample.
     */
    
    public static void predictInterWxH_5(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        int gdy_2;
        int gdy_1;
        int gdy0;
        int gdy1;
        int gdy2;
        int gdy3;
        // The horizontal window reads columns x-2 through x+w+3. The last column needs up to
        // x+w+2, and the refill after it still loads x+w+3, which the strict bound keeps inside
        // the row.
        if (x >= 2 && (x + w + 4 < refPicWidth)) {
            if (y >= 2 && (y + h + 4 <= refPicHeight)) {
                gdy_2 = (y - 2) * refPicWidth;
                gdy_1 = gdy_2 + refPicWidth;
                gdy0  = gdy_1 + refPicWidth;
                gdy1  = gdy0  + refPicWidth;
                gdy2  = gdy1  + refPicWidth;
                gdy3  = gdy2  + refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    // six horizontal taps around x, no clamping needed
                    final int gdyx0 = gdy0 + x; // position of x in the source row
                    // J for column dx+1 is read at gdyx4 + dx + 1, which is column x+dx+4.
                    final int gdyx4 = gdyx0 + 4 - 1; // position of the last tap (J)
                    int E = refPic[gdyx0 - 2] & 0xFF;
                    int F = refPic[gdyx0 - 1] & 0xFF;
                    int G = refPic[gdyx0]     & 0xFF;
                    int H = refPic[gdyx0 + 1] & 0xFF;
                    int I = refPic[gdyx0 + 2] & 0xFF;
                    int J = refPic[gdyx0 + 3] & 0xFF;
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        // gx drives only the vertical filter. The horizontal taps come from the
                        // sliding E..J window, whose G is the sample at gx and also serves as the
                        // centre tap of the vertical filter.
                        final int gx = x + dx;
                        // "halfH"
                        final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                        final int halfH = (ih + 16) >> 5;
                        // End of "halfH"
                        // "halfV"
                        final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        // Each half-sample is clipped before the rounded average, so the result
                        // stays within 0..255.
                        prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                        E = F;
                        F = G;
                        G = H;
                        H = I;
                        I = J;
                        J = refPic[gdyx4 + dx + 1] & 0xFF;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3 += refPicWidth;
                }
            } else {
                // Only the rows need clamping here. The outer column condition still holds, so the
                // horizontal taps read unclamped.
                gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
                gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
                gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
                gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
                gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
                gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
                for (int dy = 0; dy < h; ++dy) {
                    // six horizontal taps around x, no clamping needed
                    final int gdyx0 = gdy0 + x; // position of x in the source row
                    final int gdyx4 = gdyx0 + 4 - 1; // position of the last tap (J)
                    int E = refPic[gdyx0 - 2] & 0xFF;
                    int F = refPic[gdyx0 - 1] & 0xFF;
                    int G = refPic[gdyx0]     & 0xFF;
                    int H = refPic[gdyx0 + 1] & 0xFF;
                    int I = refPic[gdyx0 + 2] & 0xFF;
                    int J = refPic[gdyx0 + 3] & 0xFF;
                    int poff = ((pY + dy) << 4) + pX - 1;
                    for (int dx = 0; dx < w; ++dx) {
                        final int gx = x + dx;
                        // "halfH"
                        final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                        final int halfH = (ih + 16) >> 5;
                        // End of "halfH"
                        // "halfV"
                        final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                        final int halfV = (iv + 16) >> 5;
                        // End of "halfV"
                        ++poff;
                        prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                        E = F;
                        F = G;
                        G = H;
                        H = I;
                        I = J;
                        J = refPic[gdyx4 + dx + 1] & 0xFF;
                    }
                    gdy_2 = gdy_1;
                    gdy_1 = gdy0;
                    gdy0  = gdy1;
                    gdy1  = gdy2;
                    gdy2  = gdy3;
                    gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                }
            }
        } else {
            final int refPicWidth1 = refPicWidth - 1;
            gdy_2 = MathX.clip3_0_(refPicHeight, y - 2) * refPicWidth;
            gdy_1 = MathX.clip3_0_(refPicHeight, y - 1) * refPicWidth;
            gdy0  = MathX.clip3_0_(refPicHeight, y    ) * refPicWidth;
            gdy1  = MathX.clip3_0_(refPicHeight, y + 1) * refPicWidth;
            gdy2  = MathX.clip3_0_(refPicHeight, y + 2) * refPicWidth;
            gdy3  = MathX.clip3_0_(refPicHeight, y + 3) * refPicWidth;
            for (int dy = 0; dy < h; ++dy) {
                // Every tap column is clamped, so a block overhanging either side repeats the edge
                // column.
                int gx = MathX.clip3_0_(refPicWidth1, x);
                // six horizontal taps, clamped to the picture width
                int E = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x-2)] & 0xFF;
                int F = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x-1)] & 0xFF;
                int G = refPic[gdy0 + gx]                                & 0xFF;
                int H = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+1)] & 0xFF;
                int I = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+2)] & 0xFF;
                int J = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x+3)] & 0xFF;
                int poff = ((pY + dy) << 4) + pX - 1;
                for (int dx = 0; dx < w; ++dx) {
                    // "halfH"
                    final int ih = E + 5*((G + H << 2) - (F + I)) + J;
                    final int halfH = (ih + 16) >> 5;
                    // End of "halfH"
                    // "halfV"
                    final int iv = (refPic[gdy_2 + gx] & 0xFF) + 5*((G + (refPic[gdy1 + gx]&0xFF)<<2) - ((refPic[gdy_1 + gx]&0xFF) + (refPic[gdy2 + gx]&0xFF))) + (refPic[gdy3 + gx]&0xFF);
                    final int halfV = (iv + 16) >> 5;
                    // End of "halfV"
                    ++poff;
                    prediction[poff] = ((MathX.clip3_0_255(halfH)) + (MathX.clip3_0_255(halfV)) + 1) >> 1;
                    // gx is kept equal to the clamped column of G after the shift, so the vertical
                    // filter and the horizontal window stay aligned.
                    gx = MathX.clip3_0_(refPicWidth1, x + dx + 1);
                    E = F;
                    F = G;
                    G = H;
                    H = I;
                    I = J;
                    J = refPic[gdy0 + MathX.clip3_0_(refPicWidth1, x + dx + 4)] & 0xFF;
                }
                gdy_2 = gdy_1;
                gdy_1 = gdy0;
                gdy0  = gdy1;
                gdy1  = gdy2;
                gdy2  = gdy3;
                gdy3  = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
            }
        }
    }
    
    /*
     * Averages the centre half-sample "j" with the horizontal half-sample of the
     * same row; works column by column over intermediate horizontal filter sums.
     */
    
    public static void predictInterWxH_6(final int[] prediction, final int w, final int h, final int pX, final int pY, final byte[] refPic, final int refPicWidth, final int refPicHeight, final int x, final int y) {
        // Columns are clamped once up front in both branches; only the row handling has an
        // unclamped fast path.
        final int refPicWidth1 = refPicWidth - 1;
        int gx_2 = MathX.clip3_0_(refPicWidth1, x - 2);
        int gx_1 = MathX.clip3_0_(refPicWidth1, x - 1);
        int gx0  = MathX.clip3_0_(refPicWidth1, x    );
        int gx1  = MathX.clip3_0_(refPicWidth1, x + 1);
        int gx2  = MathX.clip3_0_(refPicWidth1, x + 2);
        int gx3  = MathX.clip3_0_(refPicWidth1, x + 3);
        // The bound covers the look-ahead read. After the last output row the loop still reads row
        // y+h+3, so y+h+4 <= refPicHeight keeps every read inside the picture.
        if (y >= 2 && (y + h + 4 <= refPicHeight)) {
            for (int dx = 0; dx < w; ++dx) {
                // The six intermediate sums are rebuilt for every column, costing h+6 horizontal
                // filters per column.
                int gdy = (y - 2) * refPicWidth;
                // The xa values are unrounded and unclipped horizontal sums, from -2550 to 10710
                // for 8-bit samples, so the vertical pass over them fits easily in an int.
                int xa_2 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa_1 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa0  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa1  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa2  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy += refPicWidth;
                int xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                // Output runs down a column, so the offset steps by 16 per row instead of by one
                // per column.
                int poff = pY*16 + pX + dx;
                for (int dy = 0; dy < h; ++dy) {
                    // "j"
                    final int ij = xa_2 - 5 * ((xa_1 + xa2) - ((xa0 + xa1) << 2)) + xa3 + 512;
                    // The arithmetic shift floors negative sums, and the clip then maps them to 0.
                    final int j = MathX.clip3_0_255(ij >> 10);
                    // End of "j"
                    final int ih = xa0 + 16;
                    final int halfH = MathX.clip3_0_255(ih >> 5);
                    prediction[poff] = (halfH + j + 1) >> 1;
                    xa_2 = xa_1;
                    xa_1 = xa0;
                    xa0  = xa1;
                    xa1  = xa2;
                    xa2  = xa3;
                    gdy += refPicWidth;
                    xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0  = gx1;
                gx1  = gx2;
                gx2  = gx3;
                // Slide the tap columns right by one for the next output column.
                gx3  = MathX.clip3_0_(refPicWidth1, x + dx + 4);
            }
        } else {
            for (int dx = 0; dx < w; ++dx) {
                // Near the top or bottom edge each tap row is clamped separately.
                int gdy = (MathX.clip3_0_(refPicHeight, y - 2)) * refPicWidth;
                int xa_2 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y - 1)) * refPicWidth;
                int xa_1 = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y    )) * refPicWidth;
                int xa0  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 1)) * refPicWidth;
                int xa1  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 2)) * refPicWidth;
                int xa2  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                gdy = (MathX.clip3_0_(refPicHeight, y + 3)) * refPicWidth;
                int xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                int poff = pY*16 + pX + dx;
                for (int dy = 0; dy < h; ++dy) {
                    // "j"
                    final int ij = xa_2 - 5 * ((xa_1 + xa2) - ((xa0 + xa1) << 2)) + xa3 + 512;
                    final int j = MathX.clip3_0_255(ij >> 10);
                    // End of "j"
                    final int ih = xa0 + 16;
                    final int halfH = MathX.clip3_0_255(ih >> 5);
                    prediction[poff] = (halfH + j + 1) >> 1;
                    xa_2 = xa_1;
                    xa_1 = xa0;
                    xa0  = xa1;
                    xa1  = xa2;
                    xa2  = xa3;
                    gdy = (MathX.clip3_0_(refPicHeight, y + dy + 4)) * refPicWidth;
                    xa3  = (refPic[gdy + gx_2] & 0xFF)  - 5 * ((refPic[gdy + gx_1] & 0xFF) + (refPic[gdy + gx2] & 0xFF)) + 20 * ((refPic[gdy + gx0] & 0xFF) + (refPic[gdy + gx1] & 0xFF)) + (refPic[gdy + gx3] & 0xFF);
                    poff += 16;
                }
                gx_2 = gx_1;
                gx_1 = gx0;
                gx0  = gx1;
                gx1  = gx2;
                gx2  = gx3;
                gx3  = MathX.clip3_0_(refPicWidth1, x + dx + 4);
            }
        }
    }
    
}
