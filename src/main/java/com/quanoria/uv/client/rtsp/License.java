/*
 * Holder of static calls that cannot be instantiated; getProductVersion passes through to
 * RtspConnection.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.rtsp.RtspConnection;

public final class License {

    public static final String getProductVersion() {
        return RtspConnection.getProductVersion();
    }

    public static void setKey(String key) {
    }

    private License() {}
}
