/*
 * Presentation for a body whose content type is not parsed. It keeps the type and the raw bytes,
 * reports no URI, info or media, and shows both in toString.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtsp.IPresentation;

import java.util.Map;

/**
 * RTSP presentation having an arbitrary body.
 * 
 */
public final
class
UnsupportedContentTypePresentation
implements
    IPresentation
{
	
    private final String     contentType;
    private final ByteArray  content;

    public
    UnsupportedContentTypePresentation(
        final String       contentType,
        final ByteArray    content)
    {
        this.contentType   = contentType;
        this.content       = content;
    }

    /**
     * Always returns null.
     * 
     * @return
     *                              null
     */
    @Override
	public String 
    getUri()
    {
        return null;
    }

    @Override
    public String
    getContentType()
    {
        return this.contentType;
    }

    @Override
	public Map<String, String> 
    getInfo()
    {
        return null;
    }

    @Override
	public IMedia 
    getMedia(
        final int   id)
    {
        // Null for every id, matching a media count of 0.
        return null;
    }

    @Override
    public int
    getNumberOfMedia()
    {
        return 0;
    }

    @Override
    public String
    toString(
        final int[]   media)
    {
        // The media selection is ignored.
        return this.toString();
    }

	@Override
    public String
    toString()
    {
        // The body is decoded with the platform default charset over content's offset and length;
        // content must be non-null here.
        return "Unsupported 'Content-Type' : " +
               this.contentType +
               "\n" +
               new String(
                   this.content.array,
                   this.content.offset,
                   this.content.length
               );
    }
}
