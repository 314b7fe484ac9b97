/*
 * Adapts an IMediaCodecFactory to the public IMediaCodecSdk: each request is forwarded with a null
 * logger, and a created internal decoder is wrapped in a PublicVideoDecoder.
 */
package com.quanoria.uv.media.support.codec;

import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.IMediaCodecSdk;
import com.quanoria.uv.media.support.IMediaCodecFactory;

public final class MediaCodecFactoryMediaCodecSdk implements IMediaCodecSdk {

    private final IMediaCodecFactory factory;

    public MediaCodecFactoryMediaCodecSdk(final IMediaCodecFactory factory) {
        super();
        this.factory = factory;
    }

    // com.quanoria.uv.media.sdk.IMediaCodecSdk

    @Override
    public IVideoDecoder createVideoDecoder(final int codec, final byte[] codecConfig, final VideoTrackInfo info) {
        final com.quanoria.codec.IVideoDecoder decoder = factory.createVideoDecoder(codec, codecConfig, info, null);
        // A null from the factory, which MediaCodecFactory returns for every codec but Video.H264,
        // is passed on as null.
        return (decoder == null) ? null : new PublicVideoDecoder(decoder);
    }
}
