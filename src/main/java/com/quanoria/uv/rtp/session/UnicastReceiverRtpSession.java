package com.quanoria.uv.rtp.session;

import com.quanoria.State;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IProtocolLayer;
import com.quanoria.uv.rtp.IReceiverSession;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.support.UnicastRtpReceiverProtocolLayer;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

/**
 * A receiving-part implementation of the IReceiverSession interface that
 * handles RTP unicast sessions.
 * 
 */
public final class UnicastReceiverRtpSession extends AbstractSession implements IReceiverSession {

	/** A protocol layer listener interface. */
	private final class ProtocolLayerListener implements IProtocolLayer.IListener {

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#
		 *      onMediaData(long, com.quanoria.uv.rtp.IProtocolLayer.ISender,
		 *      com.quanoria.uv.stream.MediaData)
		 */
		@Override
		public void onMediaData(final long timestamp, final IProtocolLayer.ISender sender, final MediaData mediaData) {

			// The arrival time is recorded before the listener is notified, so onTime measures
			// silence from the latest packet, in nanoseconds like the start() baseline.
			UnicastReceiverRtpSession.this.lastReceivedMediaDataTimestamp = timestamp;

			UnicastReceiverRtpSession.this.listener.onMediaData(timestamp, UnicastReceiverRtpSession.this.track, mediaData);
		}

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#
		 *      onPacketLoss(long, com.quanoria.uv.rtp.IProtocolLayer.ISender,
		 *      long, long)
		 */
		public void onPacketLoss(final long timestamp, final IProtocolLayer.ISender sender, final long lost, final long total) {
			// The current margin is passed along so the listener can judge the loss figures
			// against the reorder window.
			UnicastReceiverRtpSession.this.listener.onPacketLoss(timestamp, UnicastReceiverRtpSession.this.track, lost, total, UnicastReceiverRtpSession.this.jitterBufferMargin);
		}

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#onApp(
		 *      com.quanoria.uv.rtp.IProtocolLayer.IMember,
		 *      com.quanoria.uv.rtp.event.App)
		 */
		@Override
		public void onApp(final IProtocolLayer.IMember member, final App app) {
			UnicastReceiverRtpSession.this.listener.onApp(UnicastReceiverRtpSession.this.track, app);
		}

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#onBye(
		 *      com.quanoria.uv.rtp.IProtocolLayer.IMember,
		 *      com.quanoria.uv.rtp.event.Bye)
		 */
		@Override
		public void onBye(final IProtocolLayer.IMember member, final Bye bye) {
		}
	}

	/** A payload RTP depacketizer. */
	private IPayloadDepacketizer depacketizer = null;
	
	/** The number of media data message within jitter buffer. */
	private int jitterBufferMargin = 8;

	/** A flag indicating whether to send empty (with length 0) datagrams. */
	private boolean keepAliveDatagramSending = true;

	/** The max time in ms to wait before notifying that no data received. */
	private int mediaDataTimeout = 3000;

	/** A remote RTP address. */
	private InetSocketAddress rtpAddress = null;

	/** Am underlying RTP protocol transport layer used for UDP transmission. */
	private IUdpTransportLayer rtpTransportLayer = null;

	/** The remote RTCP address. If not set use <code>rtpAddress</code>. */
	private InetSocketAddress rtcpAddress = null;

	/** An underlying RTCP protocol transport layer used for UDP transmission. */
	private IUdpTransportLayer rtcpTransportLayer = null;

	/** The RTP related protocol layer implementation. */
	private UnicastRtpReceiverProtocolLayer protocolLayer = null;

	/** The timestamp of the last received media data. */
	private long lastReceivedMediaDataTimestamp = Long.MIN_VALUE;

	/** The number of no-data-received notifications. */
	private long mediaDataTimeoutNotifications = 0;

	/** A receiver session listener. */
	private IReceiverSession.IListener listener = null;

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
	public UnicastReceiverRtpSession(final MediaTrackInfo track, final IUdpTransportLayer rtpTransportLayer, final IUdpTransportLayer rtcpTransportLayer) {

		// Null addresses make the protocol layer fall back to the transport's own destination, and
		// for RTCP to rtpAddress, as the full constructor describes.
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
	public UnicastReceiverRtpSession(final MediaTrackInfo track, final InetSocketAddress rtpAddress, final IUdpTransportLayer rtpTransportLayer, final InetSocketAddress rtcpAddress,
			final IUdpTransportLayer rtcpTransportLayer) {
		super(track);

		this.rtpAddress = rtpAddress;
		this.rtpTransportLayer = rtpTransportLayer;

		this.rtcpAddress = rtcpAddress;
		this.rtcpTransportLayer = rtcpTransportLayer;
	}

	// public
	/**
	 * Sets the task dispatcher.
	 * 
	 * @param dispatcher
	 *            a <code>java.util.concurrent.ExecutorService</code> instance
	 */
	public void setDispatcher(final ExecutorService dispatcher) {
		this.dispatcher = dispatcher;
	}

	// public
	/**
	 * Sets whether to send empty (with length 0) datagrams. Sent by
	 * default.
	 * 
	 * @param send
	 *            true to send empty datagrams
	 */
	public void setKeepAliveDatagramSending(final boolean send) {
		// This is read only in createProtocolLayer, so a change takes effect at the next start,
		// not on a running session.
		this.keepAliveDatagramSending = send;
	}

	// public
	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 *            an <code>IListener</code> instance
	 */
	public void setListener(final IReceiverSession.IListener listener) {
		this.listener = listener;
	}

	// public
	/**
	 * Sets the payload depacketizer.
	 * 
	 * @param depacketizer
	 *            a payload depacketizer
	 */
	public void setPayloadDepacketizer(final IPayloadDepacketizer depacketizer) {
		this.depacketizer = depacketizer;
	}

	// public
	/**
	 * Returns the jitter buffer size margin that must be used to form the first
	 * object in a list of timestamps where packet loss is detected in a reorder
	 * map.
	 * 
	 * @return jitter buffer size margin
	 */
	@Override
	public int getJitterBufferMargin() {
		return this.jitterBufferMargin;
	}

	// public
	/**
	 * Sets the jitter buffer size margin that must be used to form the first
	 * object in a list of timestamps where packet loss is detected in a reorder
	 * map.
	 * 
	 * @param jitterBufferMargin
	 *            jitter buffer size margin
	 */
	@Override
	public void setJitterBufferMargin(final int jitterBufferMargin) {
		// The value is kept before start for createProtocolLayer. Once started, it is also pushed
		// to the live layer.
		this.jitterBufferMargin = jitterBufferMargin;

		if (this.protocolLayer == null) {
			return;
		}

		this.protocolLayer.setJitterBufferMargin(this.jitterBufferMargin);
	}

	// public
	/**
	 * Sets the max time in ms to wait before notifying that no data received.
	 * 
	 * @param timeout
	 *            the max time in ms to wait
	 */
	@Override
	public void setMediaDataTimeout(final int timeout) {
		// A negative value turns off silence detection in onTime.
		this.mediaDataTimeout = timeout;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#start()
	 */
	@Override
	public synchronized void start() throws IOException {

		if (this.isStarted()) {
			return; // ignore
		}

		// The depacketizer must be set before start. The check runs before any protocol layer
		// exists.
		State.assertNotNull("RTP depacketizer is not set", this.depacketizer);
		
		// isStarted() tests this field, so it is assigned only after connect succeeds.
		final UnicastRtpReceiverProtocolLayer protocolLayer = this.createProtocolLayer(this.dispatcher);
		try {
			protocolLayer.connect(this.rtpTransportLayer, this.rtcpTransportLayer);
		} catch (final IOException e) {
			protocolLayer.close("Session start failed!"); // a transport connected before the failure is released
			throw e;
		}
		// This seeds the silence clock so the first timeout counts from start. Without it, the
		// Long.MIN_VALUE initial value would make the subtraction overflow.
		this.lastReceivedMediaDataTimestamp = System.nanoTime();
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
	 * @see com.quanoria.uv.rtp.ISession#onTime(long)
	 */
	@Override
	public void onTime(final long timestamp) {

		final UnicastRtpReceiverProtocolLayer protocolLayer = this.protocolLayer;

		if (protocolLayer == null) {
			return;
		}

		// The protocol layer gets every tick, even when silence detection is turned off.
		protocolLayer.onTime(timestamp);

		if (this.mediaDataTimeout < 0) { // disabled
			return;
		}

		// Nanoseconds become milliseconds: 4,500,000,000 ns gives 4500. The int cast wraps for
		// gaps beyond about 24.8 days.
		final int elapsedMs = (int) ((timestamp - this.lastReceivedMediaDataTimestamp) / 1000000);

		if (elapsedMs < this.mediaDataTimeout) { // everything is ok

			// Fresh data resets the backoff, so the next silent spell fires after one timeout
			// again.
			this.mediaDataTimeoutNotifications = 0;

		} else if (elapsedMs > (1 + this.mediaDataTimeoutNotifications) * this.mediaDataTimeout) {

			// Notifications back off linearly: with 3000 ms they fire past 3000, 6000, 9000 ms and
			// so on. An elapsed time exactly at a multiple fires nothing that tick. A listener
			// must be set.
			this.listener.onMediaDataTimeout(timestamp, this.track, elapsedMs);

			this.mediaDataTimeoutNotifications++;
		}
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

		// APP packets go out only through a running protocol layer.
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
		// Clearing the field after close lets a later start() build a new layer with the current
		// settings.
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
	private UnicastRtpReceiverProtocolLayer createProtocolLayer(final ExecutorService dispatcher) {

		// The remote addresses are fixed into the layer here. Changing them needs a stop and a new
		// session.
		final UnicastRtpReceiverProtocolLayer protocolLayer = new UnicastRtpReceiverProtocolLayer(this.rtpAddress, this.rtcpAddress);

		protocolLayer.setDispatcher(dispatcher);
		protocolLayer.setJitterBufferMargin(this.jitterBufferMargin);
		// Unlike the multicast receiver, keep-alive sending follows the session flag, which is on
		// by default.
		protocolLayer.setKeepAliveDatagramSending(this.keepAliveDatagramSending);
		protocolLayer.setListener(new ProtocolLayerListener());
		protocolLayer.setPayloadDepacketizer(this.depacketizer);

		return protocolLayer;
	}
}
