package com.quanoria.uv.rtp.session;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.ISenderSession;
import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

/**
 * A sending-part implementation of the ISenderSession interface that handles
 * UDP multicast sessions.
 * 
 */
public final class MulticastSenderUdpSession implements ISenderSession {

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

			// The gap in ms since the previous datagram, 0 for the first one after start or reset.
			// Packets 20,000,000 ns apart give 20.
			final int rtime = (this.lastDatagramTimestamp == 0 ? 0 : (int) ((timestamp - this.lastDatagramTimestamp) / 1000000));

			this.lastDatagramTimestamp = timestamp;
		}
	}

	/** Holds the <code>MediaTrackInfo</code> instance for which this session is created. */
	private final MediaTrackInfo track;

	/** The size of packet to send to receiver. */
	private int maxPacketSize = 1400;

	/** An underlying UDP protocol transport layer used for transmission. */
	private IUdpTransportLayer udpTransportLayer = null;

	/** The remote UDP address. */
	private InetSocketAddress remoteAddress = null;

	/** An transport layer listener. */
	private UdpTransportLayerListener udpTransportLayerListener = null;

	/** A sender session listener. */
	private ISenderSession.IListener listener = null;

	/** A Dispatcher*/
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
	public MulticastSenderUdpSession(final MediaTrackInfo track, final IUdpTransportLayer udpTransportLayer) {

		// This class does not extend AbstractSession, so it keeps its own track and implements
		// getTrack, onTime and sendApp itself.
		this.track = track;

		this.udpTransportLayer = udpTransportLayer;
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
	 * Sets the listener.
	 * 
	 * @param listener
	 *            an <code>IListener</code> instance
	 */
	public void setListener(final ISenderSession.IListener listener) {
		this.listener = listener;
	}

	// public
    /*
     * (non-Javadoc)
     * 
     * @see com.quanoria.uv.rtp.ISession#getTrack()
     */
	@Override
	public MediaTrackInfo getTrack() {
		return this.track;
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

		// Storing the new listener is what marks the session started.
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

		// Clearing the timestamp makes the next datagram count as the first.
		this.udpTransportLayerListener.reset();
	}

	// public
	/**
	 * @see com.quanoria.uv.rtp.ISenderSession#sendMediaData(com.quanoria.uv.stream.MediaData[])
	 */
	@Override
	public boolean sendMediaData(final MediaData[] mediaData) {

		// A null array throws before anything is queued. Each element yields one dispatcher task,
		// so a dispatcher must be set first. The task sends the data in datagrams of at most
		// maxPacketSize bytes, to remoteAddress when one is set.
		for (final MediaData media : mediaData) {

			this.dispatcher.execute(new Runnable() {

				@Override
				public void run() {
					try {
						final ByteArrayOutputStream os = new ByteArrayOutputStream(media.size());
						media.write(os, 0, media.size());
						final byte[] b = os.toByteArray();
						// Once the session is stopped, the closed transport layer drops the packets.
						for (int off = 0; off < b.length; off += maxPacketSize) {
							final int len = Math.min(maxPacketSize, b.length - off);
							udpTransportLayer.sendDatagramPacket(remoteAddress == null ? new DatagramPacket(b, off, len) : new DatagramPacket(b, off, len, remoteAddress));
						}
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			});
		}

		return true;
	}

	/**
	 * Timer ticks have no effect on this session.
	 */
	@Override
	public void onTime(long timestamp) {
	}

	/**
	 * @see com.quanoria.uv.rtp.ISession#sendApp(int, java.lang.String,
	 *      com.quanoria.io.ByteArray)
	 */
	@Override
	public boolean sendApp(int subtype, String name, ByteArray data) {
		// This session always reports that no APP packet was sent.
		return false;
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
