/*
 * Default media SDK: each instance builds one codec SDK around a new MediaCodecFactory when
 * constructed and returns that same object from every getMediaCodecSdk call.
 */
package com.quanoria.uv.media.sdk.support;

import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.sdk.IMediaSdk;
import com.quanoria.uv.media.support.codec.MediaCodecFactory;
import com.quanoria.uv.media.support.codec.MediaCodecFactoryMediaCodecSdk;

public final class MediaSdk implements IMediaSdk {

    private final com.quanoria.uv.media.sdk.IMediaCodecSdk mediaCodecSdk = new MediaCodecFactoryMediaCodecSdk(
        new MediaCodecFactory()
    );

    @Override
    public IMediaCodecSdk getMediaCodecSdk() {
        return mediaCodecSdk;
    }
}
