package com.quanoria.uv.rtsp;

import com.quanoria.uv.rtsp.event.Response;

import java.util.concurrent.ExecutionException;

/**
 * A request failed: the server answered with a redirection, client error or server error.
 */
public class RtspExecutionException extends ExecutionException {
    private static final long serialVersionUID = 2687316722489341507L;

    /**
     * The response that failed the request; null when the request failed without a response.
     */
    public final Response response;

    public RtspExecutionException(final Response response) {
        super(response.code.code + " " + response.code.status);
        this.response = response;
    }

    protected RtspExecutionException(final String message, final Response response, final Throwable cause) {
        super(message, cause);
        this.response = response;
    }
}
