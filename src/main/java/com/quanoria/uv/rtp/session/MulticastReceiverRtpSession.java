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
import java.util.concurrent.ExecutorService;

/**
 * A receiving-part implementation of the IReceiverSession interface that
 * handles RTP multicast sessions.
 * 
 */
public final class MulticastReceiverRtpSession extends AbstractSession implements IReceiverSession {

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
			// silence from the latest packet. It shares the nanosecond scale of the
			// System.nanoTime() value set in start().
			MulticastReceiverRtpSession.this.lastReceivedMediaDataTimestamp = timestamp;

			MulticastReceiverRtpSession.this.listener.onMediaData(timestamp, MulticastReceiverRtpSession.this.track, mediaData);
		}

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#
		 *      onPacketLoss(long, com.quanoria.uv.rtp.IProtocolLayer.ISender,
		 *      long, long)
		 */
		public void onPacketLoss(final long timestamp, final IProtocolLayer.ISender sender, final long lost, final long total) {
			// The margin in force when the loss is reported is passed along, so the listener can
			// judge the loss figures against the reorder window.
			MulticastReceiverRtpSession.this.listener.onPacketLoss(timestamp, MulticastReceiverRtpSession.this.track, lost, total, MulticastReceiverRtpSession.this.jitterBufferMargin);
		}

		// public
		/**
		 * @see com.quanoria.uv.rtp.IProtocolLayer.IListener#onApp(
		 *      com.quanoria.uv.rtp.IProtocolLayer.IMember,
		 *      com.quanoria.uv.rtp.event.App)
		 */
		@Override
		public void onApp(final IProtocolLayer.IMember member, final App app) {
			MulticastReceiverRtpSession.this.listener.onApp(MulticastReceiverRtpSession.this.track, app);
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

	/** The number of media data message within jitter buffer. */
	private int jitterBufferMargin = 8;

	/** The max time in ms to wait before notifying that no data received. */
	private int mediaDataTimeout = 3000;

	/** An underlying RTP protocol transport layer used for UDP transmission. */
	private IUdpTransportLayer rtpTransportLayer = null;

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

	/** A payload depacketizer. */
	private IPayloadDepacketizer depacketizer;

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
	public MulticastReceiverRtpSession(final MediaTrackInfo track, final IUdpTransportLayer rtpTransportLayer, final IUdpTransportLayer rtcpTransportLayer) {

		super(track);

		this.rtpTransportLayer = rtpTransportLayer;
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
		// The value is kept even before start so createProtocolLayer picks it up. Once started, it
		// is also pushed to the live protocol layer.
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
		// A negative value turns off silence detection in onTime. A change applies from the next
		// tick.
		this.mediaDataTimeout = timeout;
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#start()
	 */
	@Override
	public synchronized void start() throws IOException {

		// start and stop are synchronized against each other. A second start on a running session
		// does nothing.
		if (this.isStarted()) {
			return; // ignore
		}

		// The depacketizer must be set before start. This check runs before any protocol layer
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
		// This seeds the silence clock, so the first timeout counts from start. Without it, the
		// Long.MIN_VALUE initial value would make the elapsed-time subtraction overflow.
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

		// Nanoseconds become milliseconds here: a gap of 4,500,000,000 ns gives 4500. The int cast
		// wraps for gaps longer than about 24.8 days.
		final int elapsedMs = (int) ((timestamp - this.lastReceivedMediaDataTimestamp) / 1000000);

		if (elapsedMs < this.mediaDataTimeout) { // everything is ok

			// Any fresh data resets the backoff, so the next silent spell again fires after one
			// timeout.
			this.mediaDataTimeoutNotifications = 0;

		} else if (elapsedMs > (1 + this.mediaDataTimeoutNotifications) * this.mediaDataTimeout) {

			// Notifications back off linearly. With the default 3000 ms, the listener hears at
			// just over 3000, 6000 and 9000 ms of silence. A listener must be set while timeouts
			// are enabled.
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

		// Clearing the field after close makes isStarted() false. A later start() then builds a
		// fresh protocol layer with the current settings.
		this.protocolLayer.close("Session is stopped!");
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

		final UnicastRtpReceiverProtocolLayer protocolLayer = new UnicastRtpReceiverProtocolLayer();

		protocolLayer.setDispatcher(dispatcher);
		protocolLayer.setListener(new ProtocolLayerListener());

		// Keep-alive datagrams are always off for this multicast receiver. The unicast receiver
		// makes this configurable.
		protocolLayer.setKeepAliveDatagramSending(false); // no UDP keep-alive datagrams
		// The margin and depacketizer are copied in at creation. Later margin changes reach the
		// layer through setJitterBufferMargin.
		protocolLayer.setJitterBufferMargin(this.jitterBufferMargin);
		protocolLayer.setPayloadDepacketizer(this.depacketizer);

		return protocolLayer;
	}
}
