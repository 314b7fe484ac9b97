package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.RtspExecutionException;

/**
 * An RTSP request made through RtspClient or a session failed: the server answered with an error
 * status (response holds it), or no answer came in time (response is null, the cause tells why).
 */
public class RtspMethodException extends RtspExecutionException {
    private static final long serialVersionUID = -3315702939841270147L;

    public RtspMethodException(final String method, final RtspConnection.ResponseFuture<?> future) {
        super(method + ": " + (future.getResponseInstance() == null ? "no response" : future.getResponseInstance().code.code + " " + future.getResponseInstance().code.status),
              future.getResponseInstance(), null);
    }

    public RtspMethodException(final String method, final Exception cause) {
        super(method + ": " + cause, null, cause);
    }
}
