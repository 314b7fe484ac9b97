/*
 * Gives access to the codec SDK that creates video decoders.
 */
package com.quanoria.uv.media.sdk;

public interface IMediaSdk {

    IMediaCodecSdk getMediaCodecSdk();

}
