/*
 * Forward 4x4 integer transform and quantization helpers for H.264 residual blocks. performDCT4x4
 * transforms a 16-sample row-major block and scatters the results through an index map.
 * scaleCoefficients4x4 then quantizes those coefficients in place for a given QP using lookup
 * tables from Configuration.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.h264.core.Configuration;

/**
 * H264 coding helper class.
 */
public final class H264Coder {

    /**
     * Transforms each row and then each column with the butterfly a+d, a-d, b-c, b+c. The outputs
     * are e0+e3, 2e1+e2, e0-e3 and e1-2e2. For example, a flat row 1,1,1,1 gives 4,0,0,0. The
     * result for raster position k is written to coeff[ndx[k]], so ndx can place coefficients in
     * any scan order.
     */
    public static void performDCT4x4(int[] coeff, int[] ndx, int[] block) {
        int t0, t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15;
        int e0, e1, e2, e3;
        t0 = block[0];
        t1 = block[1];
        t2 = block[2];
        t3 = block[3];
        t4 = block[4];
        t5 = block[5];
        t6 = block[6];
        t7 = block[7];
        t8 = block[8];
        t9 = block[9];
        t10 = block[10];
        t11 = block[11];
        t12 = block[12];
        t13 = block[13];
        t14 = block[14];
        t15 = block[15];
        // Horizontal transform of each row
        e0 = t0 + t3;
        e1 = t0 - t3;
        e2 = t1 - t2;
        e3 = t1 + t2;
        t0 = e0 + e3;
        t1 = (e1 << 1) + e2;
        t2 = e0 - e3;
        t3 = e1 - (e2 << 1);

        e0 = t4 + t7;
        e1 = t4 - t7;
        e2 = t5 - t6;
        e3 = t5 + t6;
        t4 = e0 + e3;
        t5 = (e1 << 1) + e2;
        t6 = e0 - e3;
        t7 = e1 - (e2 << 1);

        e0 = t8 + t11;
        e1 = t8 - t11;
        e2 = t9 - t10;
        e3 = t9 + t10;
        t8 = e0 + e3;
        t9 = (e1 << 1) + e2;
        t10 = e0 - e3;
        t11 = e1 - (e2 << 1);

        e0 = t12 + t15;
        e1 = t12 - t15;
        e2 = t13 - t14;
        e3 = t13 + t14;
        t12 = e0 + e3;
        t13 = (e1 << 1) + e2;
        t14 = e0 - e3;
        t15 = e1 - (e2 << 1);

        // First column
        e0 = t0 + t12;
        e1 = t0 - t12;
        e2 = t4 - t8;
        e3 = t4 + t8;
        coeff[ndx[0]] = e0 + e3;
        coeff[ndx[4]] = (e1 << 1) + e2;
        coeff[ndx[8]] = e0 - e3;
        coeff[ndx[12]] = e1 - (e2 << 1);

        // Second column
        e0 = t1 + t13;
        e1 = t1 - t13;
        e2 = t5 - t9;
        e3 = t5 + t9;
        coeff[ndx[1]] = e0 + e3;
        coeff[ndx[5]] = (e1 << 1) + e2;
        coeff[ndx[9]] = e0 - e3;
        coeff[ndx[13]] = e1 - (e2 << 1);

        // Third column
        e0 = t2 + t14;
        e1 = t2 - t14;
        e2 = t6 - t10;
        e3 = t6 + t10;
        coeff[ndx[2]] = e0 + e3;
        coeff[ndx[6]] = (e1 << 1) + e2;
        coeff[ndx[10]] = e0 - e3;
        coeff[ndx[14]] = e1 - (e2 << 1);

        // Fourth column
        e0 = t3 + t15;
        e1 = t3 - t15;
        e2 = t7 - t11;
        e3 = t7 + t11;
        coeff[ndx[3]] = e0 + e3;
        coeff[ndx[7]] = (e1 << 1) + e2;
        coeff[ndx[11]] = e0 - e3;
        coeff[ndx[15]] = e1 - (e2 << 1);
    }

    /**
     * Quantizes in place and returns the same array. The table entry packs a row selector for
     * SCALE_NORM_ADJUST_4x4 in its upper bits and the extra shift in its low four bits. The
     * rounding offset is a third of 2^qbits. For example, qbits 15 gives t = 10922.
     */
    public static int[] scaleCoefficients4x4(int[] coeff, int qp) {
        int qp_div_6_values = Configuration.QP_DIV_6_VALUES[qp];
        int[] normAdjust = Configuration.SCALE_NORM_ADJUST_4x4[qp_div_6_values >> 4];
        int qbits = 15 + (qp_div_6_values & 0xf);
        int t = (1 << qbits) / 3;
        for (int i = 0; i < coeff.length; i++) {
            // Quantizes the magnitude and then restores the sign. A zero input gets sign -1, but
            // because t is below 2^qbits the result is still 0.
            coeff[i] = ((coeff[i] > 0) ? 1 : -1) * ((Math.abs(coeff[i]) * normAdjust[i] + t) >> qbits);
        }
        return coeff;
    }

    private H264Coder() {

    }
}
