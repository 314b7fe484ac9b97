package com.quanoria.codec.h264.core;

/**
 * H.264 does support embedded parameter sets as well as parameter sets transmitted in a separate handshake. Pictures
 * are divided into slices and once more into macroblocks.
 *
 */
public interface INalUnitContainer {
    /**
     * Returns sequence parameter set.
     *
     * @param index sequence parameter set index
     * @return sequence parameter set
     */
    SequenceParameterSet getSequenceParameterSet(int index);

    /**
     * Returns picture parameter set.
     *
     * @param index picture parameter set index
     * @return picture parameter set
     */
    PictureParameterSet getPictureParameterSet(int index);

    /**
     * Returns slice data.
     *
     * @return slice data
     */
    SliceData getSliceData();
}
