/*
 * Sends packetized media over RTP through two UDP transport layers, one for RTP and one for RTCP,
 * managed by a unicast sender protocol layer. `start` builds that protocol layer from the
 * dispatcher, the packetizer and an inner listener that forwards APP events with this track to the
 * session listener. `isStarted` is true while the protocol layer exists. `sendMediaData`
 * packetizes on the dispatcher and writes packets straight to the RTP transport, while `sendApp`
 * goes through the protocol layer. The packetizer, dispatcher and listener must be set before
 * `start`.
 */
package com.quanoria.uv.rtp.session;

import com.quanoria.State;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.rtp.IProtocolLayer;
import com.quanoria.uv.rtp.ISenderSession;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.support.UnicastRtpSenderProtocolLayer;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

/**
 * RTP/unicast/sender session.
 */
public final class UnicastSenderRtpSession
	implements ISenderSession
{

	/**
	 * Fixed at construction and reported with every APP event.
	 */
	private final MediaTrackInfo track;

	/**
	 * RTP protocol layer listener.
	 */
	private final class ProtocolLayerListener
		extends IProtocolLayer.ListenerAdapter
		implements IProtocolLayer.IListener
	{

		/**
		 * Constructs RTP protocol layer listener.
		 */
		public ProtocolLayerListener()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onApp(IProtocolLayer.IMember member, App app)
		{
			// The session listener is read when the event fires, so it must be set by then.
			listener.onApp(track, app);
		}

	}

	private       IPayloadPacketizer           packetizer                = null;
	/**
	 * May be null, in which case packets carry no destination.
	 */
	private       InetSocketAddress            rtpAddress                = null;
	private       IUdpTransportLayer           rtpTransportLayer         = null;
	private       InetSocketAddress            rtcpAddress               = null;
	private       IUdpTransportLayer           rtcpTransportLayer        = null;
	/**
	 * Non-null only between a successful start and stop.
	 */
	private       UnicastRtpSenderProtocolLayer protocolLayer            = null;
	private       ISenderSession.IListener     listener                  = null;
	private       ExecutorService              dispatcher                = null;

	/**
	 * Constructs RTP/unicast/sender session.
	 *
	 * @param track  the track.
	 */
	public UnicastSenderRtpSession(
		MediaTrackInfo track,
		IUdpTransportLayer rtpTransportLayer,
		IUdpTransportLayer rtcpTransportLayer
	)
	{
		// Passes null addresses, so datagrams are sent without an explicit destination.
		this(track, null, rtpTransportLayer, null, rtcpTransportLayer);
	}

	/**
	 * Constructs RTP/unicast/sender session.
	 *
	 * @param track  the track.
	 */
	public UnicastSenderRtpSession(
		MediaTrackInfo       track,
		InetSocketAddress    rtpAddress,
		IUdpTransportLayer   rtpTransportLayer,
		InetSocketAddress    rtcpAddress,
		IUdpTransportLayer   rtcpTransportLayer
	)
	{
		this.track             = track;
		this.rtpAddress        = rtpAddress;
		this.rtpTransportLayer = rtpTransportLayer;
		this.rtcpAddress       = rtcpAddress;
		this.rtcpTransportLayer= rtcpTransportLayer;
	}
	
	public void setDispatcher(ExecutorService dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	public void setPayloadPacketizer(IPayloadPacketizer packetizer)
	{
		this.packetizer = packetizer;
	}

	public void setListener(ISenderSession.IListener listener)
	{
		this.listener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	public MediaTrackInfo getTrack()
	{
		return track;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void start()
		throws IOException
	{
		if (isStarted())
		{
			return;
		}

		// Only the packetizer is checked; a null dispatcher is handed on unchecked.
		State.assertNotNull("RTP packetizer is not set", packetizer);

		// isStarted() tests this field, so it is assigned only after connect succeeds.
		final UnicastRtpSenderProtocolLayer protocolLayer = createProtocolLayer(dispatcher);
		try
		{
			protocolLayer.connect(rtpTransportLayer, rtcpTransportLayer);
		}
		catch (final IOException e)
		{
			protocolLayer.close("Session start failed!"); // a transport connected before the failure is released
			// The field is still null, so the session stays stopped and `start` can be retried.
			throw e;
		}
		this.protocolLayer = protocolLayer;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isStarted()
	{
		return protocolLayer != null;
	}
	
	public void reset()
	{
		if (!isStarted())
		{
			return;
		}
		
		// Forwards to the protocol layer, and does nothing when stopped.
		protocolLayer.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean sendMediaData(final MediaData[] data)
	{
		// Returns false only when stopped; otherwise true once the task is queued, whatever the
		// sends later do.
		if (!isStarted())
		{
			return false;
		}

		// the size limit of the protocol layer and of the session manager
		final int maxPacketSize = 1400;
		// Scratch space for the packetizer, allocated per call so queued tasks never share one
		// buffer.
		final byte[] buf = new byte[8192];
		dispatcher.execute(
			new Runnable()
			{
				public void run()
				{
					// The packetizer splits the media into packets of at most `maxPacketSize`
					// bytes, using `buf` while doing so.
					Iterator<ByteArray> i = packetizer.process(data, maxPacketSize, buf);
					while (i.hasNext())
					{
						// Each packet is sent separately, so a failed send skips only that packet
						// and the loop goes on.
						final ByteArray packet = i.next();
						try {
							// without a remote address (RTSP interleaved) the transport layer
							// knows where the packet goes
							rtpTransportLayer.sendDatagramPacket(
								rtpAddress == null ?
								new DatagramPacket(
									packet.array,
									packet.offset,
									packet.length
								) :
								new DatagramPacket(
									packet.array,
									packet.offset,
									packet.length,
									rtpAddress.getAddress(),
									rtpAddress.getPort()
								)
							);
						} catch (IOException e) {
							// The failure is only printed, since the caller already got true.
							e.printStackTrace();
						}
					}
				}
			}
		);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onTime(long timestamp)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean sendApp(int subtype, String name, ByteArray data)
	{
		if (!isStarted())
		{
			return false;
		}

		// Returns the protocol layer's own result.
		return protocolLayer.sendApp(subtype, name, data);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void stop()
	{
		if (!isStarted())
		{
			return;
		}

		// Closes with a reason text; the null field lets the next `start` build a new layer.
		protocolLayer.close("Session is stopped!");
		protocolLayer = null;
	}

	/**
	 * Creates protocol layer.
	 *
	 * @param dispatcher  the dispatcher.
	 *
	 * @return protocol layer.
	 */
	private UnicastRtpSenderProtocolLayer createProtocolLayer(ExecutorService dispatcher)
	{
		// Either address may be null when the short constructor was used.
		UnicastRtpSenderProtocolLayer rtpProtocolLayer = new UnicastRtpSenderProtocolLayer(rtpAddress, rtcpAddress);
		rtpProtocolLayer.setDispatcher(dispatcher);
		rtpProtocolLayer.setPayloadPacketizer(packetizer);
		// Each protocol layer gets its own listener, which reads the session listener when an
		// event fires.
		rtpProtocolLayer.setListener(
			new ProtocolLayerListener()
		);

		return rtpProtocolLayer;
	}

}
