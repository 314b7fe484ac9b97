/*
 * Keeps one UdpServerManager per local address in a concurrent map; start or attachProtocol
 * creates it on first use, and each manager owns a UdpServer. Received datagrams arrive through
 * onDatagramPacket and run as tasks on the dispatcher given to start. Each task offers the packet
 * to the attached processors in array order and stops at the first one whose isSupported returns
 * non-null and whose process returns true. If none does, the unknown-protocol processor receives
 * the packet. Processors reply through a per-manager callback that writes to that manager's
 * server.
 */
package com.quanoria.uv.net.udp;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ArrayUtils;
import com.quanoria.util.PropertyUtils;
import com.quanoria.uv.net.IUdpDatagramAcceptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Default {@link com.quanoria.uv.net.IUdpDatagramAcceptor} implementation.
 */
public final class UdpDatagramAcceptor implements IUdpDatagramAcceptor {

    /**
     * Fallback for packets no attached processor finishes. It reports protocol "any", claims every
     * packet by returning it, and its process does nothing and returns true, so unmatched
     * datagrams are dropped.
     */
    private static final class DefaultUnknownProtocolProcessor implements IProtocolProcessor {

        public DefaultUnknownProtocolProcessor() {
        }

        /** @inheritDoc */
        @Override
        public String[] getProtocol() {
            return new String[] { "any" };
        }

        /** @inheritDoc */
        @Override
        public Object isSupported(final DatagramPacket packet) {
            return packet;
        }

        /** @inheritDoc */
        @Override
        public boolean process(final long timestamp, final DatagramPacket packet, final Object data) {
            return true;
        }

        /** @inheritDoc */
        @Override
        public void setCallback(final IProtocolProcessor.ICallback callback) {
        }

    }

    /**
     * Shared zero-length array for managers with no processors. detachProtocol reuses it when the
     * last processor is removed.
     */
    private static final IProtocolProcessor[] EMPTY_PROCESSORS = new IProtocolProcessor[0];
    private static final IProtocolProcessor   UNKNOWN_PROTOCOL_PROCESSOR = new DefaultUnknownProtocolProcessor();
    /**
     * Given to a processor when it is detached, replacing the manager's callback. The processor
     * then no longer holds a reference to this manager's sending callback.
     */
    private static final IProtocolProcessor.ICallback EMPTY_CALLBACK = new IProtocolProcessor.CallbackAdapter();
    private final String                      name;
    /**
     * The concurrent map lets get, getServer and isStarted read without locking. Creation of new
     * entries is serialised in createAndGet.
     */
    private final Map<InetSocketAddress, UdpServerManager> servers;
    /**
     * Starts as a null logger, and setLogger maps null to a null logger too, so this field is
     * never null.
     */
    private ILogger                           logger = Loggers.createNullLogger();

    public UdpDatagramAcceptor(final String name) {
        this.name = name;
        this.servers = new ConcurrentHashMap<InetSocketAddress, UdpServerManager>();
    }

    /** @inheritDoc */
    @Override
    public void setLogger(final ILogger logger) {
        // Only managers created after this call pass the new logger to their UdpServer; existing
        // managers keep the old one. onException always reads the current field.
        this.logger = (logger == null) ? Loggers.createNullLogger() : logger;
    }

    /** @inheritDoc */
    @Override
    public Collection<InetSocketAddress> getAddresses() {
        // Returns the map's live key view, not a copy, so it reflects managers added or cleared
        // later.
        return this.servers.keySet();
    }

    /** @inheritDoc */
    @Override
    public IServer getServer(final InetSocketAddress address) {
        return this.servers.get(address);
    }

    /** @inheritDoc */
    @Override
    public String[] getProtocols(final InetSocketAddress address) {
        final UdpServerManager manager = this.get(address);

        if (manager == null) {
            // An unknown address yields an empty array rather than null.
            return new String[0];
        }else {
            return manager.getProtocols();
        }
    }

    /** @inheritDoc */
    @Override
    public boolean isStarted(final InetSocketAddress address) {
        final UdpServerManager server = this.get(address);

        if (server == null) {
            return false;
        }else {
            return server.isStarted();
        }
    }

    /** @inheritDoc */
    @Override
    public IServer start(final InetSocketAddress address, final ExecutorService dispatcher, final Map<String, Object> parameters) throws UnknownHostException, IOException {
        // start creates the manager when it is missing, so it works whether or not protocols were
        // attached first.
        final UdpServerManager server = this.createAndGet(address);
        // "datagramPacketBuffer" defaults to null and "datagramPacketMaxSize" to 1400, and
        // configure builds the socket options. If the server is already running, the manager's
        // start returns early and these values are ignored.
        server.start((byte[])PropertyUtils.getProperty(parameters, "datagramPacketBuffer", byte[].class, null),
                (Integer)PropertyUtils.getProperty(parameters, "datagramPacketMaxSize", Integer.class, 1400),
                dispatcher,
                configure(parameters));
        return server;
    }

    /** @inheritDoc */
    @Override
    public void stop(final InetSocketAddress address) {
        final UdpServerManager server = this.get(address);

        if (server == null) {
            return;
        }

        server.stop();
    }

    /** @inheritDoc */
    @Override
    public void attachProtocol(final InetSocketAddress address, final IProtocolProcessor protocol, final boolean top) {
        // Unlike detachProtocol and setUnknownProtocol, which ignore unknown addresses, this call
        // creates the manager when it is absent.
        final UdpServerManager server = this.createAndGet(address);
        server.attachProtocol(protocol, top);
    }

    /** @inheritDoc */
    @Override
    public void detachProtocol(final InetSocketAddress address, final IProtocolProcessor protocol) {
        final UdpServerManager server = this.get(address);

        if (server == null) {
            return;
        }

        server.detachProtocol(protocol);
    }

    /** @inheritDoc */
    @Override
    public void setUnknownProtocol(final InetSocketAddress address, final IProtocolProcessor protocol) {
        // Without an earlier start or attachProtocol for the address, the call is dropped
        // silently.
        final UdpServerManager server = this.get(address);

        if (server == null) {
            return;
        }

        server.setUnknownProtocol(protocol);
    }

    /** @inheritDoc */
    @Override
    public void release() {
        // Each manager's server is stopped, then the map is emptied, so later calls for any
        // address build fresh managers.
        for (final Map.Entry<InetSocketAddress, UdpServerManager> entry : this.servers.entrySet()) {
            entry.getValue().stop();
        }

        this.servers.clear();
    }

    private UdpServerManager get(final InetSocketAddress address) {
        return this.servers.get(address);
    }

    /**
     * Synchronized so that two threads creating the same address cannot both insert a manager. The
     * check and the put run together with respect to other createAndGet calls.
     */
    private synchronized UdpServerManager createAndGet(final InetSocketAddress address) {
        UdpServerManager server = this.get(address);

        if (server != null) {
            return server;
        }

        server = new UdpServerManager(address);
        // The logger is fixed at creation; later setLogger calls do not reach this manager's
        // server.
        server.setLogger(this.logger);
        this.servers.put(address, server);

        return server;
    }

    /**
     * Returns null (no socket configuration) when parameters are null or empty, or when
     * "datagramSoEnableConfiguration" is not Boolean.TRUE; the string "true" does not count.
     * Otherwise it copies seven datagramSo* entries to SO_* names. For example,
     * {datagramSoEnableConfiguration=TRUE, datagramSoRcvBuf=65536} gives SO_RCVBUF=65536, and each
     * absent key contributes the null that parameters.get returns.
     */
    private static Map<String, Object> configure(final Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }else {
            if (!Boolean.TRUE.equals(parameters.get("datagramSoEnableConfiguration"))) {
                return null;
            }

            final Map<String, Object> params = new ArrayBasedMap<String, Object>(8);
            params.put("SO_BROADCAST", parameters.get("datagramSoBroadcast"));
            params.put("SO_RCVBUF", parameters.get("datagramSoRcvBuf"));
            params.put("SO_REUSEADDR", parameters.get("datagramSoReuseAddress"));
            params.put("SO_SNDBUF", parameters.get("datagramSoSndBuf"));
            params.put("SO_TIME_TO_LIVE", parameters.get("datagramSoTimeToLive"));
            params.put("SO_TIMEOUT", parameters.get("datagramSoTimeout"));
            params.put("SO_TRAFFIC_CLASS", parameters.get("datagramSoTrafficClass"));
            return params;
        }
    }

    /**
     * Per-address state: the UdpServer, the dispatcher, the processor array and the
     * unknown-protocol handler. The server calls back into this object for each datagram and each
     * error.
     */
    private final class UdpServerManager implements UdpServer.IDatagramHandler, IServer {

        /**
         * One callback shared by every processor attached to this manager. getAddress reports the
         * local address, and sends go through this manager's server.
         */
        private final IProtocolProcessor.ICallback callback = new IProtocolProcessor.ICallback() {

            /** @inheritDoc */
            @Override
            public InetSocketAddress getAddress() {
                return UdpServerManager.this.address;
            }

            /** @inheritDoc */
            @Override
            public void send(final DatagramPacket packet) throws IOException {
                UdpServerManager.this.server.sendDatagramPacket(packet);
            }

            /** @inheritDoc */
            @Override
            public void send(final DatagramPacket... packets) throws IOException {
                UdpServerManager.this.server.sendDatagramPackets(packets);
            }

        };

        private final InetSocketAddress address;
        private ExecutorService         dispatcher;
        private UdpServer               server;
        /**
         * A copy-on-write array. Writers replace it under the manager's lock, and readers take an
         * unlocked snapshot through the volatile read.
         */
        private volatile IProtocolProcessor[] protocols;
        private volatile IProtocolProcessor unknownProtocol;

        public UdpServerManager(final InetSocketAddress address) {
            this.dispatcher = null;
            this.server = null;
            this.protocols = null;
            this.unknownProtocol = UNKNOWN_PROTOCOL_PROCESSOR;

            this.address = address;
            // The server is created here rather than in start, so setLogger and attachProtocol can
            // use it before start.
            this.server = new UdpServer(UdpDatagramAcceptor.this.name);
            this.protocols = EMPTY_PROCESSORS;
        }

        public void setLogger(final ILogger logger) {
            this.server.setLogger(logger);
        }

        public void start(final byte[] packetBuffer, final int packetMaxSize, final ExecutorService dispatcher, final Map<String, Object> parameters) throws UnknownHostException, IOException {
            // A second start on a running server is ignored, including its dispatcher and buffer
            // arguments.
            if (this.server.isStarted()) {
                return;
            }

            this.dispatcher = dispatcher;
            this.server.setPacketBuffer(packetBuffer);
            this.server.setPacketMaxSize(packetMaxSize);
            this.server.start(this.address, this, parameters);
        }

        /** @inheritDoc */
        @Override
        public String[] getProtocols() {
            // The volatile field is read once, so the loop works on one consistent array even if a
            // processor is attached meanwhile.
            final IProtocolProcessor[] protocols = this.protocols;

            if (protocols.length == 0) {
                return new String[0];
            }

            // The TreeSet removes duplicates and sorts. If two processors both report "sip", the
            // result has one "sip", and all names come out in alphabetical order.
            final TreeSet<String> protocolNames = new TreeSet<String>();

            for (final IProtocolProcessor processor : protocols) {
                for (final String protocol : processor.getProtocol()) {
                    protocolNames.add(protocol);
                }
            }

            return protocolNames.toArray(new String[protocolNames.size()]);
        }

        /** @inheritDoc */
        @Override
        public boolean isStarted() {
            return this.server.isStarted();
        }

        /** @inheritDoc */
        @Override
        public void stop() {
            this.server.stop();
        }

        /** @inheritDoc */
        @Override
        public synchronized void attachProtocol(final IProtocolProcessor protocol, final boolean top) {
            // Duplicates are detected by identity, while detachProtocol searches by equals. When
            // the same instance is already present, nothing happens, and setCallback is not called
            // again.
            final int ndx = ArrayUtils.findIdentical(this.protocols, protocol);

            if (ndx >= 0) {
                return;
            }

            protocol.setCallback(this.callback);

            if (top) {
                // With top set, the processor goes first and is offered packets before the others.
                // For example, attaching C to [A,B] gives [C,A,B] with top and [A,B,C] without.
                this.protocols = ArrayUtils.addElementAt0Position(new IProtocolProcessor[this.protocols.length + 1], this.protocols, protocol);
            }else {
                this.protocols = ArrayUtils.addElement(new IProtocolProcessor[this.protocols.length + 1], this.protocols, protocol);
            }
        }

        /** @inheritDoc */
        @Override
        public synchronized void detachProtocol(final IProtocolProcessor protocol) {
            final int ndx = ArrayUtils.findEqual(this.protocols, protocol);

            if (ndx < 0) {
                return;
            }

            // setCallback is called on the argument, which can be an equal but distinct object
            // from the stored element.
            protocol.setCallback(EMPTY_CALLBACK);
            // Removing the only processor reuses EMPTY_PROCESSORS instead of allocating a new
            // zero-length array.
            this.protocols = (this.protocols.length == 1)
                    ? EMPTY_PROCESSORS
                    : ArrayUtils.removeIndexElement(new IProtocolProcessor[this.protocols.length - 1], this.protocols, ndx);
        }

        /** @inheritDoc */
        @Override
        public void setUnknownProtocol(final IProtocolProcessor protocol) {
            // A single volatile write without locking; the next packet task that reaches the
            // fallback reads the new handler.
            this.unknownProtocol = protocol;
        }

        /** @inheritDoc */
        @Override
        public void onDatagramPacket(final long timestamp, final DatagramPacket packet) {
            // Each datagram becomes one task on the dispatcher stored by start, so processors do
            // not run inside this handler call.
            this.dispatcher.execute(new Runnable() {

                @Override
                public void run() {
                    final IProtocolProcessor[] protocols = UdpServerManager.this.protocols;

                    // Array order is priority order. A processor whose isSupported returns
                    // non-null but whose process returns false lets the search continue to the
                    // next one.
                    for (final IProtocolProcessor protocol : protocols) {
                        final Object o = protocol.isSupported(packet);

                        if (o != null) {
                            if (protocol.process(timestamp, packet, o)) {
                                return;
                            }
                        }
                    }

                    // Reached only when no processor both claimed and finished the packet. The
                    // data argument is always null here, and the default handler simply discards
                    // the packet.
                    UdpServerManager.this.unknownProtocol.process(timestamp, packet, null);
                }

            });
        }

        /** @inheritDoc */
        @Override
        public void onException(final Exception e) {
            // Server errors are only logged, at level 2, through the acceptor's current logger,
            // with this manager's address attached.
            UdpDatagramAcceptor.this.logger.log(2, "Exception thrown during UDP packet processing", e, this.address);
        }

    }

}
