package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Video;
import com.quanoria.crypto.Base64;
import com.quanoria.io.ByteArray;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.stream.MediaData;

import java.util.Iterator;
import java.util.Map;

public final class H264PayloadPacketizerRfc3984 extends AbstractPayloadPacketizer {

    private final byte[] codecConfig;

    public H264PayloadPacketizerRfc3984(final int type, final byte[] codecConfig) {
        super(type, "H264");
        
        this.codecConfig = codecConfig;
    }

    /**
     * profile-level-id, sprop-parameter-sets, packetization-mode=1
     */
    @Override
    public Map<String, String> getFormatParameters() {
        final Map<String, String> fmtp = new ArrayBasedMap<String, String>(4);
        fmtp.put("packetization-mode", "1");

        if (codecConfig != null) {
            final ByteArray sps = Video.getH264Sps(codecConfig);
            final ByteArray pps = Video.getH264Pps(codecConfig);

            fmtp.put("profile-level-id", ByteArrayUtils.toHexString(new ByteArray(sps.array, sps.offset + 1, 3)));
            fmtp.put("sprop-parameter-sets", Base64.encode(sps) + "," + Base64.encode(pps));
        }

        return fmtp;
    }

    @Override
    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        return null;
    }

}
