/*
 * Base for packetizers: it holds the payload type, encoding name and clock rate, and owns the RTP
 * ssrc and sequence counter. writeRtpHeader writes the 12-byte fixed header into a buffer and
 * advances the sequence number. Subclasses call it once per packet, in send order.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;

import java.util.Iterator;
import java.util.Map;

public abstract class AbstractPayloadPacketizer implements IPayloadPacketizer {

    /**
     * remove is a no-op, so removing through these iterators changes nothing.
     */
    protected static abstract class RtpPacketIterator implements Iterator<ByteArray> {

        public RtpPacketIterator() {}

        public void remove() {}
    }

    /**
     * 8 bytes come from the packed header long and 4 from the ssrc.
     */
    public static final int RTP_HEADER_SIZE = 12;

    public final int type;
    public final String name;
    public final int clockRate;

    private int ssrc = 0;
    /**
     * This counter grows by one per header written. Only its low 16 bits reach the packet, so the
     * wire value wraps at 65536.
     */
    private int sequenceNumber = 0;

    public AbstractPayloadPacketizer(final int type, final String name) {
        // Without an explicit rate, the clock defaults to 90000 Hz.
        this(type, name, 90000);
    }

    public AbstractPayloadPacketizer(final int type, final String name, final int clockRate) {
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

    public String getEncodingParameters() {
        return null;
    }

    public Map<String, String> getFormatParameters() {
        return null;
    }

    public void setSynchronizationSource(final int ssrc) {
        this.ssrc = ssrc;
    }

    public void setSequenceNumber(final int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    protected int writeRtpHeader(final byte[] buf, final int offset, final int marker, final long timestamp) {
        // The millisecond timestamp becomes clock ticks; for example, 40 ms at 90000 Hz is 3600.
        // The header keeps only the low 32 bits.
        IOUtils.writeLongBE(buf, offset, RtpPacket.header(0, marker, this.type, this.sequenceNumber++, timestamp * this.clockRate / 1000L));
        IOUtils.writeIntBE(buf, offset + 8, this.ssrc);
        return RTP_HEADER_SIZE;
    }
}
