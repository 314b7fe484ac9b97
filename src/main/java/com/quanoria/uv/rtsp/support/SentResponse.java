/*
 * Response subtype pairing an outgoing response with an IContentProvider, whose bytes getContent
 * collects on each call.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.IContentProvider;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an RTSP <code>Response</code> to be sent.
 * 
 */
public final
class
SentResponse
extends
    Response
{

    public IContentProvider   contentProvider = null;

    public
    SentResponse(
        final StatusCode                  code)
    {
        super(code);
    }

    public
    SentResponse(
        final Response                 response,
        final IContentProvider    contentProvider)
    {
        // Keeps the status code and header fields of the given response.
        super(response.code, response.headerFields);

        this.contentProvider = contentProvider;
    }

    @Override
    public byte[]
    getContent()
    {
        if (this.contentProvider == null)
        {
            return Codec.EMPTY;
        }
        final ByteArrayOutputStream   baos = new ByteArrayOutputStream(16384);

        try
        {
            // A failing write is ignored; the bytes collected so far are returned.
            this.contentProvider.write(baos);
        }
        catch (final IOException e)
        {
        }

        return baos.toByteArray();
    }
}
