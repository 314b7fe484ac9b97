package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.util.iter.SingleElementIterator;
import com.quanoria.uv.stream.MediaData;

import java.util.Iterator;

public final class Ac3PayloadPacketizerRfc4184 extends AbstractPayloadPacketizer {

    private final class Ac3It extends RtpPacketIterator {

        private final MediaData[] data;
        private final int maxPacketSize;
        private final byte[] buf;

        public Ac3It(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
            this.data = data;
            this.maxPacketSize = maxPacketSize;
            this.buf = buf;
        }

        public boolean hasNext() {
            return true;
        }

        public ByteArray next() {
            return null;
        }
    }

    private static final int RTP_AC3_HEADER_SIZE = 14;

    public Ac3PayloadPacketizerRfc4184(final int type, final byte[] codecConfig) {
        super(type, "AC3", Audio.getAc3Info(codecConfig));
    }

    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        /*
         * AC3 according to RFC 4184
         */

        if ((data.length == 1)) {
            final MediaData media = data[0];
            final int mediaDataSize = media.size();

            if (mediaDataSize < maxPacketSize) {
                // fits in single RTP packet => no fragmentation needed
                final ByteArray payload = new ByteArray(buf, 0, RTP_AC3_HEADER_SIZE + mediaDataSize);

                return new SingleElementIterator<ByteArray>(payload);
            }
        }

        return new Ac3It(data, maxPacketSize, buf);
    }
}
