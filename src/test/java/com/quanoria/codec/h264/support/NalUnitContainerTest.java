package com.quanoria.codec.h264.support;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.quanoria.codec.h264.core.PictureParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.util.FastByteArrayBitReaderBE;
import com.quanoria.io.ByteArray;

/**
 * Slices find their parameter sets by id once a stream carries more than one.
 */
@Timeout(10)
class NalUnitContainerTest {

    static PictureParameterSet pps(final int id) {
        final PictureParameterSet pps = new PictureParameterSet();
        pps.pic_parameter_set_id = id;
        return pps;
    }

    static SequenceParameterSet sps(final int id) {
        final SequenceParameterSet sps = new SequenceParameterSet();
        sps.seq_parameter_set_id = id;
        return sps;
    }

    @Test
    void keepsEveryParameterSetById() {
        final NalUnitContainer container = new NalUnitContainer();
        final PictureParameterSet pps0 = pps(0), pps1 = pps(1), pps1b = pps(1), pps0b = pps(0);
        final SequenceParameterSet sps0 = sps(0), sps1 = sps(1);
        container.add(sps0);
        container.add(pps0);
        assertSame(pps0, container.getPictureParameterSet(0));

        container.add(sps1);
        container.add(pps1);
        assertSame(sps0, container.getSequenceParameterSet(0));
        assertSame(sps1, container.getSequenceParameterSet(1));
        assertSame(pps0, container.getPictureParameterSet(0));
        assertSame(pps1, container.getPictureParameterSet(1));

        // a repeated id replaces the set, whichever set is current
        container.add(pps1b);
        container.add(pps0b);
        assertSame(pps1b, container.getPictureParameterSet(1));
        assertSame(pps0b, container.getPictureParameterSet(0));
    }

    /**
     * A PPS with pic_scaling_matrix_present_flag set and transform_8x8_mode_flag off carries six
     * list flags (H.264 7.3.2.2), after which second_chroma_qp_index_offset (-2) is read.
     */
    @Test
    void readsPpsScalingMatrixWithoutTransform8x8() throws Exception {
        final byte[] stream;
        try (InputStream in = NalUnitContainerTest.class.getResourceAsStream("/h264/baseline.h264")) {
            stream = in.readAllBytes();
        }
        final NalUnitContainer container = new NalUnitContainer();
        container.add(H264Reader.readSequenceParameterSet(new FastByteArrayBitReaderBE(
            H264Reader.removeEmulationPreventionBytes(new ByteArray(stream, 5, stream.length - 5)))));

        // ids 0, CAVLC, one slice group, QP offsets 0, deblocking control, no 8x8 transform,
        // scaling matrix with six list flags 0, second_chroma_qp_index_offset -2, stop bit
        final byte[] rbsp = { (byte) 0xce, 0x3c, 0x40, 0x2c };
        final PictureParameterSet pps = H264Reader.readPictureParameterSet(new FastByteArrayBitReaderBE(rbsp), container);
        assertEquals(0, pps.transform_8x8_mode_flag);
        assertNotNull(pps.scaling_matrix);
        assertEquals(1, pps.deblocking_filter_control_present_flag);
        assertEquals(-2, pps.second_chroma_qp_index_offset);
    }
}
