/*
 * Declares a UDP acceptor that keeps one server per socket address. Each server is started with an
 * executor and a parameter map whose keys are the names in Parameter. Protocol processors are
 * attached to an address, optionally as exclusive, and an unknown-protocol processor is set
 * separately. Each processor tests an inbound packet with isSupported, handles it with process
 * along with an Object attachment, and sends through the callback it is given.
 */
package com.quanoria.uv.net;

import com.quanoria.logger.ILogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public interface IUdpDatagramAcceptor {

    /**
     * Holds only string keys for the parameters map passed to start; the private constructor
     * prevents instances.
     */
    public class Parameter {

        public static final String DATAGRAM_SO_ENABLE_CONFIGURATION = "datagramSoEnableConfiguration";

        public static final String DATAGRAM_SO_BROADCAST = "datagramSoBroadcast";

        public static final String DATAGRAM_SO_REUSEADDR = "datagramSoReuseAddress";

        public static final String DATAGRAM_SO_RCVBUF = "datagramSoRcvBuf";

        public static final String DATAGRAM_SO_SNDBUF = "datagramSoSndBuf";

        public static final String DATAGRAM_SO_TIMEOUT = "datagramSoTimeout";

        public static final String DATAGRAM_SO_TIME_TO_LIVE = "datagramSoTimeToLive";

        public static final String DATAGRAM_SO_TRAFFIC_CLASS = "datagramSoTrafficClass";

        public static final String DATAGRAM_PACKET_BUFFER = "datagramPacketBuffer";

        public static final String DATAGRAM_PACKET_MAX_SIZE = "datagramPacketMaxSize";

        private Parameter() {
        }

    }

    public void setLogger(final ILogger log);

    public Collection<InetSocketAddress> getAddresses();

    public IServer getServer(final InetSocketAddress address);

    public String[] getProtocols(final InetSocketAddress address);

    public boolean isStarted(final InetSocketAddress address);

    /**
     * Resolution and I/O failures are declared as UnknownHostException and IOException, so they
     * reach the caller instead of yielding null.
     */
    public IServer start(final InetSocketAddress address, final ExecutorService invoker, final Map<String, Object> parameters) throws UnknownHostException, IOException;

    public void stop(final InetSocketAddress address);

    public void attachProtocol(final InetSocketAddress address, final IProtocolProcessor protocolProcessor, final boolean exclusive);

    public void detachProtocol(final InetSocketAddress address, final IProtocolProcessor protocolProcessor);

    public void setUnknownProtocol(final InetSocketAddress address, final IProtocolProcessor unknownProtocolProcessor);

    public void release();

	/**
	 * Per-address view offering the same operations as the acceptor methods that take an
	 * InetSocketAddress.
	 */
	public interface IServer {

		public String[] getProtocols();
		
		public boolean isStarted();

		public void stop();

		public void attachProtocol(final IProtocolProcessor protocolProcessor, final boolean exclusive);

		public void detachProtocol(final IProtocolProcessor protocolProcessor);

        public void setUnknownProtocol(final IProtocolProcessor unknownProtocolProcessor);

	}
	
	public interface IProtocolProcessor {

		public String[] getProtocol();

		public Object isSupported(final DatagramPacket inPacket);

		public boolean process(final long now, final DatagramPacket inPacket, final Object attachment);

		public void setCallback(final ICallback callback);

        /**
         * The varargs send and the single-packet send both declare IOException, so callers must
         * handle send failures either way.
         */
        public static interface ICallback {

			public InetSocketAddress getAddress();

			public void send(final DatagramPacket ... outPackets) throws IOException;

            public void send(final DatagramPacket outPacket) throws IOException;

		}

		/**
		 * No-op callback: getAddress returns null and both send overloads discard their packets,
		 * so code using it must allow for a null address.
		 */
		public static class CallbackAdapter implements ICallback {

			@Override
			public InetSocketAddress getAddress() {
				return null;
			}

            @Override
			public void send(final DatagramPacket ... outPackets) throws IOException {
			}

            @Override
			public void send(final DatagramPacket outPacket) throws IOException {
            }

		}

	}

}
