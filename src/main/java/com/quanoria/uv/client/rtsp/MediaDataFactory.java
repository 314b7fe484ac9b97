package com.quanoria.uv.client.rtsp;

/**
 * Provides default implementations of methods used to create media data.
 */
public class MediaDataFactory extends com.quanoria.uv.stream.MediaDataFactory {

    /**
     * The no arguments constructor.
     */
    protected MediaDataFactory() {}
}
