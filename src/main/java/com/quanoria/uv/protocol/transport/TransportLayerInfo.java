/*
 * Keeps running byte totals for reads and for writes at two levels, protocol and transport, and
 * calls a listener when a total reaches its next threshold, which then moves up by a fixed step.
 * The inner stream wrappers feed these totals: the Protocol streams add to both levels and the
 * Transport streams add to the transport level only. The totals are plain longs with no
 * synchronization, and the listener is called on whatever thread does the counting.
 */
package com.quanoria.uv.protocol.transport;

import com.quanoria.uv.protocol.ITransportLayerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransportLayerInfo implements ITransportLayerInfo {

    /**
     * A no-op listener stands in for "none", so the counting code never has to check for null.
     */
    private static final IListener EMPTY_LISTENER = new IListener() {

        @Override
        public void onProtocolBytes(boolean rw, long n) {}

        @Override
        public void onTransportBytes(final boolean rw, final long n) {}
    };

    /**
     * As an inner class, each instance counts into the TransportLayerInfo it was created from with
     * info.new.
     */
    public final class ProtocolInputStream extends InputStream {

        private final InputStream is;

        public ProtocolInputStream(final InputStream is) {
            this.is = is;
        }

        @Override
        public int available() throws IOException {
            return is.available();
        }

        @Override
        public int read() throws IOException {
            final int b = is.read();
            // The end-of-stream value -1 is not counted.
            if (b >= 0) {
                addProtocolReadBytes(1);
                addTransportReadBytes(1);
            }
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // A result of 0 or -1 adds nothing; only bytes actually delivered are counted.
            final int read = is.read(b, off, len);
            if (read > 0) {
                addProtocolReadBytes(read);
                addTransportReadBytes(read);
            }
            return read;
        }

        @Override
        public long skip(final long n) throws IOException {
            final long skipped = is.skip(n);
            // Skipped bytes count as read, so input that was consumed without being looked at
            // still shows up in the totals.
            addProtocolReadBytes(skipped);
            addTransportReadBytes(skipped);
            return skipped;
        }

        @Override
        public void close() throws IOException {
            is.close();
        }
    }

    public final class ProtocolOutputStream extends OutputStream {

        private final OutputStream os;

        public ProtocolOutputStream(final OutputStream os) {
            this.os = os;
        }

        @Override
        public void write(final int b) throws IOException {
            // Counting happens after the delegate write, so a write that throws leaves the totals
            // unchanged.
            os.write(b);
            addProtocolWrittenBytes(1);
            addTransportWrittenBytes(1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            os.write(b, off, len);
            addProtocolWrittenBytes(len);
            addTransportWrittenBytes(len);
        }

        @Override
        public void flush() throws IOException {
            // flush and close pass straight through and count nothing.
            os.flush();
        }

        @Override
        public void close() throws IOException {
            os.close();
        }
    }

    /**
     * Same as ProtocolInputStream, but it adds to the transport read total only.
     */
    public final class TransportInputStream extends InputStream {

        private final InputStream is;

        public TransportInputStream(final InputStream is) {
            this.is = is;
        }

        @Override
        public int available() throws IOException {
            return is.available();
        }

        @Override
        public int read() throws IOException {
            final int b = is.read();
            if (b >= 0) {
                addTransportReadBytes(1);
            }
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int read = is.read(b, off, len);
            if (read > 0) {
                addTransportReadBytes(read);
            }
            return read;
        }

        @Override
        public long skip(final long n) throws IOException {
            final long skipped = is.skip(n);
            addTransportReadBytes(skipped);
            return skipped;
        }

        @Override
        public void close() throws IOException {
            is.close();
        }
    }

    /**
     * Same as ProtocolOutputStream, but it adds to the transport written total only.
     */
    public final class TransportOutputStream extends OutputStream {

        private final OutputStream os;

        public TransportOutputStream(final OutputStream os) {
            this.os = os;
        }

        @Override
        public void write(final int b) throws IOException {
            os.write(b);
            addTransportWrittenBytes(1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            os.write(b, off, len);
            addTransportWrittenBytes(len);
        }

        @Override
        public void flush() throws IOException {
            os.flush();
        }

        @Override
        public void close() throws IOException {
            os.close();
        }
    }

    /**
     * Totals for one direction (rw is true for reads). notificationThreshold is the step size, and
     * each next threshold moves up by one step per notification.
     */
    private final class Info {

        private final boolean rw;

        private long          notificationThreshold;

        private long          protocolBytes;
        private long          transportBytes;

        private long          nextProtocolNotificationThreshold;
        private long          nextTransportNotificationThreshold;

        public Info(final boolean rw, final long notificationThreshold) {
            this.rw = rw;
            this.notificationThreshold = notificationThreshold;
            nextProtocolNotificationThreshold = this.notificationThreshold;
            nextTransportNotificationThreshold = this.notificationThreshold;
        }

        public void addTransportBytes(final long bytes) {
            transportBytes += bytes;
            if (transportBytes < nextTransportNotificationThreshold) {
                return;
            }
            // The threshold moves up by only one step per call. Example: with a step of 131072, a
            // jump from 100000 to 300000 notifies with 300000 and sets the next threshold to
            // 262144, so the next add of any size notifies again.
            nextTransportNotificationThreshold += notificationThreshold;
            listener.onTransportBytes(rw, transportBytes);
        }

        public void addProtocolBytes(final long bytes) {
            protocolBytes += bytes;
            if (protocolBytes < nextProtocolNotificationThreshold) {
                return;
            }
            nextProtocolNotificationThreshold += notificationThreshold;
            listener.onProtocolBytes(rw, protocolBytes);
        }
    }

    private IListener         listener = EMPTY_LISTENER;

    private final Info        read;
    private final Info        written;

    public TransportLayerInfo() {
        // Default notification step of 128 KiB for each direction.
        this(128 * 1024, 128 * 1024);
    }

    public TransportLayerInfo(final int readBytesToNotify, final int writtenBytesToNotify) {
        read = new Info(true, readBytesToNotify);
        written = new Info(false, writtenBytesToNotify);
    }

    /**
     * Shares the same Info objects, so both instances update the same totals; notifications from
     * those totals go to the listener of the instance that created them.
     */
    public TransportLayerInfo(final TransportLayerInfo info) {
        read = info.read;
        written = info.written;
    }

    @Override
    public void setListener(final IListener listener) {
        this.listener = listener == null ? TransportLayerInfo.EMPTY_LISTENER : listener;
    }

    /**
     * Only the step changes; a next threshold that is already pending stays as it is, so the new
     * step applies from the following notification on.
     */
    @Override
    public void setNotificationThreshold(final boolean rw, final long threshold) {
        (rw ? read : written).notificationThreshold = threshold;
    }

    @Override
    public long getProtocolReadBytes() {
        return read.protocolBytes;
    }

    @Override
    public long getProtocolWrittenBytes() {
        return written.protocolBytes;
    }

    @Override
    public final long getTransportReadBytes() {
        return read.transportBytes;
    }

    @Override
    public final long getTransportWrittenBytes() {
        return written.transportBytes;
    }

    public void addProtocolReadBytes(final long bytes) {
        read.addProtocolBytes(bytes);
    }

    public void addProtocolWrittenBytes(final long bytes) {
        written.addProtocolBytes(bytes);
    }

    public void addTransportReadBytes(final long bytes) {
        read.addTransportBytes(bytes);
    }

    public void addTransportWrittenBytes(final long bytes) {
        written.addTransportBytes(bytes);
    }

    /**
     * Puts back the no-op listener; counting goes on, but no more calls are made to the former
     * listener.
     */
    public void release() {
        setListener(null);
    }
}
