/*
 * Turns H.264 RTP packets (RFC 3984) into NAL units, each preceded by a 4-byte big-endian length,
 * and passes them to the callback typed TAG plus a NAL type. The low five bits of the first byte
 * choose the path. Single NAL units and STAP-A aggregates go out at once, while FU-A fragments
 * collect in fragmentProcessor from a start fragment to an end fragment. skip drops any pending
 * fragments.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.ReceivedRtpPacket;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class H264PayloadDepacketizerRfc3984 extends AbstractPayloadDepacketizer implements IPayloadDepacketizer {

    private static final int TAG = 527349760;

    /**
     * Holds one fragmented NAL unit: a 4-byte length placeholder, then data chunks in arrival
     * order.
     */
    private static final class FragmentProcessor {

        public final int type;

        public List<ByteArray> payload = new ArrayList<ByteArray>();

        public FragmentProcessor(final int type) {
            this.type = type;
        }

    };

    private FragmentProcessor fragmentProcessor = null;

    public H264PayloadDepacketizerRfc3984(final int type, final int clockRate, final Map<String, String> fmtp) {
        super(type, "H264", clockRate);
    }

    @Override
    public int process(final long timestamp, final long mediaRtime, final long mediaTimestamp, final RtpPacket packet_, final ICallback callback) {
        final ReceivedRtpPacket packet = (ReceivedRtpPacket)packet_;
        final byte[] buf = packet.buf;
        int offset = packet.offset;

        final int b = buf[offset++] & 0xff;

        boolean cmedia = true;

        switch (b & 0x1f) {
            case 0:
            case 30:
            case 31:
                break;
            case 24: { // STAP-A
                final List<ByteArray> payload = new ArrayList<ByteArray>();

                // len counts the bytes after the STAP-A header; each unit takes 2 size bytes plus
                // its data, and a zero or oversized size ends the loop. For a 20-byte packet with
                // units of 10 and 5 bytes, len goes 19, 7, 0.
                int len = packet.length - 1;
                while (len > 1) {
                    final int size = IOUtils.readShortBE(buf, offset);
                    if (size <= 0 || size > len - 2) {
                        break;
                    }
                    payload.add(createSizeChunk(size));
                    payload.add(new ByteArray(buf, offset + 2, size));

                    len -= (size + 2);
                    offset += (size + 2);
                }

                // The whole aggregate goes out as one media data typed TAG + 5, whatever NAL types
                // it holds.
                callback.onMediaData(timestamp, MediaDataFactory.create((int)mediaRtime, mediaTimestamp, TAG + 5, payload));
                break;
            }
            case 25: // STAP-B
                System.out.println("STAP-B");
                break;
            case 26: { // MTAP16
                final int donb = IOUtils.readShortBE(buf, offset);
                System.out.println("MTAP16");
                break;
            }
            case 27: { // MTAP24
                final int donb = IOUtils.readShortBE(buf, offset);
                System.out.println("MTAP24");
                break;
            }
            case 28: { // FU-A
                final int header = buf[offset] & 0xff;
                final boolean sof = (header & 0x80) != 0;
                final boolean eof = (header & 0x40) != 0;
                final int nal = header & 0x1f;

                // A start fragment replaces any unfinished one. Its chunk starts at the FU header
                // byte, which is then rewritten in the buffer as the NAL header: F and NRI from
                // the FU indicator, type from the FU header.
                if (sof) {
                    fragmentProcessor = new FragmentProcessor(28);
                    fragmentProcessor.payload.add(new ByteArray(4));
                    fragmentProcessor.payload.add(new ByteArray(buf, offset, packet.length - 1));
                    buf[offset] = (byte)((b & 0xe0) | nal);
                } else {
                    if (fragmentProcessor != null) {
                        // Later fragments add only their data, skipping indicator and header;
                        // without a start fragment they are dropped.
                        fragmentProcessor.payload.add(new ByteArray(buf, offset + 1, packet.length - 2));
                    }
                }

                cmedia = false;

                if (eof) {
                    if (fragmentProcessor != null) {
                        final MediaData data = MediaDataFactory.create((int)mediaRtime, mediaTimestamp, TAG + nal, fragmentProcessor.payload);
                        // Fills the placeholder with data.size() minus its own 4 bytes. For a
                        // 1400-byte start packet and a 600-byte end packet, the chunks after it
                        // are 1399 bytes (the rebuilt NAL header plus 1398 data bytes) and 598
                        // bytes.
                        IOUtils.writeIntBE(fragmentProcessor.payload.get(0).array, 0, data.size() - 4);

                        cmedia = true;

                        callback.onMediaData(timestamp, data);
                    }
                }

                break;
            }
            case 29: { // FU-B
                final int header = buf[offset++] & 0xff;
                final boolean sof = (header & 0x80) != 0;
                final boolean eof = (header & 0x40) != 0;
                final int nal = header & 0x1f;

                final int donb = IOUtils.readShortBE(buf, offset);

                System.out.println("FU-B");
                break;
            }
            default: { // single NAL unit
                final List<ByteArray> payload = new ArrayList<ByteArray>(2);
                // offset was already advanced past the NAL header, so offset - 1 takes the whole
                // unit, header included.
                payload.add(createSizeChunk(packet.length));
                payload.add(new ByteArray(buf, offset - 1, packet.length));

                callback.onMediaData(timestamp, MediaDataFactory.create((int)mediaRtime, mediaTimestamp, TAG + (b & 0x1f), payload));
                break;
            }
        }

        // Returns 0 while an FU-A unit is incomplete and 1 otherwise, including for types that
        // dispatch nothing, such as STAP-B and MTAP.
        return cmedia ? 1 : 0;
    }

    @Override
    public void skip(final int sequenceNumber, final int n) {
        fragmentProcessor = null;
    }

    private ByteArray createSizeChunk(final int size) {
        final byte[] buf = new byte[4];
        IOUtils.writeIntBE(buf, 0, size);
        return new ByteArray(buf);
    }

}
