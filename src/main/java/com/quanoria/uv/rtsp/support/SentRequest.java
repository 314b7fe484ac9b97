/*
 * Request subtype that pairs an outgoing request with an IContentProvider; getContent renders the
 * provider into memory on every call.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.IContentProvider;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.event.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Represents an RTSP <code>Request</code> to be sent.
 * 
 */
public final
class
SentRequest
extends
    Request
{

    public IContentProvider   contentProvider = null;

    public
    SentRequest(
        final Method                  method,
        final String                  uri)
    {
        super(method, uri);
    }

    public
    SentRequest(
        final Method                      method,
        final String                      uri,
        final String                      version,
        final Map<HeaderField, String>    headerFields)
    {
        super(method, uri, version, headerFields);
    }

    public
    SentRequest(
        final Request                  request,
        final IContentProvider    contentProvider)
    {
        // Copies method, URI, version and header fields from the given request.
        super(request.method, request.uri, request.version, request.headerFields);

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
        // 16384 is only the initial capacity; the stream grows for larger bodies.
        final ByteArrayOutputStream   baos = new ByteArrayOutputStream(16384);

        try
        {
            // An IOException is ignored, so whatever bytes were written before it, possibly none,
            // are returned.
            this.contentProvider.write(baos);
        }
        catch (final IOException e)
        {
        }

        return baos.toByteArray();
    }
}
