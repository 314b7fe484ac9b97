package com.quanoria.codec.h264.support.cabac;

import com.quanoria.codec.core.IBitReader;

/**
 * The CABAC arithmetic decoding engine of H.264 (9.3.1.2 and 9.3.3.2): DecodeDecision on the
 * context variables, DecodeBypass and DecodeTerminate. Bits are taken one at a time, as the
 * standard does, so the engine never reads past the rbsp_stop_one_bit of a slice.
 */
public final class ArithmeticDecoder
{

    /**
     * rangeTabLPS[pStateIdx][qCodIRangeIdx] (Table 9-44).
     */
    private static final int[][] RANGE_TAB_LPS = {
        { 128, 176, 208, 240 }, { 128, 167, 197, 227 }, { 128, 158, 187, 216 }, { 123, 150, 178, 205 },
        { 116, 142, 169, 195 }, { 111, 135, 160, 185 }, { 105, 128, 152, 175 }, { 100, 122, 144, 166 },
        {  95, 116, 137, 158 }, {  90, 110, 130, 150 }, {  85, 104, 123, 142 }, {  81,  99, 117, 135 },
        {  77,  94, 111, 128 }, {  73,  89, 105, 122 }, {  69,  85, 100, 116 }, {  66,  80,  95, 110 },
        {  62,  76,  90, 104 }, {  59,  72,  86,  99 }, {  56,  69,  81,  94 }, {  53,  65,  77,  89 },
        {  51,  62,  73,  85 }, {  48,  59,  69,  80 }, {  46,  56,  66,  76 }, {  43,  53,  63,  72 },
        {  41,  50,  59,  69 }, {  39,  48,  56,  65 }, {  37,  45,  54,  62 }, {  35,  43,  51,  59 },
        {  33,  41,  48,  56 }, {  32,  39,  46,  53 }, {  30,  37,  43,  50 }, {  29,  35,  41,  48 },
        {  27,  33,  39,  45 }, {  26,  31,  37,  43 }, {  24,  30,  35,  41 }, {  23,  28,  33,  39 },
        {  22,  27,  32,  37 }, {  21,  26,  30,  35 }, {  20,  24,  29,  33 }, {  19,  23,  27,  31 },
        {  18,  22,  26,  30 }, {  17,  21,  25,  28 }, {  16,  20,  23,  27 }, {  15,  19,  22,  25 },
        {  14,  18,  21,  24 }, {  14,  17,  20,  23 }, {  13,  16,  19,  22 }, {  12,  15,  18,  21 },
        {  12,  14,  17,  20 }, {  11,  14,  16,  19 }, {  11,  13,  15,  18 }, {  10,  12,  15,  17 },
        {  10,  12,  14,  16 }, {   9,  11,  13,  15 }, {   9,  11,  12,  14 }, {   8,  10,  12,  14 },
        {   8,   9,  11,  13 }, {   7,   9,  11,  12 }, {   7,   9,  10,  12 }, {   7,   8,  10,  11 },
        {   6,   8,   9,  11 }, {   6,   7,   9,  10 }, {   6,   7,   8,   9 }, {   2,   2,   2,   2 },
    };

    /**
     * transIdxLPS and transIdxMPS by pStateIdx (Table 9-45).
     */
    private static final int[] TRANS_IDX_LPS = {
         0,  0,  1,  2,  2,  4,  4,  5,  6,  7,  8,  9,  9, 11, 11, 12,
        13, 13, 15, 15, 16, 16, 18, 18, 19, 19, 21, 21, 22, 22, 23, 24,
        24, 25, 26, 26, 27, 27, 28, 29, 29, 30, 30, 30, 31, 32, 32, 33,
        33, 33, 34, 34, 35, 35, 35, 36, 36, 36, 37, 37, 37, 38, 38, 63,
    };

    private static final int[] TRANS_IDX_MPS = {
         1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
        33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
        49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 62, 63,
    };

    /**
     * The context variables, (pStateIdx << 1) | valMPS by ctxIdx, updated in place.
     */
    private short[]     cv;

    /**
     * The slice data reader; I_PCM samples are read from it directly.
     */
    IBitReader          reader;

    private int         codIRange;
    private int         codIOffset;


    /**
     *  Constructor.
     */
    public ArithmeticDecoder()
    {
    }

    /**
     * Initialises the decoding engine (9.3.1.2): codIRange = 510 and codIOffset = read_bits(9).
     * The context variables are kept as they are, so calling it again after I_PCM samples only
     * restarts the engine.
     *
     * @param cv        the context variables.
     * @param reader    the slice data reader.
     *
     * @return          this decoder.
     */
    public ArithmeticDecoder init(final short[] cv, final IBitReader reader)
    {
        this.cv = cv;
        this.reader = reader;
        this.codIRange = 510;
        this.codIOffset = 0;

        for (int i = 0; i < 9; i++)
        {
            this.codIOffset = (this.codIOffset << 1) | readBit();
        }

        return this;
    }

    /**
     * DecodeDecision (9.3.3.2.1) with the context variable of ctxIdx.
     *
     * @param ctxIdx    the context index.
     *
     * @return          the bin.
     */
    public int readBit(final int ctxIdx)
    {
        final int state = this.cv[ctxIdx];
        int pStateIdx = state >> 1;
        int valMPS = state & 1;
        final int codIRangeLPS = RANGE_TAB_LPS[pStateIdx][(this.codIRange >> 6) & 3];
        final int binVal;

        this.codIRange -= codIRangeLPS;

        if (this.codIOffset >= this.codIRange)
        {
            binVal = 1 - valMPS;
            this.codIOffset -= this.codIRange;
            this.codIRange = codIRangeLPS;

            if (pStateIdx == 0)
            {
                valMPS = 1 - valMPS;
            }

            pStateIdx = TRANS_IDX_LPS[pStateIdx];
        }
        else
        {
            binVal = valMPS;
            pStateIdx = TRANS_IDX_MPS[pStateIdx];
        }

        this.cv[ctxIdx] = (short) ((pStateIdx << 1) | valMPS);

        // RenormD (9.3.3.2.2)
        while (this.codIRange < 256)
        {
            this.codIRange <<= 1;
            this.codIOffset = (this.codIOffset << 1) | readBit();
        }

        return binVal;
    }

    /**
     * DecodeBypass (9.3.3.2.3).
     *
     * @return  the bin.
     */
    public int readBitBypass()
    {
        this.codIOffset = (this.codIOffset << 1) | readBit();

        if (this.codIOffset >= this.codIRange)
        {
            this.codIOffset -= this.codIRange;
            return 1;
        }

        return 0;
    }

    /**
     * DecodeTerminate (9.3.3.2.2.3), for end_of_slice_flag and the I_PCM bin of mb_type. A bin of
     * 1 leaves the engine without renormalisation: the slice ends, or I_PCM samples follow.
     *
     * @return  the bin.
     */
    public int readBitTerminate()
    {
        this.codIRange -= 2;

        if (this.codIOffset >= this.codIRange)
        {
            return 1;
        }

        while (this.codIRange < 256)
        {
            this.codIRange <<= 1;
            this.codIOffset = (this.codIOffset << 1) | readBit();
        }

        return 0;
    }

    /**
     * Reads the next bit of the slice data. The last bit of the data is only shown: reading it
     * would make the reader load the byte after the data. Past the end, zero bits are returned.
     */
    private int readBit()
    {
        final int available = this.reader.getAvailableBits();

        return available > 1 ? this.reader.readBit() : available == 1 ? this.reader.showBit() : 0;
    }
}
