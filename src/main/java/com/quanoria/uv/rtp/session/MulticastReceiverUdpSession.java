package com.quanoria.uv.rtp.session;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.IReceiverSession;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.ExecutorService;

/**
 * A receiving-part implementation of the IReceiverSession interface that
 * handles UDP multicast sessions.
 * 
 */
public final class MulticastReceiverUdpSession extends AbstractSession implements IReceiverSession {

	/**
	 * An UDP transport layer listener.
	 */
	private final class UdpTransportLayerListener implements IUdpTransportLayer.IListener {

		/** A timestamp of the last received datagram packet. */
		private long lastDatagramTimestamp = 0;

		/**
		 * Constructor.
		 */
		public UdpTransportLayerListener() {
		}

		public void reset() {
			this.lastDatagramTimestamp = 0;
		}

		// public
		/**
		 * @see com.quanoria.uv.protocol.IUdpTransportLayer.IListener#
		 *      onDatagramPacket(long, java.net.DatagramPacket)
		 */
		@Override
		public void onDatagramPacket(final long timestamp, final DatagramPacket packet) {

			// rtime is the gap in ms since the previous datagram, and 0 for the first one after
			// start or reset. Packets 20,000,000 ns apart give 20.
			final int rtime = (this.lastDatagramTimestamp == 0 ? 0 : (int) ((timestamp - this.lastDatagramTimestamp) / 1000000));

			// This is updated on the transport callback before dispatch, so gaps follow arrival
			// order even if dispatched tasks run out of order.
			this.lastDatagramTimestamp = timestamp;

			// Building media data and notifying run on the dispatcher, so a dispatcher and
			// listener must be set before packets arrive.
			MulticastReceiverUdpSession.this.dispatcher.execute(new Runnable() {
				@Override
				public void run() {

					// Only the packet's offset..length range is wrapped, not the whole backing
					// array.
					final ByteArray buffer = new ByteArray(packet.getData(), packet.getOffset(), packet.getLength());
					final MediaData mediaData = MediaDataFactory.create(rtime, buffer);

					MulticastReceiverUdpSession.this.listener.onMediaData(timestamp, MulticastReceiverUdpSession.this.track, mediaData);
				}
			});
		}
	}

	/** An underlying UDP protocol transport layer used for transmission. */
	private IUdpTransportLayer udpTransportLayer = null;

	/** An transport layer listener. */
	private UdpTransportLayerListener udpTransportLayerListener = null;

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
	 * @param udpTransportLayer
	 *            an underlying UDP protocol transport layer used for
	 *            transmission
	 */
	public MulticastReceiverUdpSession(final MediaTrackInfo track, final IUdpTransportLayer udpTransportLayer) {

		super(track);

		this.udpTransportLayer = udpTransportLayer;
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
	 * Takes no effect in UDP protocol session.
	 * 
	 * @see com.quanoria.uv.rtp.ISession#getJitterBufferMargin()
	 */
	@Override
	public int getJitterBufferMargin() {
		return 0;
	}

	// public
	/**
	 * Takes no effect in UDP protocol session.
	 * 
	 * @see com.quanoria.uv.rtp.ISession#setJitterBufferMargin(int)
	 */
	@Override
	public void setJitterBufferMargin(final int jitterBufferMargin) {
	}

	// public
	/**
	 * Takes no effect in UDP protocol session.
	 * 
	 * @see com.quanoria.uv.rtp.ISession#setMediaDataTimeout(int)
	 */
	@Override
	public void setMediaDataTimeout(final int timeout) {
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

		// Storing the new listener is what marks the session started. A fresh listener has no
		// previous timestamp.
		this.udpTransportLayer.connect(this.udpTransportLayerListener = this.new UdpTransportLayerListener());
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISession#isStarted()
	 */
	@Override
	public boolean isStarted() {

		return this.udpTransportLayerListener != null;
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

		// Clearing the timestamp makes the next datagram report an rtime of 0.
		this.udpTransportLayerListener.reset();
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

		// The closed transport layer is kept, so a later start connects it again.
		this.udpTransportLayer.close();

		this.udpTransportLayerListener = null;
	}
}
