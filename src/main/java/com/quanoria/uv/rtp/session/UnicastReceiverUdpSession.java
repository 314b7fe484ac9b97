/*
 * Delivers datagrams arriving on a UDP transport layer to the session listener as media data, one
 * task per datagram on the dispatcher executor. `start` connects a fresh inner listener to the
 * transport, `stop` closes the transport and drops that listener, and `isStarted` just tests
 * whether the listener exists. The inner listener keeps the previous datagram's timestamp so each
 * media item carries the gap since the last arrival. `setDispatcher` and `setListener` must be
 * called before datagrams arrive, since neither is null-checked on that path.
 */
package com.quanoria.uv.rtp.session;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.rtp.IReceiverSession;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.ExecutorService;

/**
 * UDP/unicast/receiver session.
 */
public final class UnicastReceiverUdpSession extends AbstractSession
	implements IReceiverSession
{

	/**
	 * UDP transport layer listener.
	 */
	private final class UdpTransportLayerListener
		implements IUdpTransportLayer.IListener
	{

		/**
		 * Timestamp of the previous datagram; 0 means none yet since construction or reset, so the
		 * next datagram gets a gap of 0.
		 */
		private long lastDatagramTimestamp = 0L;
		
		/**
		 * Constructs UDP transport layer listener.
		 */
		public UdpTransportLayerListener()
		{
		}
		
		/**
		 * Clearing the stored timestamp keeps the next gap from spanning the reset.
		 */
		public void reset()
		{
			lastDatagramTimestamp = 0L;
		}

		/**
		 * {@inheritDoc}
		 */
		public void onDatagramPacket(final long timestamp, final DatagramPacket packet)
		{
			// Gap from the previous datagram, divided by 1,000,000 and truncated to int:
			// timestamps 5,000,000 then 25,000,000 give 20.
			final int rtime = 
				lastDatagramTimestamp == 0L ? 
					0 : 
					(int)((timestamp - lastDatagramTimestamp) / 1000000L);
			
			// Updated before dispatch, so gaps follow arrival order on the calling thread,
			// whatever order the executor runs tasks in.
			lastDatagramTimestamp = timestamp;
			
			dispatcher.execute(
				new Runnable()
				{
					public void run()
					{
						// Wraps only the received bytes of the packet's buffer, from its offset
						// for its length.
						ByteArray payload = 
							new ByteArray(
								packet.getData(),
								packet.getOffset(),
								packet.getLength()
							);
						
						listener.onMediaData(
							timestamp,
							track,
							MediaDataFactory.create(
								rtime, 
								payload
							)
						);
					}
				}
			);
		}

	}

	private       IUdpTransportLayer           udpTransportLayer         = null;
	/**
	 * Non-null exactly while started.
	 */
	private UdpTransportLayerListener          udpTransportLayerListener = null;
	private       IReceiverSession.IListener   listener                  = null;
	private       ExecutorService              dispatcher                = null;

	/**
	 * Constructs UDP/unicast/receiver session.
	 *
	 * @param track  the track.
	 */
	public UnicastReceiverUdpSession(
		MediaTrackInfo       track,
		IUdpTransportLayer   udpTransportLayer
	)
	{
		super(track);

		this.udpTransportLayer = udpTransportLayer;
	}
	
	public void setDispatcher(ExecutorService dispatcher)
	{
		this.dispatcher = dispatcher;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setListener(IListener listener)
	{
		this.listener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getJitterBufferMargin()
	{
		// Always 0, since the setter ignores its argument.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setJitterBufferMargin(int margin)
	{
		// ignored
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMediaDataTimeout(int timeout)
	{
		// ignored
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

		// A new listener per start, so the gap tracking begins at 0 after a stop and restart.
		udpTransportLayerListener = new UdpTransportLayerListener();
		udpTransportLayer.connect(udpTransportLayerListener);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isStarted()
	{
		return udpTransportLayerListener != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void reset()
	{
		// Does nothing when not started.
		if (!isStarted())
		{
			return;
		}
		
		udpTransportLayerListener.reset();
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

		// After this `isStarted` is false, and a later `start` reconnects the same transport layer
		// object.
		udpTransportLayer.close();
		udpTransportLayerListener = null;
	}

}
