/*
 * Wraps an RTSP request so its method, URI and headers can be read, and allows header changes only
 * when it was built as changeable.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.rtsp.event.Request;

import java.util.Iterator;

public final class RtspRequest {

    /**
     * Fixed at construction. It controls putHeader only; the getters work either way.
     */
    private final boolean changeable;

    private final Request request;

    public RtspRequest(final boolean changeable, final Request request) {
        this.changeable    = changeable;
        this.request = request;
    }

    // --- public methods -----------------------------------------------------

    public String getMethod() {
        return request.method.name;
    }

    public String getUri() {
        return request.uri;
    }

    public String getHeader(final String headerName) {
        return RtspUtils.getHeaderValue(request.headerFields, headerName);
    }

    public Iterator<String> getHeaders() {
        return RtspUtils.getHeaders(request.headerFields);
    }

    public String putHeader(final String name, final String value) {
        // An unchangeable request rejects every header edit with IllegalStateException before the
        // headers are touched.
        if (!changeable) {
            throw new IllegalStateException();
        }

        // Returns the result of RtspUtils.putHeaderValue for this header.
        return RtspUtils.putHeaderValue(request.headerFields, name, value);
    }

    @Override
    public String toString() {
        return request.toString();
    }

}
