package com.quanoria.codec.h264.support;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.quanoria.codec.h264.core.PictureParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSet;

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
}
