/*
 * Request subtype carrying a received body as a ByteArray view of array, offset and length;
 * ProtocolLayer builds it for requests whose Content-Length is positive. getContent copies that
 * range out, or returns Codec.EMPTY when no body is attached.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.event.Request;

import java.util.Map;

/**
 * Represents a received RTSP <code>Request</code>.
 * 
 */
public final
class
ReceivedRequest
extends
    Request
{

    /**
     * Null when no body was attached; getContent then returns Codec.EMPTY.
     */
    public ByteArray         content = null;

    /**
     * Initialization.
     * 
     * @param request
     *                              an RTSP <code>Request</code>
     */
    public
    ReceivedRequest(
        final Request                  request)
    {
        // Takes method, URI, version and header fields from the parsed request, with no body.
        super(request.method, request.uri, request.version, request.headerFields);
    }

    /**
     * Initialization.
     * 
     * @param request
     *                              an RTSP <code>Request</code>
     * @param content
     *                              <code>Request</code> data
     */
    public
    ReceivedRequest(
        final Request           request,
        final ByteArray    content)
    {
        super(request.method, request.uri, request.version, request.headerFields);

        this.content = content;
    }

    public
    ReceivedRequest(
        final Method                  method,
        final String                  uri)
    {
        super(method, uri);
    }

    public
    ReceivedRequest(
        final Method                      method,
        final String                      uri,
        final String                      version,
        final Map<HeaderField, String>    headerFields)
    {
        super(method, uri, version, headerFields);
    }

    @Override
    public
    byte[] getContent()
    {
        if (this.content == null)
        {
            return Codec.EMPTY;
        }

        // Each call allocates a new array and copies content.length bytes starting at
        // content.offset, so changes to the result do not reach the backing array.
        final byte   content[] = new byte[this.content.length];
        System.arraycopy(
            this.content.array,
            this.content.offset,
            content,
            0,
            content.length
        );
        return content;
    }
}
