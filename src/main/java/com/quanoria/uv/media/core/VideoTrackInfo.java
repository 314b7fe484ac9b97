package com.quanoria.uv.media.core;

/**
 * The optional description of a video track handed to a decoder factory. The decoders read
 * what they need from the codec configuration, so it carries nothing yet.
 */
public class VideoTrackInfo {
}
