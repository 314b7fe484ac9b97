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
 * A sending-part implementation of the ISenderSession interface that handles
 * RTP multicast sessions.
 * 
 */
public final class MulticastSenderRtpSession extends AbstractSession implements ISenderSession {

	/** A protocol layer listener interface. */
	private final class ProtocolLayerListener extends IProtocolLayer.ListenerAdapter implements IProtocolLayer.IListener {

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#onApp(
		 *      com.quanoria.uv.rtp.IProtocolLayer.IMember,
		 *      com.quanoria.uv.rtp.event.App)
		 */
		@Override
		public void onApp(final IProtocolLayer.IMember member, final App app) {
			// Only APP packets are forwarded. All other protocol-layer events fall back to the
			// ListenerAdapter defaults.
			if (MulticastSenderRtpSession.this.listener != null) {
				MulticastSenderRtpSession.this.listener.onApp(MulticastSenderRtpSession.this.track, app);
			}
		}
	}

	/** A payload packetizer. */
	private IPayloadPacketizer packetizer = null;

	/** A remote RTP address. */
	private InetSocketAddress rtpAddress = null;

	/** Am underlying RTP protocol transport layer used for UDP transmission. */
	private IUdpTransportLayer rtpTransportLayer = null;

	/** The remote RTCP address. If not set use <code>rtpAddress</code>. */
	private InetSocketAddress rtcpAddress = null;

	/** An underlying RTCP protocol transport layer used for UDP transmission. */
	private IUdpTransportLayer rtcpTransportLayer = null;

	/** The RTP related protocol layer implementation. */
	private UnicastRtpSenderProtocolLayer protocolLayer = null;

	/** A sender session listener. */
	private ISenderSession.IListener listener = null;

	/** A dispatcher. */
	private ExecutorService dispatcher = null;

	/**
	 * Constructor.
	 * 
	 * @param track
	 *            a <code>MediaTrackInfo</code> instance
	 * 
	 * @param rtpTransportLayer
	 *            an underlying RTP protocol transport layer used for UDP
	 *            transmission
	 * 
	 * @param rtcpTransportLayer
	 *            an underlying RTCP protocol transport layer used for UDP
	 *            transmission
	 */
	public MulticastSenderRtpSession(final MediaTrackInfo track, final IUdpTransportLayer rtpTransportLayer, final IUdpTransportLayer rtcpTransportLayer) {

		// Null addresses leave the destinations to the transport layers, as the full constructor
		// describes.
		this(track, null, rtpTransportLayer, null, rtcpTransportLayer);
	}

	/**
	 * Constructor.
	 * 
	 * @param track
	 *            a <code>MediaTrackInfo</code> instance
	 * 
	 * @param rtpAddress
	 *            the remote RTP address. If not specified use socket address
	 *            specified during creation of <code>DatagramSocket</code>
	 *            instance
	 * 
	 * @param rtpTransportLayer
	 *            an underlying RTP protocol transport layer used for UDP
	 *            transmission
	 * 
	 * @param rtcpAddress
	 *            the remote RTCP address. If not specified use
	 *            <code>rtpAddress</code>
	 * 
	 * @param rtcpTransportLayer
	 *            an underlying RTCP protocol transport layer used for UDP
	 *            transmission
	 */
	public MulticastSenderRtpSession(final MediaTrackInfo track, final InetSocketAddress rtpAddress, final IUdpTransportLayer rtpTransportLayer, final InetSocketAddress rtcpAddress,
			final IUdpTransportLayer rtcpTransportLayer) {

		super(track);

		this.rtpAddress = rtpAddress;
		this.rtpTransportLayer = rtpTransportLayer;

		this.rtcpAddress = rtcpAddress;
		this.rtcpTransportLayer = rtcpTransportLayer;
	}

	/**
	 * Sets the task dispatcher.
	 * 
	 * @param dispatcher
	 *            a <code>java.util.concurrent.ExecutorService</code> instance
	 */
	public void setDispatcher(final ExecutorService dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Sets the payload packetizer.
	 * 
	 * @param packetizer
	 *            a payload packetizer
	 */
	public void setPayloadPacketizer(final IPayloadPacketizer packetizer) {
		this.packetizer = packetizer;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#start()
	 */
	@Override
	public synchronized void start() throws IOException {

		// start and stop are synchronized against each other. A repeated start is ignored.
		if (this.isStarted()) {
			return; // ignore
		}

		// A packetizer must be set before start. The check runs before the protocol layer is
		// created.
		State.assertNotNull("RTP packetizer is not set", this.packetizer);

		// isStarted() tests this field, so it is assigned only after connect succeeds.
		final UnicastRtpSenderProtocolLayer protocolLayer = this.createProtocolLayer(this.dispatcher);
		try {
			protocolLayer.connect(this.rtpTransportLayer, this.rtcpTransportLayer);
		} catch (final IOException e) {
			protocolLayer.close("Session start failed!"); // a transport connected before the failure is released
			throw e;
		}
		this.protocolLayer = protocolLayer;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return this.protocolLayer != null;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#reset()
	 */
	@Override
	public void reset() {

		if (!this.isStarted()) {
			return;
		}

		this.protocolLayer.reset();
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISenderSession#sendMediaData(com.quanoria.uv.stream.MediaData[])
	 */
	@Override
	public boolean sendMediaData(final MediaData[] mediaData) {

		if (!this.isStarted()) {
			return false;
		}

		// Packetizes on the dispatcher, in the size limit of the protocol layer and of the
		// session manager, and sends each RTP packet to the group.
		final int maxPacketSize = 1400;
		final byte[] buf = new byte[8192];
		this.dispatcher.execute(new Runnable() {

			@Override
			public void run() {
				final Iterator<ByteArray> i = MulticastSenderRtpSession.this.packetizer.process(mediaData, maxPacketSize, buf);
				while (i.hasNext()) {
					final ByteArray packet = i.next();
					try {
						MulticastSenderRtpSession.this.rtpTransportLayer.sendDatagramPacket(MulticastSenderRtpSession.this.rtpAddress == null
								? new DatagramPacket(packet.array, packet.offset, packet.length)
								: new DatagramPacket(packet.array, packet.offset, packet.length, MulticastSenderRtpSession.this.rtpAddress));
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		return true;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#sendApp(int, java.lang.String,
	 *      com.quanoria.io.ByteArray)
	 */
	@Override
	public boolean sendApp(final int subtype, final String name, final ByteArray data) {

		if (!this.isStarted()) {
			return false;
		}

		// APP packets need a started session. Otherwise false is returned.
		return this.protocolLayer.sendApp(subtype, name, data);
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#stop()
	 */
	@Override
	public synchronized void stop() {

		if (!this.isStarted()) {
			return; // ignore
		}

		this.protocolLayer.close("Session is stopped!");
		// Clearing the field after close makes isStarted() false, so a later start() creates a new
		// protocol layer.
		this.protocolLayer = null;
	}

	/**
	 * Creates and configures a protocol layer instance of the session.
	 * 
	 * @param dispatcher
	 *            a task dispatcher
	 * 
	 * @return a created protocol layer instance
	 */
	private UnicastRtpSenderProtocolLayer createProtocolLayer(final ExecutorService dispatcher) {

		// The packetizer gets the layer's SSRC and first sequence number when it connects.
		final UnicastRtpSenderProtocolLayer protocolLayer = new UnicastRtpSenderProtocolLayer(this.rtpAddress, this.rtcpAddress);

		// The dispatcher is captured at creation. Calling setDispatcher after start does not
		// change the running layer.
		protocolLayer.setDispatcher(dispatcher);
		protocolLayer.setPayloadPacketizer(this.packetizer);
		protocolLayer.setListener(new ProtocolLayerListener());

		return protocolLayer;
	}
}
