package com.quanoria.codec.h264.support.cabac;

import com.quanoria.codec.core.video.MotionVector;
import com.quanoria.codec.h264.core.cabac.Configuration;

/**
 *  H.264 reader context used in entropy-coded slices.
 */
public final class H264ReaderContextECM
{

    /**
     * Template copied whole into a row by createIntra4x4RemPredMode: 16 entries of -1 followed by
     * 8 entries of 2, matching the 24-byte row length.
     */
    private static final byte[] INTRA4x4_REM_PRED_MODE = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 2, 2, 2, 2, 2, 2 };

    /**
     * Template for createIntra8x8RemPredMode; only these 8 bytes are copied, so bytes 8..23 of the
     * row keep whatever an earlier call left there.
     */
    private static final byte[] INTRA8x8_REM_PRED_MODE = new byte[] { -1, -1, -1, -1, 2, 2, 2, 2 };

    /**
     *  The decoder.
     */
    public final ArithmeticDecoder decoder = new ArithmeticDecoder();

    /**
     *  The context variables.
     */
    public final short[] cv = new short[Configuration.CTX_IDX_I.length];

    /**
     *  The expended luma values.
     */
    public final int[][] luma = new int[17][16];

    /**
     *  The expended luma64 values.
     */
    public final int[][] luma64 = new int[5][64];

    /**
     *  The expended chroma values.
     */
    public final int[][] chroma = new int[16][16];

    /**
     *  The luma motion vectors.
     */
    public final MotionVector[] mvs0 = new MotionVector[16];

    /**
     *  The luma motion vectors.
     */
    public final MotionVector[] mvs1 = new MotionVector[16];

    /**
     *  The chroma motion vectors.
     */
    public final MotionVector[] cmvs0 = new MotionVector[16];

    /**
     *  The chroma motion vectors.
     */
    public final MotionVector[] cmvs1 = new MotionVector[16];

    private final byte[][]      intra_rem_pred_mode;


    /**
     *  Constructor.
     */
    public H264ReaderContextECM()
    {
        // 256 reusable rows of 24 bytes. Callers get shared storage, not fresh arrays.
        intra_rem_pred_mode = new byte[0xff + 1][24];
    }

    /**
     *  Creates rem_intra4x4_pred_mode.
     *
     *  @param idx  the index.
     *
     *  @return     the instance.
     */
    public byte[] createIntra4x4RemPredMode(int idx)
    {
        // Masking keeps any int in range, negatives included (-1 & 0xff = 255). The row is
        // overwritten by the next call with the same masked index.
        final byte[] npm = intra_rem_pred_mode[idx & 0xff];

        System.arraycopy(INTRA4x4_REM_PRED_MODE, 0, npm, 0, npm.length);
        return npm;
    }

    /**
     *  Creates rem_intra8x8_pred_mode.
     *
     *  @param idx  the index.
     *
     *  @return     the instance.
     */
    public byte[] createIntra8x8RemPredMode(int idx)
    {
        final byte[] npm = intra_rem_pred_mode[idx & 0xff];

        System.arraycopy(INTRA8x8_REM_PRED_MODE, 0, npm, 0, 8);
        return npm;
    }

}
