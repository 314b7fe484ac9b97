/*
 * Hooks that take an RTSP request or response with its URI and return one in its place.
 */
package com.quanoria.uv.client.rtsp;

public interface IMessageInterceptor {

    RtspRequest onRequest(String uri, RtspRequest request);

    RtspResponse onResponse(String uri, RtspResponse response);
}
