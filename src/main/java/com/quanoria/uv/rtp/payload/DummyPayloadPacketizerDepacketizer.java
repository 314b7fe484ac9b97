/*
 * No-op handler for both the depacketizer and packetizer interfaces, which PayloadFactory returns
 * whenever it has no handler for a track's codec. It reports type -1, name dummy and clock rate
 * 90000. It passes no media data to the callback, produces no packets and ignores every skip and
 * setter call.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.stream.MediaData;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class DummyPayloadPacketizerDepacketizer implements IPayloadDepacketizer, IPayloadPacketizer {

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public String getName() {
        return "dummy";
    }

    @Override
    public int getClockRate() {
        return 90000;
    }

    // IPayloadDepacketizer: accepts every packet without producing media data
    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet, ICallback callback) {
        // Returns 1 for every packet, even though the callback is never invoked.
        return 1;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
    }

    // IPayloadPacketizer: produces no packets
    @Override
    public String getEncodingParameters() {
        // Both parameter getters return null, not an empty string or map.
        return null;
    }

    @Override
    public Map<String, String> getFormatParameters() {
        return null;
    }

    @Override
    public void setSynchronizationSource(final int ssrc) {
    }

    @Override
    public void setSequenceNumber(final int sn) {
    }

    @Override
    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        return Collections.emptyIterator();
    }

}
