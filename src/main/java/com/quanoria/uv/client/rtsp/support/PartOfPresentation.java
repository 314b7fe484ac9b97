/*
 * Presents a chosen subset of another presentation's media under new indexes 0..n-1, passing URI,
 * content type and info straight through. Index i maps to media[i] of the wrapped presentation,
 * and nested views compose these mappings, which toString resolves back to indexes of the
 * underlying RTSP presentation.
 */
package com.quanoria.uv.client.rtsp.support;

import com.quanoria.Argument;
import com.quanoria.uv.client.rtsp.IPresentation;

import java.util.Map;

public final class PartOfPresentation implements IPresentation, IPresentationX
{
	private final IPresentation presentation;
	private final int[] media;

	public PartOfPresentation(final IPresentation presentation, final int[] media)
	{
		this.presentation = presentation;
		this.media = media;
	}

	@Override
	public com.quanoria.uv.rtsp.IPresentation getPresentation()
	{
		if (presentation instanceof IPresentationX)
			return ((IPresentationX)presentation).getPresentation();
		else
			return null;
	}

	@Override
	public String getUri()
	{
		return presentation.getUri();
	}

	@Override
	public String getContentType()
	{
		return presentation.getContentType();
	}

	@Override
	public Map<String, String> getInfo()
	{
		return presentation.getInfo();
	}

	@Override
	public IMedia getMedia(final int id)
	{
		Argument.assertInRange("id", id, 0, media.length - 1);

		return presentation.getMedia(media[id]);
	}

	@Override
	public int getNumberOfMedia()
	{
		return media.length;
	}

	@Override
	public String toString()
	{
		final com.quanoria.uv.rtsp.IPresentation p = getPresentation();

		return p == null ? presentation.toString() : p.toString(getRootMedia());
	}

	/**
	 * Resolves indexes down to the innermost presentation that is not a PartOfPresentation: with
	 * media {1,0} over an inner view whose root indexes are {2,5}, the result is {5,2}.
	 */
	private int[] getRootMedia()
	{
		if (!(presentation instanceof PartOfPresentation))
			return media;

		final int[] inner = ((PartOfPresentation)presentation).getRootMedia();
		final int[] result = new int[media.length];
		for (int i = 0; i < media.length; i++)
			result[i] = inner[media[i]];
		return result;
	}
}
