/*
 * Static entry point to the media SDK; getMediaSdk ignores its settings and returns a new MediaSdk
 * on each call.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.uv.media.sdk.support.MediaSdk;

public final class MediaSdkFactory {

    private MediaSdkFactory() {
        super();
    }

    public static void setLicenseKey(final String licenseKey) {
    }

    public static IMediaSdk getMediaSdk(final Object... settings) {
        return new MediaSdk();
    }
}
