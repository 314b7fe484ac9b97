/*
 * Adapts an RTSP-level presentation, typically parsed from SDP by the create factories, to the
 * client IPresentation interface. Getters delegate to the wrapped presentation, and getMedia wraps
 * each underlying media in a PresentationMedia whose getPresentation leads back to this object.
 */
package com.quanoria.uv.client.rtsp.support;

import com.quanoria.Argument;
import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtsp.support.SdpPresentation;

import java.util.Map;

public final class Presentation implements IPresentation, IPresentationX
{
	public static Presentation create(final String contentBase, final String sdp)
	{
		// The string is turned into bytes with the platform default charset before parsing.
		return new Presentation(SdpPresentation.create(contentBase, sdp.getBytes()));
	}

	public static Presentation create(final String contentBase, final byte[] sdp)
	{
		return new Presentation(SdpPresentation.create(contentBase, sdp));
	}

	/**
	 * Inner class, so each instance is tied to the Presentation that made it.
	 */
	public final class PresentationMedia implements IMedia
	{
		private final com.quanoria.uv.rtsp.IPresentation.IMedia media;

		public PresentationMedia(final com.quanoria.uv.rtsp.IPresentation.IMedia media)
		{
			this.media = media;
		}

		public com.quanoria.uv.rtsp.IPresentation.IMedia getMedia()
		{
			return media;
		}

		@Override
		public IPresentation getPresentation()
		{
			return Presentation.this;
		}

		@Override
		public String getUri()
		{
			return media.getUri();
		}

		@Override
		public MediaTrackInfo getTrackInfo()
		{
			final MediaTrackInfo[] trackInfos = media.getTrackInfos();

			// Only the first track info is exposed; a null array yields null.
			return trackInfos == null ? null : trackInfos[0];
		}

		@Override
		public String getTransport()
		{
			return media.getTransport();
		}

		@Override
		public String getAddress()
		{
			return media.getAddress();
		}
	}

	private final com.quanoria.uv.rtsp.IPresentation presentation;

	public Presentation(final com.quanoria.uv.rtsp.IPresentation presentation)
	{
		this.presentation = presentation;
	}

	@Override
	public com.quanoria.uv.rtsp.IPresentation getPresentation()
	{
		return presentation;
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
		// Valid ids run from 0 to getNumberOfMedia() minus one; with no media every id fails the
		// check.
		Argument.assertInRange("id", id, 0, getNumberOfMedia() - 1);

		// A new wrapper is created on each call, so results should not be compared by identity.
		return new PresentationMedia(presentation.getMedia(id));
	}

	@Override
	public int getNumberOfMedia()
	{
		return presentation.getNumberOfMedia();
	}

	@Override
	public String toString()
	{
		return presentation.toString();
	}
}
