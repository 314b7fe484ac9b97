/*
 * Wraps an RTSP response so its status code, status text and headers can be read, and allows
 * header changes only when it was built as changeable.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.rtsp.event.Response;

import java.util.Iterator;

public class RtspResponse {

    /**
     * Fixed at construction. It controls putHeader only; the getters work either way.
     */
    private final boolean changeable;

    private final Response response;

    public RtspResponse(final boolean changeable, final Response response) {
        this.changeable    = changeable;
        this.response = response;
    }

    // --- public methods -----------------------------------------------------

    public int getStatusCode() {
        // The numeric code and the reason text both come from the same StatusCode.
        return response.code.code;
    }

    public String getStatus() {
        return response.code.status;
    }

    public String getHeader(final String headerName) {
        return RtspUtils.getHeaderValue(response.headerFields, headerName);
    }

    public Iterator<String> getHeaders() {
        return RtspUtils.getHeaders(response.headerFields);
    }

    public String putHeader(final String name, final String value) {
        // An unchangeable response rejects every header edit with IllegalStateException before the
        // headers are touched.
        if (!changeable) {
            throw new IllegalStateException();
        }

        return RtspUtils.putHeaderValue(response.headerFields, name, value);
    }

    @Override
    public String toString() {
        return response.toString();
    }

}
