package com.quanoria.uv.net.udp;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.PropertyUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * UDP datagram packet acceptor.
 *
 */
public final class UdpServer
{
    /**
     * Option keys for the start configuration map. SO_TIME_TO_LIVE is applied only when the bind
     * address is multicast.
     */
    public static final class Configuration
    {
        public static final String SO_BROADCAST = "SO_BROADCAST";

        public static final String SO_RCVBUF = "SO_RCVBUF";

        public static final String SO_REUSEADDR = "SO_REUSEADDR";

        public static final String SO_SNDBUF = "SO_SNDBUF";

        public static final String SO_TIMEOUT = "SO_TIMEOUT";

        public static final String SO_TIME_TO_LIVE = "SO_TIME_TO_LIVE";

        public static final String SO_TRAFFIC_CLASS = "SO_TRAFFIC_CLASS";

        private Configuration()
        {
            // no-op
        }
    }

    /**
     * Datagram packet handler.
     */
    public interface IDatagramHandler
    {

        /**
         * Called on the acceptor thread, one packet at a time, so a slow handler delays the next
         * receive. The packet's data may share a buffer with earlier and later packets.
         */
        void onDatagramPacket(long timestamp, DatagramPacket datagramPacket);

        /**
         * Also called on the acceptor thread. After stop() it is no longer called, because closing
         * the socket is expected to throw.
         */
        void onException(Exception exception);

    }

    private interface IDatagramAcceptor extends Runnable
    {

        InetAddress getAddress();

        void send(DatagramPacket datagramPacket) throws IOException;

        void send(DatagramPacket... datagramPackets) throws IOException;

        void close() throws IOException;

    }

    /**
     * Inner (non-static) class so that run() can read the server's packetBuffer and packetMaxSize.
     */
    private class DatagramAcceptor implements IDatagramAcceptor
    {

        protected final DatagramSocket socket;

        private final IDatagramHandler handler;

        public DatagramAcceptor(final DatagramSocket socket, final IDatagramHandler handler)
        {
            this.socket = socket;
            this.handler = handler;
        }

        @Override
        public InetAddress getAddress()
        {
            return this.socket.getLocalAddress();
        }

        @Override
        public void send(final DatagramPacket datagramPacket) throws IOException
        {
            this.socket.send(datagramPacket);
        }

        @Override
        public void send(final DatagramPacket... datagramPackets) throws IOException
        {
            for (final DatagramPacket datagramPacket : datagramPackets)
                this.socket.send(datagramPacket);
        }

        @Override
        public void close() throws IOException
        {
            this.socket.close();
        }

        @Override
        public void run()
        {
            // Buffer settings are read when this thread starts running, so setters called
            // afterwards apply only to a later start.
            UdpServer.this.accept(this.socket, this.handler, UdpServer.this.packetBuffer, UdpServer.this.packetMaxSize);
        }

    }

    private final class MulticastAcceptor extends DatagramAcceptor implements IDatagramAcceptor
    {

        private final InetAddress group;

        /**
         * The group is joined here, before the receiving thread is started.
         */
        public MulticastAcceptor(final InetAddress group, final MulticastSocket socket, final IDatagramHandler handler) throws IOException
        {
            super(socket, handler);
            this.group = group;
            socket.joinGroup(group);
        }

        @Override
        public void close() throws IOException
        {
            // Leaving the group is attempted first; the finally block still closes the socket if
            // leaving fails.
            try
            {
                ((MulticastSocket) this.socket).leaveGroup(this.group);
            } finally {
                super.close();
            }
        }

    }

    private final String name;

    /**
     * Predefined buffer to receive packets into or {@code null} to allocate one
     */
    private byte[] packetBuffer = null;

    /**
     * Use 2048 bytes per packet by default
     */
    private int packetMaxSize = 0x800;

    /**
     * Volatile because send and getAddress read it without holding the lock. A null value means
     * not started.
     */
    private volatile IDatagramAcceptor acceptor = null;

    /**
     * Set before the socket is closed so that the receive failure it causes is not reported as an
     * error.
     */
    private volatile boolean closed = false;

    /**
     * A null logger by default, so stop() can log without a null check.
     */
    private ILogger logger = Loggers.createNullLogger();

    /**
     * Creates new instance of UDP datagram packet acceptor.
     */
    public UdpServer(final String name)
    {
        this.name = name;
    }

    /**
     * Sets packet buffer.
     *
     * @param buf
     *            the data buffer to use as storage for packages
     */
    public void setPacketBuffer(final byte[] buf)
    {
        this.packetBuffer = buf;
    }

    /**
     * Sets max packet size.
     *
     * @param max
     *            the max size of package
     */
    public void setPacketMaxSize(final int max)
    {
        this.packetMaxSize = max;
    }

    /**
     * Sets new logger.
     *
     * @param newLogger
     *            the new logger to set
     */
    public void setLogger(final ILogger newLogger)
    {
        this.logger = newLogger;
    }

    /**
     * Returns the acceptor's address or {@code null} if not bound yet or closed.
     *
     * @return the bound address or {@code null} if not bound yet or closed
     */
    public InetAddress getAddress()
    {
        final IDatagramAcceptor current = this.acceptor;
        return current == null ? null : current.getAddress();
    }

    /**
     * Returns {@code true} if this server acceptor is started.
     *
     * @return {@code true} if this server acceptor is started
     */
    public final boolean isStarted()
    {
        return this.acceptor != null;
    }

    /**
     * Starts this server acceptor.
     *
     * @param host
     *            the host name or IP address to bind to
     * @param port
     *            the port to bind to
     * @param handler
     *            the UDP datagram packet handler
     * @param configuration
     *            the overriding parameters or {@code null}
     * @throws UnknownHostException
     * @throws IOException
     */
    public void start(final String host, final int port, final IDatagramHandler handler, final Map<String, Object> configuration) throws UnknownHostException, IOException
    {
        this.start(new InetSocketAddress(InetAddress.getByName(host), port), handler, configuration);
    }

    /**
     * Starts this server acceptor.
     *
     * @param address
     *            the socket address to bind to
     * @param handler
     *            the UDP datagram packet handler
     * @param configuration
     *            the overriding parameters or {@code null}
     * @throws UnknownHostException
     * @throws IOException
     */
    public synchronized void start(final InetSocketAddress address, final IDatagramHandler handler, final Map<String, Object> configuration) throws UnknownHostException, IOException
    {
        if (this.isStarted())
            return;

        // Reset so that exceptions from the new acceptor are reported again.
        this.closed = false;

        final InetAddress ia = address.getAddress();
        if (ia.isMulticastAddress())
        {
            // Binds the port on the wildcard address, not on the group address; the group is
            // joined by the acceptor.
            final MulticastSocket serverSocket = new MulticastSocket(address.getPort());
            boolean accepted = false;
            try
            {
                // A null or empty map leaves the socket at platform defaults; checkConfiguration
                // defaults apply only when at least one key is given.
                if (configuration != null && !configuration.isEmpty())
                    configureMulticastSocket(serverSocket, checkConfiguration(configuration));

                // The acceptor is published before its thread starts, so isStarted() is true once
                // start returns.
                new Thread(this.acceptor = new MulticastAcceptor(ia, serverSocket, handler), getIOThreadName(this.name, "udp-multicast-acceptor", serverSocket)).start();
                accepted = true;
            } finally {
                if (!accepted)
                    serverSocket.close();
            }
        } else {
            // Binds immediately and throws if the address cannot be bound; nothing is published in
            // that case.
            final DatagramSocket serverSocket = new DatagramSocket(address);
            boolean accepted = false;
            try
            {
                if (configuration != null && !configuration.isEmpty())
                    configureDatagramSocket(serverSocket, checkConfiguration(configuration));

                new Thread(this.acceptor = new DatagramAcceptor(serverSocket, handler), getIOThreadName(this.name, "udp-datagram-acceptor", serverSocket)).start();
                accepted = true;
            } finally {
                if (!accepted)
                    serverSocket.close();
            }
        }
    }

    /**
     * Writes requested packet to the socket.
     *
     * @param datagramPacket
     *            the UDP datagram packet
     * @throws IOException
     *             in case of any I/O error
     */
    public void sendDatagramPacket(final DatagramPacket datagramPacket) throws IOException
    {
        final IDatagramAcceptor current = this.acceptor;
        // Packets are silently dropped while the server is not started.
        if (current == null)
            return;

        current.send(datagramPacket);
    }

    /**
     * Writes requested packets to the socket.
     *
     * @param datagramPackets
     *            the UDP datagram packets
     * @throws IOException
     *             in case of any I/O error
     */
    public void sendDatagramPackets(final DatagramPacket... datagramPackets) throws IOException
    {
        final IDatagramAcceptor current = this.acceptor;
        if (current == null)
            return;

        current.send(datagramPackets);
    }

    /**
     * Stops this server acceptor.
     */
    public synchronized void stop()
    {
        if (!this.isStarted())
            return;

        // Must precede close() so the accept loop suppresses the resulting exception.
        this.closed = true;

        try
        {
            this.acceptor.close();
        } catch (final Exception e) {
            this.logger.log(2, "Server socket close failure", e, this.getAddress());
        }

        // Cleared after close so that a later start() can create a fresh acceptor.
        this.acceptor = null;
    }

    // -------------------------------------------------------------------------------------------

    private static void configureDatagramSocket(final DatagramSocket socket, final Map<String, Object> configuration) throws IOException
    {
        // Each value is cast and unboxed, so every key must be present with the right type.
        // Callers pass the result of checkConfiguration for that reason.
        socket.setBroadcast((Boolean) configuration.get(Configuration.SO_BROADCAST));
        socket.setReceiveBufferSize((Integer) configuration.get(Configuration.SO_RCVBUF));
        socket.setReuseAddress((Boolean) configuration.get(Configuration.SO_REUSEADDR));
        socket.setSendBufferSize((Integer) configuration.get(Configuration.SO_SNDBUF));
        socket.setSoTimeout((Integer) configuration.get(Configuration.SO_TIMEOUT));
        socket.setTrafficClass((Integer) configuration.get(Configuration.SO_TRAFFIC_CLASS));
    }

    private static void configureMulticastSocket(final MulticastSocket socket, final Map<String, Object> configuration) throws IOException
    {
        configureDatagramSocket(socket, configuration);
        socket.setTimeToLive((Integer) configuration.get(Configuration.SO_TIME_TO_LIVE));
    }

    private static String getIOThreadName(final String prefix, final String name, final DatagramSocket socket)
    {
        try
        {
            return prefix + '-' + name + '-' + socket.getLocalAddress().getHostAddress() + ':' + socket.getLocalPort();
        } catch (final Exception e) {
            // ignore this exception
            return prefix + name;
        }
    }

    private void accept(final DatagramSocket socket, final IDatagramHandler handler, final byte[] packetBuffer, final int packetMaxSize)
    {
        // Receive packets one after another into the predefined buffer or a newly allocated one
        byte[] buf = packetBuffer != null ? packetBuffer : new byte[packetMaxSize << 8];
        // Each packet is received just after the previous one, so earlier packet data is not
        // overwritten until the buffer wraps.
        int offset = 0;

        // Runs until stop() closes the socket. A nonzero SO_TIMEOUT makes receive throw
        // periodically; that is reported and the loop continues.
        while (!socket.isClosed())
        {
            final DatagramPacket packet = new DatagramPacket(buf, offset, packetMaxSize);

            try
            {
                socket.receive(packet);

                final int packetLength = packet.getLength();

                // Empty datagrams are dropped without advancing the offset or calling the handler.
                if (packetLength == 0)
                    continue;

                // Taken after receive returns. nanoTime is monotonic, not wall-clock time.
                final long timestamp = System.nanoTime();
                offset += packetLength;

                // The default size 2048 gives a buffer of 2048 << 8 = 524288 bytes. With full
                // 2048-byte packets it wraps after 256 packets. A predefined buffer is reused from
                // offset 0, overwriting older packets; otherwise a new array is allocated and
                // older packets keep theirs.
                if (offset + packetMaxSize > buf.length)
                {
                    buf = packetBuffer != null ? packetBuffer : new byte[packetMaxSize << 8];
                    offset = 0;
                }

                handler.onDatagramPacket(timestamp, packet);
            } catch (final Exception e) {
                if (!this.closed && !socket.isClosed())
                    handler.onException(e);
            }
        }
    }

    /**
     * Checks properties set.
     *
     * @param properties
     *            the property set to check
     *
     * @return the checked property set with defaults applied to it
     */
    public static Map<String, Object> checkConfiguration(final Map<String, Object> properties)
    {
        // Builds a new map, empty for null input, and fills in each missing key. Defaults:
        // broadcast on, 8192-byte buffers, no reuse, timeout 0 (blocking), TTL 127, traffic class
        // 0.
        final Map<String, Object> map = properties == null ? new ArrayBasedMap<String, Object>() : new ArrayBasedMap<String, Object>(properties);

        PropertyUtils.checkProperty(map, Configuration.SO_BROADCAST, Boolean.class, true);
        PropertyUtils.checkProperty(map, Configuration.SO_RCVBUF, Integer.class, 0x2000);
        PropertyUtils.checkProperty(map, Configuration.SO_REUSEADDR, Boolean.class, false);
        PropertyUtils.checkProperty(map, Configuration.SO_SNDBUF, Integer.class, 0x2000);
        PropertyUtils.checkProperty(map, Configuration.SO_TIMEOUT, Integer.class, 0);
        PropertyUtils.checkProperty(map, Configuration.SO_TIME_TO_LIVE, Integer.class, 127);
        PropertyUtils.checkProperty(map, Configuration.SO_TRAFFIC_CLASS, Integer.class, 0);

        return map;
    }

}
