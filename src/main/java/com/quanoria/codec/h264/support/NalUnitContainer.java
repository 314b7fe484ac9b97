/*
 * Holds the sequence and picture parameter sets seen so far, plus the slice data being decoded.
 * Each add makes the given set current. While only one id has been seen, a new set with that id
 * just replaces it. The first different id moves both into id-keyed maps, which from then on keep
 * every set. A lookup returns the set for an id when the map exists and has it, and otherwise
 * falls back to the most recently added set.
 */
package com.quanoria.codec.h264.support;

import com.quanoria.codec.h264.core.INalUnitContainer;
import com.quanoria.codec.h264.core.PictureParameterSet;
import com.quanoria.codec.h264.core.SequenceParameterSet;
import com.quanoria.codec.h264.core.SliceData;
import com.quanoria.codec.h264.core.SliceHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * NAL unit container implementation.
 * 
 */
public final class NalUnitContainer implements INalUnitContainer {

    /**
     * The maps are created once a second, different id arrives, and then hold every set by id.
     * Until then the single current set answers every lookup.
     */
    private Map<Integer, SequenceParameterSet> spss = null;
    private Map<Integer, PictureParameterSet> ppss = null;
    private SequenceParameterSet sps = null;
    private PictureParameterSet pps = null;

    private SliceData lastSliceData = null;

    /**
     * The slice data and its header exist from construction, so getSliceData never returns null
     * and keeps returning this same instance.
     */
    public NalUnitContainer() {
        this.lastSliceData = new SliceData();
        this.lastSliceData.header = new SliceHeader();
    }

    /**
     * Reports false until a picture parameter set has been added.
     */
    public boolean isEntropyCodingMode() {
        return this.pps == null ? false : this.pps.entropy_coding_mode_flag != 0;
    }

    public void add(final PictureParameterSet pps) {
        if (this.pps == null) {
            this.pps = pps;
        } else if (this.ppss == null && this.pps.pic_parameter_set_id == pps.pic_parameter_set_id) {
            this.pps = pps;
        } else {
            if (this.ppss == null) {
                this.ppss = new HashMap<Integer, PictureParameterSet>();
                this.ppss.put(this.pps.pic_parameter_set_id, this.pps);
            }
            this.ppss.put(pps.pic_parameter_set_id, pps);
            this.pps = pps;
        }
    }

    public void add(final SequenceParameterSet sps) {
        if (this.sps == null) {
            this.sps = sps;
        } else if (this.spss == null && this.sps.seq_parameter_set_id == sps.seq_parameter_set_id) {
            this.sps = sps;
        } else {
            if (this.spss == null) {
                this.spss = new HashMap<Integer, SequenceParameterSet>();
                this.spss.put(this.sps.seq_parameter_set_id, this.sps);
            }
            this.spss.put(sps.seq_parameter_set_id, sps);
            this.sps = sps;
        }
    }

    @Override
    public PictureParameterSet getPictureParameterSet(final int id) {
        // Before the map exists the id is ignored. Once the map exists, an unknown id also yields
        // the most recent set.
        if (this.ppss == null) {
            return this.pps;
        } else {
            final PictureParameterSet pps = this.ppss.get(id);
            return pps == null ? this.pps : pps;
        }
    }

    @Override
    public SequenceParameterSet getSequenceParameterSet(final int id) {
        if (this.spss == null) {
            return this.sps;
        } else {
            final SequenceParameterSet sps = this.spss.get(id);
            return sps == null ? this.sps : sps;
        }
    }

    @Override
    public SliceData getSliceData() {
        return this.lastSliceData;
    }
}
