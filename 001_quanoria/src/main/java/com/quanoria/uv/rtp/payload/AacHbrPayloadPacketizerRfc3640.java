package com.quanoria.uv.rtp.payload;

import com.quanoria.codec.Audio;
import com.quanoria.io.ByteArray;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.stream.MediaData;

import java.util.Iterator;
import java.util.Map;

public final class AacHbrPayloadPacketizerRfc3640 extends AudioPayloadPacketizer {

    private final byte[] codecConfig;

    public AacHbrPayloadPacketizerRfc3640(final int type, final byte[] codecConfig) {
        super(type, "mpeg4-generic", Audio.getMp4aInfo(codecConfig, true));

        this.codecConfig = codecConfig;
    }

    public Map<String, String> getFormatParameters() {
        final Map<String, String> fmtp = new ArrayBasedMap<String, String>(8);

        fmtp.put("streamtype", "5");
        fmtp.put("profile-level-id", "1");
        fmtp.put("mode", "AAC-hbr");
        fmtp.put("sizelength", "13");
        fmtp.put("indexlength", "3");
        fmtp.put("indexdeltalength", "3");
        fmtp.put("config", ByteArrayUtils.toHexString(new ByteArray(this.codecConfig))); // hex string

        return fmtp;
    }

    public Iterator<ByteArray> process(final MediaData[] data, final int maxPacketSize, final byte[] buf) {
        /*
         * MPEG-4 Audio according to RFC 3640
         */

        return null;
    }
}
