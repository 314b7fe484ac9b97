package com.quanoria.uv.rtsp;

import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;

/**
 * Sees every request and response passing the protocol layer. A returned message replaces the
 * given one; null keeps the given one.
 */
public interface IMessageInterceptor {

    /**
     * CLIENT tags messages this side sends, SERVER tags messages received from the peer.
     */
    enum Source {
        CLIENT,
        SERVER
    }

    Request onRequest(Source source, Request request);

    Response onResponse(Source source, Response response);
}
