/*
 * Static helpers for the RTSP client: mapping RTP socket settings out of a configuration map,
 * reading and writing header fields by name, waiting on response futures with a timeout, and
 * picking presentation, transport and address-translation values. playTimestamp and
 * PAUSE_TIMESTAMP work together so that a play time can never be taken for the pause value.
 */
package com.quanoria.uv.client.rtsp.support;

import com.quanoria.util.ArrayBasedMap;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.client.rtsp.RtspClient;
import com.quanoria.uv.client.rtsp.RtspMethodException;
import com.quanoria.uv.client.rtsp.video.EmptyVideo;
import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.net.NetworkAddressTranslationFactory;
import com.quanoria.uv.rtsp.IPresentation;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.support.HeaderFields;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class RtspUtils
{
	public static final RtspClient.IRtcpHandler.ICallback EMPTY_RTCP_HANDLER_CALLBACK = new RtspClient.IRtcpHandler.CallbackAdapter();
	public static final IVideo EMPTY_VIDEO = new EmptyVideo();
	public static final long PAUSE_TIMESTAMP = 0;

	/**
	 * Exposes the header names of header-field keys as strings; removal is refused.
	 */
	private static class HeadersIterator implements Iterator<String>
	{
		private final Iterator<HeaderField> iterator;

		public HeadersIterator(final Iterator<HeaderField> iterator)
		{
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		@Override
		public String next()
		{
			return iterator.next().header;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	@SuppressWarnings("boxing")
	public static Map<String, Object> createDatagramParameters(final Map<String, Object> configuration)
	{
		final Map<String, Object> params = new ArrayBasedMap<String, Object>(8);

		// Without an explicit Boolean TRUE, an empty map is returned and no socket options are
		// configured.
		if (!Boolean.TRUE.equals(configuration.get("rtpDatagramSoEnableConfiguration")))
			return params;

		// The eight entries fill the capacity given to the map; keys lose the rtp prefix, and a
		// setting absent from the configuration is stored as null.
		params.put("datagramSoEnableConfiguration", true);

		params.put("datagramSoBroadcast", configuration.get("rtpDatagramSoBroadcast"));
		params.put("datagramSoRcvBuf", configuration.get("rtpDatagramSoRcvBuf"));
		params.put("datagramSoReuseAddress", configuration.get("rtpDatagramSoReuseAddress"));
		params.put("datagramSoSndBuf", configuration.get("rtpDatagramSoSndBuf"));
		params.put("datagramSoTimeToLive", configuration.get("rtpDatagramSoTimeToLive"));
		params.put("datagramSoTimeout", configuration.get("rtpDatagramSoTimeout"));
		params.put("datagramSoTrafficClass", configuration.get("rtpDatagramSoTrafficClass"));

		return params;
	}

	public static String getHeaderValue(final Map<HeaderField, String> headerFields, final String header)
	{
		// The name is resolved to its HeaderField key through HeaderFields.get() before the
		// lookup.
		return headerFields.get(HeaderFields.get().getHeaderField(header));
	}

	public static Iterator<String> getHeaders(final Map<HeaderField, String> headerFields)
	{
		return new HeadersIterator(headerFields.keySet().iterator());
	}

	public static String putHeaderValue(final Map<HeaderField, String> headerFields, final String header, final String value)
	{
		return headerFields.put(HeaderFields.get().getHeaderField(header), value);
	}

	/**
	 * Waits up to timeout seconds. A failed request is reported from the future itself, while
	 * timeouts, interrupts and other errors are wrapped as the cause.
	 */
	public static <T> T get(final Method method, final RtspConnection.ResponseFuture<T> future, final long timeout) throws RtspMethodException
	{
		try
		{
			return future.get(timeout, TimeUnit.SECONDS);
		}
		catch (final ExecutionException e)
		{
			throw new RtspMethodException(method.name, future);
		}
		catch (final Exception e)
		{
			throw new RtspMethodException(method.name, e);
		}
	}

	/**
	 * Only ids 0 and 1 have configured buffers; any other id gets null.
	 */
	public static byte[] getDatagramPacketBuffer(final Map<String, Object> configuration, final int id)
	{
		switch (id)
		{
		case 0:
			return (byte[])configuration.get("rtpDatagramPacketBuffer1");
		case 1:
			return (byte[])configuration.get("rtpDatagramPacketBuffer2");
		default:
			return null;
		}
	}

	public static IPresentation getPresentation(final com.quanoria.uv.client.rtsp.IPresentation presentation)
	{
		if (!(presentation instanceof IPresentationX))
			return null;

		return ((IPresentationX)presentation).getPresentation();
	}

	/**
	 * Returns the first argument that implements INetworkAddressTranslation; with none, or with
	 * null or empty args, a no-translation instance.
	 */
	public static INetworkAddressTranslation getSetupNetworkAddressTranslation(final Object... args)
	{
		if (args != null && args.length > 0)
			for (final Object arg : args)
				if (arg != null && arg instanceof INetworkAddressTranslation)
					return (INetworkAddressTranslation)arg;

		return NetworkAddressTranslationFactory.newNoNetworkAddressTranslation();
	}

	/**
	 * Keeps the first comma-separated entry, e.g. "RTP/AVP;unicast,RTP/AVP/TCP" gives
	 * "RTP/AVP;unicast"; transports must not be null.
	 */
	public static String getTransport(final String transports)
	{
		if (transports.indexOf(',') < 0)
			return transports;

		final String[] transport = transports.split(",");

		return transport[0];
	}

	public static long playTimestamp()
	{
		// A reading of 0 is bumped to 1 so the result never equals PAUSE_TIMESTAMP.
		final long timestamp = System.nanoTime();

		return timestamp == 0 ? timestamp + 1 : timestamp;
	}

	private RtspUtils() // static methods only
	{
		// no-op
	}
}
