/*
 * Response subtype carrying a received body as a ByteArray view. getContent copies the viewed
 * range into a new array, or returns Codec.EMPTY when there is no body.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.Response;

import java.util.Map;

/**
 * Represents a received RTSP <code>Response</code>.
 * 
 */
public final
class
ReceivedResponse
extends
    Response
{

    /**
     * Null when the response had no body.
     */
    public ByteArray         content = null;

    /**
     * Initialization.
     * 
     * @param response
     *                              an RTSP <code>Response</code>
     */
    public
    ReceivedResponse(
        final Response                 response)
    {
        // Keeps only the status code and header fields of the given response.
        super(response.code, response.headerFields);
    }

    /**
     * Initialization.
     * 
     * @param response
     *                              an RTSP <code>Response</code>
     * @param content
     *                              <code>Response</code> data
     */
    public
    ReceivedResponse(
        final Response          response,
        final ByteArray    content)
    {
        super(response.code, response.headerFields);

        this.content = content;
    }

    public
    ReceivedResponse(
        final StatusCode                  code,
        final Map<HeaderField, String>    headerFields)
    {
        super(code, headerFields);
    }

    @Override
    public byte[]
    getContent()
    {
        if (this.content == null)
        {
            return Codec.EMPTY;
        }

        // Copies content.length bytes from content.offset, so each call returns an independent
        // array.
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
