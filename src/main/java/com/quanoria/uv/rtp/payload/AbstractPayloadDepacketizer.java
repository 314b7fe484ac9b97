/*
 * Base for depacketizers: it holds the payload type, encoding name and clock rate, and gives a
 * no-op skip. FragmentProcessor collects the pieces of one frame, with its duration, timestamp and
 * codec, and joins them into a single MediaData once the subclass decides the frame is complete.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    /**
     * As an inner class, each instance is tied to the enclosing depacketizer; it is meant to live
     * only until one frame has been assembled.
     */
    protected final class FragmentProcessor {

        public final long rtime;
        public final long timestamp;
        public final int codec;
        private List<ByteArray> fragments;

        public FragmentProcessor(final long rtime, final long timestamp, final int codec) {
            this.fragments = new ArrayList<ByteArray>(16);
            this.rtime = rtime;
            this.timestamp = timestamp;
            this.codec = codec;
        }

        public MediaData getMediaData() {
            // A single fragment uses the single-buffer factory; any other count, including zero,
            // goes to the list overload.
            if (this.fragments.size() == 1) {
                return MediaDataFactory.create((int) this.rtime, this.timestamp, this.codec, this.fragments.get(0));
            }
            return MediaDataFactory.create((int) this.rtime, this.timestamp, this.codec, this.fragments);
        }

        public void addFragment(final ByteArray fragment) {
            this.fragments.add(fragment);
        }
    }

    public final int type;
    public final String name;
    public final int clockRate;

    public AbstractPayloadDepacketizer(final int type, final String name, final int clockRate) {
        this.type = type;
        this.name = name;
        this.clockRate = clockRate;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public int getClockRate() {
        return this.clockRate;
    }

    /**
     * The default does nothing. Subclasses that hold a partly assembled frame override it to drop
     * that state when packets are skipped.
     */
    public void skip(final int sequenceNumber, final int n) {}
}
