package com.quanoria.codec.h264.support.cabac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.quanoria.codec.core.IBitReader;
import com.quanoria.codec.h264.core.cabac.Configuration;
import com.quanoria.codec.util.FastByteArrayBitReaderBE;

/**
 * The CABAC engine and context initialisation on bit strings worked through by hand with the
 * procedures of H.264 9.3.1 and 9.3.3.2.
 */
@Timeout(10)
class ArithmeticDecoderTest {

    @Test
    void decodesDecisionBypassAndTerminateAsTheStandard() {
        // DecodeDecision: codIOffset 272 (100010000) against codIRange 510 - rangeTabLPS[0][3] =
        // 270 takes the LPS of a context at pStateIdx 0, which swaps valMPS, and renormalises
        // 240 to 480 with one bit; the next bin is the new MPS, which advances pStateIdx to 1.
        // A context at pStateIdx 62 decodes its MPS without renormalising.
        IBitReader reader = new FastByteArrayBitReaderBE(new byte[] { (byte) 0x88, 0x00 });
        final short[] cv = { 0, 62 << 1 };
        ArithmeticDecoder decoder = new ArithmeticDecoder().init(cv, reader);

        assertEquals(1, decoder.readBit(0));
        assertEquals(1, cv[0]);
        assertEquals(6, reader.getAvailableBits());
        assertEquals(1, decoder.readBit(0));
        assertEquals((1 << 1) | 1, cv[0]);
        assertEquals(0, decoder.readBit(1));
        assertEquals(62 << 1, cv[1]);
        assertEquals(5, reader.getAvailableBits());

        // DecodeBypass: codIOffset 255 and the bits 1000000 give 1 then zeros; the last bit of
        // the data is read without going past it
        reader = new FastByteArrayBitReaderBE(new byte[] { 0x7f, (byte) 0xc0 });
        decoder = new ArithmeticDecoder().init(cv, reader);

        final int[] bins = new int[7];
        for (int i = 0; i < bins.length; i++) {
            bins[i] = decoder.readBitBypass();
        }
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0 }, bins);

        // DecodeTerminate: codIOffset 508 reaches codIRange 510 - 2 and ends without reading
        reader = new FastByteArrayBitReaderBE(new byte[] { (byte) 0xfe, 0x00 });
        assertEquals(1, new ArithmeticDecoder().init(cv, reader).readBitTerminate());
        assertEquals(7, reader.getAvailableBits());

        // a 0 only renormalises once codIRange falls below 256, at the 128th bin
        reader = new FastByteArrayBitReaderBE(new byte[3]);
        decoder = new ArithmeticDecoder().init(cv, reader);
        for (int i = 0; i < 127; i++) {
            assertEquals(0, decoder.readBitTerminate());
        }
        assertEquals(15, reader.getAvailableBits());
        assertEquals(0, decoder.readBitTerminate());
        assertEquals(14, reader.getAvailableBits());
    }

    @Test
    void initialisesContextsFromTheTablesAtTheSliceQp() {
        final short[] cv = new short[Configuration.CTX_IDX_I.length];

        assertEquals(1024, cv.length);

        // ctxIdx 60 {0, 41}: preCtxState 41 gives pStateIdx 22, valMPS 0 at any QP
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_I, 26);
        assertEquals(22 << 1, cv[60]);
        // ctxIdx 3 {20, -15} at QP 26: (520 >> 4) - 15 = 17 gives pStateIdx 46
        assertEquals(46 << 1, cv[3]);

        // ctxIdx 11 by cabac_init_idc {23, 33}, {22, 25}, {29, 16} at QP 26: preCtxState 70, 60, 63
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_PB[0], 26);
        assertEquals((6 << 1) | 1, cv[11]);
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_PB[1], 26);
        assertEquals(3 << 1, cv[11]);
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_PB[2], 26);
        assertEquals(0, cv[11]);

        // QP is clipped to 0..51: {23, 33} at 60 is taken at 51, (1173 >> 4) + 33 = 106
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_PB[0], 60);
        assertEquals((42 << 1) | 1, cv[11]);

        // preCtxState is clipped to 1..126; a negative m rounds down: ctxIdx 6 {-28, 127} and
        // ctxIdx 3 {20, -15}
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_I, -5);
        assertEquals((62 << 1) | 1, cv[6]);
        assertEquals(62 << 1, cv[3]);
        Configuration.initializeContextVariables(cv, Configuration.CTX_IDX_I, 51);
        assertEquals(26 << 1, cv[6]);
    }
}
