package com.quanoria.uv.media.core;

import com.quanoria.IInvocable;

/**
 * Base media interface.
 */
public interface IMedia extends IInvocable {

	/**
	 * Returns the id of this media.
	 *
	 * @return	the id of this media.
	 */
	String id();

	/**
	 * Returns the container of this media.
	 *
	 * @return	the container of this media.
	 */
	MediaContainer getContainer();

	/**
	 * Represents a track sample.
	 */
	public static interface ITrackSample {

        /**
         * Returns the track.
         *
         * @return	the track.
         */
        MediaTrackInfo getTrack();

        /**
         * Returns the id associated with the sample.
         *
         * @return	the id associated with the sample.
         */
        long getId();

        /**
         * Return an arbitrary relative time associated with the sample (needed
         * to sort samples if their timestamps are equal).
         *
         * @return	an arbitrary relative time associated with the sample (needed
         * 				to sort samples if their timestamps are equal).
         */
        int getRtime();

        /**
         * Returns the timestamp associated with the sample.
         *
         * @return	the timestamp associated with the sample.
         */
        long getTimestamp();

        /**
         * Returns the size of the sample.
         *
         * @return	the size of the sample.
         */
        long getSize();

        /**
         * Returns whether the sample is a key frame.
         *
         * @return	<code>true</code> if the track is a key frame.
         */
        boolean isKey();

    }

	/**
	 * Base sample that keeps its track; isKey returns true unless overridden, which is what audio
	 * samples rely on.
	 */
	public static abstract class AbstractTrackSample implements ITrackSample {

        /**
         * Public and mutable; the no-argument constructor leaves it null.
         */
        public MediaTrackInfo track;

        public AbstractTrackSample() {}

        public AbstractTrackSample(final MediaTrackInfo track) {
            this.track = track;
        }

        public MediaTrackInfo getTrack() {
            return this.track;
        }

        public boolean isKey() {
            return true;
        }
    }

    public static class TrackSample extends AbstractTrackSample implements ITrackSample {

        /**
         * These fields are ints although the constructor takes longs; values are cut to 32 bits on
         * the way in and read back unsigned by the getters.
         */
        public final int id;
        public final int rtime;
        public final int timestamp;
        public final int size;
        public final boolean key;

        public TrackSample(final MediaTrackInfo track, final int id, final int rtime, final long timestamp, final long size, final boolean key) {
            super(track);
            this.id = id;
            this.rtime = rtime;
            // Only the low 32 bits are kept; e.g. 4294967295 is stored as -1 and getTimestamp
            // returns 4294967295 again, while 4294967296 wraps to 0.
            this.timestamp = (int) timestamp;
            this.size = (int) size;
            this.key = key;
        }

        /**
         * The id is widened with its sign, unlike timestamp and size, which are masked.
         */
        public long getId() {
            return this.id;
        }

        public int getRtime() {
            return this.rtime;
        }

        public long getTimestamp() {
            // Masking reads the stored int as unsigned, in the range 0 to 4294967295.
            return this.timestamp & 0xFFFFFFFFL;
        }

        public long getSize() {
            return this.size & 0xFFFFFFFFL;
        }

        public boolean isKey() {
            return this.key;
        }

        /**
         * Prints the raw signed fields, so values of 2^31 and above show as negative here while
         * the getters return them unsigned.
         */
        public String toString() {
            return
                "TrackSample [id=" + this.id +
                ",rtime=" + this.rtime +
                ",timestamp=" + this.timestamp +
                ",size=" + this.size +
                ",key=" + this.key +
                ",track=" + this.track +
            ']';
        }
    }

    /**
     * Has no key flag; the inherited isKey always returns true.
     */
    public static class AudioTrackSample extends AbstractTrackSample implements ITrackSample {

        public final int id;
        public final int rtime;
        public final int timestamp;
        public final int size;

        public AudioTrackSample(final MediaTrackInfo track, final int id, final int rtime, final long timestamp, final long size) {
            super(track);
            this.id = id;
            this.rtime = rtime;
            this.timestamp = (int) timestamp;
            this.size = (int) size;
        }

        public long getId() {
            return this.id;
        }

        public int getRtime() {
            return this.rtime;
        }

        public long getTimestamp() {
            return this.timestamp & 0xFFFFFFFFL;
        }

        public long getSize() {
            return this.size & 0xFFFFFFFFL;
        }

        @Override
		public String toString() {
            return
                "AudioTrackSample [id=" + this.id +
                ",rtime=" + this.rtime +
                ",timestamp=" + this.timestamp +
                ",size=" + this.size +
                ",key=true" +
                ",track=" + this.track +
            ']';
        }
    }
}
