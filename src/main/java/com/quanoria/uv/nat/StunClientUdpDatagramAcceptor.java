/*
 * Wraps a UDP acceptor so that every port it starts also discovers its public address by querying
 * a configured list of STUN servers. For each listening address, start attaches a
 * ProtocolProcessor that runs one StunClient per public server, each sending through a small
 * transport that writes datagrams from that port to its server. Incoming responses are routed back
 * to the client by sender address, other messages go to an optional local server, and onTime
 * drives all clients. When the clients have finished, the listener receives the agreed public
 * address, and servers that never answer are remembered as invalid for all ports started later.
 */
package com.quanoria.uv.nat;

import com.quanoria.util.ArrayUtils;
import com.quanoria.uv.nat.stun.ITransportLayer;
import com.quanoria.uv.nat.stun.core.attribute.Address;
import com.quanoria.uv.nat.stun.event.Message;
import com.quanoria.uv.nat.stun.support.Codec;
import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.net.IUdpDatagramAcceptor;
import com.quanoria.uv.net.NetworkAddressTranslationFactory;
import com.quanoria.uv.net.nat.AbstractNetworkAddressTranslation;
import com.quanoria.uv.net.udp.DelegateUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.protocol.StunProtocolProcessor;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.transport.TransportLayerInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adapts UDP datagram acceptor to support STUN clients. Allows to
 * determine public addresses of local ports behind NAT device(s) by
 * querying public STUN servers.
 * <p/>
 * It also allows to use your local STUN server, see {@link IStunServer} and
 * {@code #setLocalServer(IStunServer)}.
 */
public final class StunClientUdpDatagramAcceptor extends DelegateUdpDatagramAcceptor implements IUdpDatagramAcceptor
{
    /**
     * Public address discovery listener.
     */
    public static interface IListener
    {
        /**
         * Called when public address discovery for a listening local address
         * has finished.
         *
         * @param localAddress listening local address
         * @param publicAddress public address of this local address
         */
        public void onDiscoveredPublicAddress(InetSocketAddress localAddress, InetSocketAddress publicAddress);

        /**
         * Called the first time a public server fails to answer; ports started afterwards no
         * longer query it.
         */
        public void onInvalidServer(InetSocketAddress publicServerAddress);
    }

    public static class ListenerAdapter implements IListener
    {
        public void onDiscoveredPublicAddress(InetSocketAddress localAddress, InetSocketAddress publicAddress)
        {
        }

        public void onInvalidServer(InetSocketAddress publicServerAddress)
        {
        }
    }

    /**
     * Protocol processor of STUN messages to handle public address discovery
     * requests.
     */
    private final class ProtocolProcessor extends StunProtocolProcessor
    {
        /**
         * Transport layer backend to send messages over the network.
         */
        private final class TransportLayer implements ITransportLayer
        {
            /**
             * The public STUN server this transport talks to; every outgoing message is sent
             * there.
             */
            private final SocketAddress address;
            private final TransportLayerInfo info = new TransportLayerInfo();

            private long readPackets = 0;
            private long writtenPackets = 0;
            private ITransportLayer.IListener listener = null;

            public TransportLayer(final SocketAddress inetSocketAddress)
            {
                this.address = inetSocketAddress;
            }

            /**
             * Called by process for each response from this transport's server; connect must have
             * run first, since the listener it stores receives the message.
             */
            public void onMessage(final long timestamp, final int messageSize, final Message message)
            {
                this.readPackets++;
                this.info.addProtocolReadBytes(messageSize);
                // The same datagram length is counted as both protocol and transport bytes.
                this.info.addTransportReadBytes(messageSize);

                this.listener.onMessage(timestamp, message);
            }

            public ITransportLayerInfo getInfo()
            {
                return this.info;
            }

            public long getReadPackets()
            {
                return this.readPackets;
            }

            public long getWrittenPackets()
            {
                return this.writtenPackets;
            }

            public void connect(final ITransportLayer.IListener newListener)
            {
                // Calls onConnect synchronously, which clears the StunClient's pending requests.
                this.listener = newListener;
                this.listener.onConnect();
            }

            public void sendMessage(final Message message)
            {
                final int size = ProtocolProcessor.this.sendMessage(this.address, message);
                // A negative size means encoding or sending failed, so no counters change.
                if (size < 0) return;

                this.writtenPackets++;
                this.info.addProtocolWrittenBytes(size);
                this.info.addTransportWrittenBytes(size);
            }

            /**
             * Only notifies the StunClient; no socket is touched here.
             */
            public void close(final String reason)
            {
                this.listener.onDisconnect(reason);
            }
        }

        private final class StunClientListener implements StunClient.IListener
        {
            private final InetSocketAddress server;
            private Address address = null;

            public StunClientListener(final InetSocketAddress publicServer)
            {
                this.server = publicServer;
            }

            public void onPublicAddress(final Address newAddress)
            {
                // Only the first address counts towards the completion tally; later changes are
                // printed but not passed on.
                if (this.address == null)
                {
                    this.address = newAddress;
                    this.notifyListener();
                } else
                    System.out.println("PublicAddress was changed: " + newAddress.port);
            }

            public void onNoResponse()
            {
                // A server already marked invalid, as happens when another port's client gave up
                // on it first, just counts as one more finished client and is not removed from
                // this port's map.
                if (StunClientUdpDatagramAcceptor.this.invalidPublicServers.contains(this.server))
                {
                    notifyListener();
                    return;
                }

                // Removing the client shrinks clients.size(), lowering the threshold
                // notifyListener compares against, and stops both onTime and response routing for
                // that server.
                StunClientUdpDatagramAcceptor.this.invalidPublicServers.add(this.server);
                ProtocolProcessor.this.clients.remove(this.server);

                StunClientUdpDatagramAcceptor.this.listener.onInvalidServer(this.server);
                notifyListener();
            }

            /**
             * Fires once the tally of finished clients reaches the current client count. Example
             * with servers A and B, where A answers and B times out: A's address makes the tally 1
             * of 2 and returns; B's failure removes B, leaving a tally of 2 against 1 client, so
             * the listener fires with A's address. If B fails first, it fires at once with
             * whatever getPublicAddress holds then. The tally is never reset, so further calls
             * fire again.
             */
            private void notifyListener()
            {
                if (ProtocolProcessor.this.addressNotifications.incrementAndGet() < ProtocolProcessor.this.clients.size())
                    return;

                StunClientUdpDatagramAcceptor.this.listener.onDiscoveredPublicAddress(ProtocolProcessor.this.address,
                    Address.getInetSocketAddress(ProtocolProcessor.this.getPublicAddress()));
            }
        }

        /**
         * The local listening address this processor serves, passed to the listener with the
         * result.
         */
        private final InetSocketAddress address;

        /**
         * One client per queried public server, keyed by the server's address so responses can be
         * matched by their sender.
         */
        private Map<SocketAddress, StunClient> clients = new ConcurrentHashMap<SocketAddress, StunClient>();
        /**
         * Counts clients that finished, by a first address or by giving up.
         */
        private AtomicInteger addressNotifications = new AtomicInteger();

        public ProtocolProcessor(final InetSocketAddress listeningAddress)
        {
            this.address = listeningAddress;
        }

        public void start(final InetSocketAddress[] publicServerAddresses)
        {
            for (final InetSocketAddress publicServer : publicServerAddresses)
            {
                // Servers already known to be invalid get no client, so they do not count towards
                // the completion threshold either.
                if (StunClientUdpDatagramAcceptor.this.invalidPublicServers.contains(publicServer))
                    continue;

                final StunClient client = new StunClient();

                client.setListener(new StunClientListener(publicServer));
                client.start(new TransportLayer(publicServer));

                this.clients.put(publicServer, client);
            }
        }

        public void onTime(final long timestamp)
        {
            for (final StunClient client : this.clients.values())
                client.onTime(timestamp);
        }

        /**
         * Returns the address all clients agree on, ignoring clients with none yet: A and A give
         * A, A and none give A, A and B give null, and no known address gives null.
         */
        public Address getPublicAddress()
        {
            Address address = null;

            for (final StunClient client : this.clients.values())
            {
                final Address addr = client.getPublicAddress();
                if (addr == null) continue;

                if (address == null)
                    address = addr;
                else
                if (!address.equals(addr)) return null;
            }

            return address;
        }

        public Collection<Address> getPublicAddresses()
        {
            // Sorted and de-duplicated by port only, so two addresses with the same port but
            // different hosts collapse into one entry.
            final Set<Address> addresses = new TreeSet<Address>(new Comparator<Address>()
            {
                public int compare(final Address o1, final Address o2)
                {
                    return o1.port - o2.port;
                }
            });

            for (final StunClient client : this.clients.values())
            {
                final Address addr = client.getPublicAddress();
                if (addr == null) continue;

                addresses.add(addr);
            }

            return addresses;
        }

        @Override
        public boolean process(final long timestamp, final DatagramPacket dataHost, final Object relayedTo)
        {
            try
            {
                final Message message = Codec.readMessage(dataHost);

                if (Message.isResponse(message))
                {
                    // Responses go to the client whose server sent them; a response from any other
                    // sender is left unhandled. The cast below holds because every client here was
                    // started with this processor's TransportLayer.
                    final StunClient client = this.clients.get(dataHost.getSocketAddress());
                    if (client == null) return false;

                    ((TransportLayer)client.getTransportLayer()).onMessage(timestamp, dataHost.getLength(), message);

                    return true;
                }

                final IStunServer stun = StunClientUdpDatagramAcceptor.this.localServer;
                // Without a local server, non-response messages are still reported as handled.
                if (stun == null) return true;

                final SocketAddress socketAddress = dataHost.getSocketAddress();
                // The local server receives the sender's address, which the server in
                // StunServerUdpDatagramAcceptor puts into its success response.
                final Message response = stun.onMessage(timestamp, socketAddress, message);

                if (response != null)
                {
                    this.sendMessage(socketAddress, response);
                    return true;
                }

                return false;
            }
            catch (final Exception exc)
            {
                // Any exception, such as one raised while decoding a datagram, counts as
                // unhandled.
                return false;
            }
        }

        /**
         * Returns the encoded length, or -1 if encoding or sending threw; the buffer is sized by
         * guessMessageLength before encoding.
         */
        private int sendMessage(final SocketAddress remoteAddress, final Message message)
        {
        	final byte[] buf = new byte[Codec.guessMessageLength(message)];
            try
            {
                final int length = Codec.writeMessage(buf, 0, message);
                this.send(new DatagramPacket(buf, 0, length, remoteAddress));

                return length;
            }
            catch (final Exception exc)
            {
                return -1;
            }
        }
    }

    /**
     * One processor per listening address, present only for addresses started while public servers
     * were set.
     */
    private final Map<InetSocketAddress, ProtocolProcessor> processors = new ConcurrentHashMap<InetSocketAddress, ProtocolProcessor>();
    private IStunServer localServer = null;
    /**
     * Shared by all processors: once a server gives up on any port, ports started later skip it.
     */
    private Set<InetSocketAddress> invalidPublicServers = Collections.newSetFromMap(new ConcurrentHashMap<InetSocketAddress, Boolean>());
    /**
     * Read at each start; null or empty disables discovery and makes getNetworkAddressTranslation
     * report no translation.
     */
    private InetSocketAddress[] publicServers = null;
    private IListener listener = new ListenerAdapter();

	/**
     * Top-level constructor.
     *
     * @param acceptor delegated UDP acceptor
     */
    public StunClientUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor)
    {
        super(acceptor);
    }

    public void setListener(final IListener newListener)
    {
        // A null listener is replaced by a fresh no-op adapter.
        this.listener = newListener == null ? new ListenerAdapter() : newListener;
    }

    /**
     * Allows to set local STUN server.
     *
     * @param server STUN server
     */
    public void setLocalServer(final IStunServer server)
    {
        this.localServer = server;
    }

    /**
     * Public STUN servers must be set before calling
     * {@link #start(int, int, ExecutorService, Map)} to ensure that public
     * address discovery process is launched immediately after local port(s)
     * became ready.
     *
     * @param addresses addresses of public STUN servers
     */
    public void setPublicServers(final InetSocketAddress[] addresses)
    {
        this.publicServers = addresses;
    }

    /**
     * Allocates specified amount of listening ports sequentially. Invokes
     * specified public STUN servers for each local port in order to discover
     * public address and port pairs. Synchronously returns the success of all
     * of these operations. (If any of the ports were not started, none is
     * considered to have been started.)
     *
     * @param port first port to listen on
     * @param portRange amount of sequential ports to start listening with
     * @param dispatcher dispatcher
     * @param headers configuration
     * @return true - if all ports were allocated, false - otherwise
     */
    public boolean start(final int port, final int portRange, final ExecutorService dispatcher, final Map<String, Object> headers)
    {
        try
        {
            // One timestamp is taken before the loop and given to every new processor.
            final long tm = System.nanoTime();

            for (int i = 0; i < portRange; i++)
            {
                // Wildcard addresses on consecutive ports, e.g. port 5000 with range 3 gives 5000,
                // 5001 and 5002.
                final InetSocketAddress address = new InetSocketAddress(port + i);

                this.start(address, dispatcher, headers);

                final ProtocolProcessor processor = this.processors.get(address);
                // Drives the new clients once right away, so a binding request goes out before the
                // caller's first onTime if its timer is already due; there is no processor when no
                // public servers are set.
                if (processor != null) processor.onTime(tm);
            }

            return true;
        }
        catch (final Exception exc)
        {
            // Every port in the range is stopped, including any that were never started.
            for (int i = 0; i < portRange; i++)
                this.stop(new InetSocketAddress(port + i));

            return false;
        }
    }

    public void onTime(final long timestamp)
    {
        for (final ProtocolProcessor processor : this.processors.values())
            processor.onTime(timestamp);
    }

    public INetworkAddressTranslation getNetworkAddressTranslation()
    {
        // Without public servers there is nothing to look up; otherwise the returned view reads
        // the processors anew on each call.
        return ArrayUtils.isNullOrEmpty(this.publicServers) ?
            NetworkAddressTranslationFactory.newNoNetworkAddressTranslation() : new NetworkAddressTranslation();
    }

    @Override
    public IServer start(final InetSocketAddress address, final ExecutorService dispatcher, final Map<String, Object> headers) throws UnknownHostException, IOException
    {
        final IServer server = super.start(address, dispatcher, headers);

        // A processor, and with it one STUN client per server not yet marked invalid, exists only
        // when public servers are configured.
        if (!ArrayUtils.isNullOrEmpty(this.publicServers))
        {
            final ProtocolProcessor processor = new ProtocolProcessor(address);
            this.processors.put(address, processor);

            server.attachProtocol(processor, true);

            processor.start(this.publicServers);
        }

        return server;
    }

    @Override
    public void stop(final InetSocketAddress address)
    {
        // The processor is removed and detached before the delegate stops the port.
        detachProtocol(address, this.processors.remove(address));
        super.stop(address);
    }

    private final class NetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation
    {
        public NetworkAddressTranslation() {
        }

        public InetSocketAddress getPublicAddress(final InetSocketAddress listeningAddress)
        {
            final ProtocolProcessor processor = StunClientUdpDatagramAcceptor.this.processors.get(listeningAddress);
            if (processor == null) return null;

            // Null when the address has no processor, its servers disagree, or none has answered
            // yet.
            return Address.getInetSocketAddress(processor.getPublicAddress());
        }

        public int getPublicPort(final int listeningPort)
        {
            // Looks up the wildcard address with this port, which matches keys made by start(port,
            // portRange); 0 means no processor or no agreed address.
            final ProtocolProcessor processor = StunClientUdpDatagramAcceptor.this.processors.get(new InetSocketAddress(listeningPort));
            if (processor == null) return 0;

            final Address publicAddress = processor.getPublicAddress();
            return publicAddress == null ? 0 : publicAddress.port;
        }
    }
}
