package com.quanoria.uv.media.support;

import com.quanoria.codec.IVideoDecoder;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.media.core.VideoTrackInfo;

/**
 * The IMediaCodecFactory interface represents a factory producing codecs.
 *
 */
public interface IMediaCodecFactory {

    /**
     * @return null if no decoder can be created.
     */
    IVideoDecoder createVideoDecoder(
            int codec, byte[] codecConfig, VideoTrackInfo info, ILogger logger
    );

}
