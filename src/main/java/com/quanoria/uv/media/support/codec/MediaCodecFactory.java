package com.quanoria.uv.media.support.codec;

import com.quanoria.codec.Video;
import com.quanoria.codec.IVideoDecoder;
import com.quanoria.codec.h264.H264;
import com.quanoria.io.ByteArray;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.support.IMediaCodecFactory;

/**
 * The MediaCodecFactory class represents default factory producing codecs.
 *
 */
public final class MediaCodecFactory implements IMediaCodecFactory {

    public MediaCodecFactory() {
        super();
    }

    //
    // Public section
    //

    @Override
    public IVideoDecoder createVideoDecoder(
        final int id, final byte[] codecConfig, final VideoTrackInfo info, final ILogger logger
    ) {
        // The logger is not used.
        return _createVideoDecoder(id, codecConfig, info);
    }

    /**
     * Only codec Video.H264 gets a decoder, an H264.Decoder over codecConfig; without codecConfig
     * it takes SPS and PPS in-band. Any other id yields null, as IMediaCodecFactory allows.
     */
    public IVideoDecoder _createVideoDecoder(final int codec, final byte[] codecConfig, final VideoTrackInfo info) {
        IVideoDecoder decoder;
        switch (codec) {
            case Video.H264 : decoder = new H264.Decoder(codecConfig == null ? null : new ByteArray(codecConfig)); break;
            default       : decoder = null;
        }
        return decoder;
    }
}
