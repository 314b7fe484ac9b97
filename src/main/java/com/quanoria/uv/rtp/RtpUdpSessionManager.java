/*
 * Builds and parses RTSP Transport header strings, and creates RTP, RTCP and plain UDP sessions
 * that run either over interleaved RTSP channels or over UDP transport layers. For unicast RTP
 * over UDP, layers are grouped by local socket address. Each group holds one underlying layer and
 * hands out wrappers, and incoming datagrams go to a wrapper's listener by SSRC first, then by
 * source address, then to a single catch-all. Multicast and plain UDP sessions get their own
 * unshared layers. All layers use the acceptor and dispatcher built in the constructor, and
 * release() shuts both down.
 */
package com.quanoria.uv.rtp;

import com.quanoria.Value;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.Executors;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.net.IUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.NoReleaseUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.net.udp.protocol.RtcpProtocolProcessor;
import com.quanoria.uv.net.udp.protocol.RtpProtocolProcessor;
import com.quanoria.uv.net.udp.protocol.UdpProtocolProcessor;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.protocol.transport.AbstractUdpTransportLayer;
import com.quanoria.uv.rtp.session.MulticastReceiverRtpSession;
import com.quanoria.uv.rtp.session.MulticastReceiverUdpSession;
import com.quanoria.uv.rtp.session.MulticastSenderRtpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverRtpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverUdpSession;
import com.quanoria.uv.rtp.session.UnicastSenderRtpSession;
import com.quanoria.uv.rtp.support.Codec;
import com.quanoria.uv.rtp.transport.TransportLayerRtspInterleavedBinaryDataHandler;
import com.quanoria.uv.rtsp.RtspConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Instances hold the shared acceptor, the dispatcher and the per-local-address managers. The
 * static helpers only work on strings and maps and need no instance.
 */
public final class RtpUdpSessionManager {

    /**
     * Profile and mode tokens that are both written into Transport values and searched for in
     * them. The profile checks elsewhere compare against upper-cased text, and the mode checks
     * compare against lower-cased text.
     */
    public static final String RTP_AVP_TCP = "RTP/AVP/TCP";
    public static final String RTP_AVP = "RTP/AVP";
    public static final String MP2T_H2221_UDP = "MP2T/H2221/UDP";
    public static final String INTERLEAVED = "interleaved=";
    public static final String UNICAST = "unicast";
    public static final String MULTICAST = "multicast";

    private static final String SEMICOLON = ";";
    private static final String DESTINATION = "destination";
    private static final String PORT = "port";
    private static final String SERVER_PORT = "server_port";
    private static final String SSRC = "ssrc";

    /**
     * Zero stands for "not known" for both ports and SSRCs. This is why passing UNKNOWN_PORT where
     * an SSRC is expected selects the unshared, unmanaged layer path.
     */
    private static final int UNKNOWN_PORT = 0;
    private static final int UNKNOWN_SSRC = 0;

    /**
     * Always yields a unicast value, because the address is null. The profile is never read on
     * this path, so passing null for it is harmless.
     */
    public static String createTransport(final int port) {
        return createTransport(null, null, port);
    }

    public static String createTransport(final String profile, final String address,
            final int port) {
        if (address == null) { // unicast
            return isRtpTcpUnicastTransport(port) ? createRtpTcpUnicastTransport(port)
                    : createRtpUdpUnicastTransport(port);
        } else { // multicast
            // Fixed time-to-live written into every multicast Transport value built here.
            final int ttl = 127;
            return profile.startsWith(RTP_AVP) ? createRtpUdpMulticastTransport(address, port,
                    ttl) : createUdpMulticastTransport(profile, address, port, ttl);
        }
    }

    /**
     * Port values below 255 are taken as interleaved channel ids rather than UDP ports. For
     * example, 2 selects TCP and 5000 selects UDP.
     */
    public static boolean isRtpTcpUnicastTransport(final int port) {
        return port < 0xff;
    }

    /**
     * Pairs the RTP channel with the next channel for RTCP. For example, 0 gives
     * "RTP/AVP/TCP;unicast;interleaved=0-1".
     */
    public static String createRtpTcpUnicastTransport(final int channelId) {
        return RTP_AVP_TCP + SEMICOLON + UNICAST + SEMICOLON + INTERLEAVED + channelId + "-"
                + (channelId + 1);
    }

    /**
     * Pairs the RTP port with the next port for RTCP. For example, 5000 gives
     * "RTP/AVP;unicast;client_port=5000-5001".
     */
    public static String createRtpUdpUnicastTransport(final int port) {
        return RTP_AVP + SEMICOLON + UNICAST + SEMICOLON + "client_port=" + port + "-"
                + (port + 1);
    }

    /**
     * Unlike createUdpMulticastTransport, the port here is written as an RTP/RTCP pair,
     * port-(port+1).
     */
    public static String createRtpUdpMulticastTransport(final String address, final int port,
            final int ttl) {
        // An empty or wildcard address leaves out destination, port and ttl, and writes only the
        // profile and mode.
        if (isZeroAddress(address)) {
            return RTP_AVP + SEMICOLON + MULTICAST;
        } else {
            return RTP_AVP + SEMICOLON + MULTICAST + SEMICOLON + DESTINATION + "=" + address
                    + SEMICOLON + PORT + "=" + port + "-" + (port + 1) + SEMICOLON + "ttl=" + ttl;
        }
    }

    /**
     * Used for profiles that are not RTP/AVP. Only a single port is written, because no RTCP port
     * goes with it.
     */
    public static String createUdpMulticastTransport(final String profile, final String address,
            final int port, final int ttl) {
        if (isZeroAddress(address)) {
            return profile + SEMICOLON + MULTICAST;
        } else {
            return profile + SEMICOLON + MULTICAST + SEMICOLON + DESTINATION + "=" + address
                    + SEMICOLON + PORT + "=" + port + SEMICOLON + "ttl=" + ttl;
        }
    }

    public static boolean isZeroAddress(final String address) {
        return "".equals(address) || "0.0.0.0".equals(address);
    }

    /**
     * A case-insensitive substring test, so the token matches anywhere in the value, not only as a
     * whole parameter.
     */
    public static boolean isUnicastTransport(final String transport) {
        return transport.toLowerCase().indexOf(UNICAST) >= 0;
    }

    public static boolean isMulticastTransport(final String transport) {
        return transport.toLowerCase().indexOf(MULTICAST) >= 0;
    }

    /**
     * Also true for "RTP/AVP/TCP", because that value starts with "RTP/AVP".
     */
    public static boolean isRtpSession(final String transport) {
        return transport.toUpperCase().startsWith(RTP_AVP);
    }

    /**
     * Splits the value on semicolons. Keys are lower-cased but values keep their case, and a
     * parameter without '=' is stored with a null value. For example,
     * "RTP/AVP;unicast;server_port=6970-6971" gives {"rtp/avp"=null, "unicast"=null,
     * "server_port"="6970-6971"}.
     */
    public static Map<String, String> parseTransport(final String transport) {
        final Map<String, String> parameters = new ArrayBasedMap<String, String>();
        for (final String property : transport.split(SEMICOLON)) {
            // Only the first '=' splits a parameter, so any later '=' stays part of the value.
            final int equalReference = property.indexOf('=');
            if (equalReference < 0) {
                parameters.put(property.toLowerCase(), null);
            } else {
                parameters
                        .put(property.substring(0, equalReference).toLowerCase(),
                                property.substring(equalReference + 1));
            }
        }
        return parameters;
    }

    /**
     * The raw "ssrc" value, or null when it is missing, is handed to Value.parseHexInt together
     * with the caller's default. The unicast session factories pass UNKNOWN_SSRC as that default.
     */
    public static int getTransportSsrc(final Map<String, String> transportHeaderParameters,
            final int defaultValue) {
        return Value.parseHexInt(transportHeaderParameters.get(SSRC), defaultValue);
    }

    /**
     * Takes only the part before the first dash as the port, so "6970-6971" gives 6970. A null
     * endpoint, a non-numeric port or an out-of-range port throws inside the try, and the default
     * port is then used instead. Constructing the address from a host name may trigger a name
     * lookup.
     */
    public static InetSocketAddress getAddress(final String defaultAddres,
            final String endpointValue, final int defaultPort) {
        try {
            final int dashIndex = endpointValue.indexOf('-');
            final int port = Integer
                    .parseInt(dashIndex < 0 ? endpointValue : endpointValue
                            .substring(0, dashIndex));
            return new InetSocketAddress(defaultAddres, port);
        } catch (final Exception e) {
            return new InetSocketAddress(defaultAddres, defaultPort);
        }
    }

    /**
     * The destination parameter overrides the default address. The port comes from the "port"
     * parameter through getAddress, so a missing port gives defaultPort.
     */
    public static InetSocketAddress getMulticastAddress(
            final Map<String, String> transportHeaderParameters, final String defaultAddress,
            final int defaultPort) {
        String address = transportHeaderParameters.get(DESTINATION);
        if (address == null) {
            address = defaultAddress;
        }
        return getAddress(address, transportHeaderParameters.get(PORT), defaultPort);
    }

    /**
     * Shares one underlying RTP or RTCP layer on a single local address among many wrapper layers.
     * It demultiplexes incoming datagrams to the wrappers' listeners. The shared layer is created
     * lazily by the first create call, and that call's protocol and parameters are the ones it
     * keeps. The shared layer is closed once the last wrapper has removed its listener.
     */
    private final class RtpRtcpUnicastManager {

        /**
         * Installed as the only listener on the shared layer. The SSRC-keyed map is consulted
         * first, then the source-address map, then the catch-all listener. A datagram that matches
         * none of these is dropped without notice.
         */
        private class UdpTransportLayerListener implements IUdpTransportLayer.IListener {

            public UdpTransportLayerListener() {
            }

            /**
             * The base class always returns the unknown SSRC. Only the RTP and RTCP subclasses are
             * ever connected, and they read the SSRC from the packet.
             */
            protected int getSsrc(final DatagramPacket datagramPacket) {
                return UNKNOWN_SSRC;
            }

            @Override
            public void onDatagramPacket(final long nanoTime, final DatagramPacket dgrmPkt) {
                final int ssrc = this.getSsrc(dgrmPkt);

                // An SSRC read as 0 finds an entry only if some wrapper registered under 0.
                // Otherwise lookup falls through to the address map, keyed by the datagram's full
                // source IP and port.
                IUdpTransportLayer.IListener listener = ssrcListeners.get(ssrc);
                if (listener == null) { // SSRC has not been learned yet
                    listener = addressListeners.get(dgrmPkt.getSocketAddress());
                    if (listener == null) { // address has not been learned yet
                        listener = unknownListener;
                    }
                    if (listener == null) { // no listener at all
                        return;
                    }
                }

                // dispatch packet
                listener.onDatagramPacket(nanoTime, dgrmPkt);
            }
        }

        /**
         * Reads the SSRC from the RTP header, so packets from a sender whose SSRC is registered
         * reach that sender's listener.
         */
        private final class RtpSsrcTransportLayerListener extends UdpTransportLayerListener
                implements IUdpTransportLayer.IListener {

            public RtpSsrcTransportLayerListener() {
                super();
            }

            @Override
            protected int getSsrc(final DatagramPacket datagramPacket) {
                return Codec.readRtpPacketSsrc(datagramPacket);
            }
        }

        /**
         * Reads the SSRC from the RTCP packet instead of the RTP header. This is chosen when the
         * shared layer's protocol is anything other than "rtp".
         */
        private final class RtcpSsrcTransportLayerListener extends UdpTransportLayerListener
                implements IUdpTransportLayer.IListener {

            public RtcpSsrcTransportLayerListener() {
                super();
            }

            @Override
            protected int getSsrc(final DatagramPacket datagramPacket) {
                return Codec.readRtcpPacketSsrc(datagramPacket);
            }
        }

        /**
         * A wrapper around the shared layer that reports that layer's protocol, parameters and
         * connection state. It counts its own written bytes through the inherited
         * addWrittenPacket.
         */
        private class UdpTransportLayer extends AbstractUdpTransportLayer {

            private final IUdpTransportLayer udpTransportLayer;

            public UdpTransportLayer(final IUdpTransportLayer udpTransportLayer) {
                super(udpTransportLayer.getProtocol(), udpTransportLayer.parameters());
                this.udpTransportLayer = udpTransportLayer;
            }

            @Override
            public boolean isConnected() {
                return this.udpTransportLayer.isConnected();
            }

            /**
             * The listener passed in is never given to the shared layer. The shared layer is
             * connected once, with a demultiplexing listener, and subclasses then register the
             * caller's listener in the manager's maps. Calls made after the shared layer is
             * already connected do nothing here.
             */
            @Override
            public void connect(final IUdpTransportLayer.IListener listener) throws IOException {
                if (!this.isConnected()) {
                    // The protocol string of the shared layer, not of the wrapper, decides how
                    // SSRCs are read. With a shared local port, both wrappers therefore use
                    // whichever protocol was created first.
                    if ("rtp".equals(this.udpTransportLayer.getProtocol())) {
                        this.udpTransportLayer.connect(new RtpSsrcTransportLayerListener());
                    } else {
                        this.udpTransportLayer.connect(new RtcpSsrcTransportLayerListener());
                    }
                }
            }

            /**
             * Bytes are counted only after the send returns. A send that throws IOException is
             * therefore not counted.
             */
            @Override
            public void sendDatagramPacket(final DatagramPacket packet) throws IOException {
                this.udpTransportLayer.sendDatagramPacket(packet);
                addWrittenPacket(packet.getLength());
            }

            @Override
            public void sendDatagramPackets(final DatagramPacket... packets) throws IOException {
                this.udpTransportLayer.sendDatagramPackets(packets);
                for (final DatagramPacket packet : packets) {
                    addWrittenPacket(packet.getLength());
                }
            }

            /**
             * Closes the shared layer outright. Every wrapper type actually created overrides this
             * to unregister first and close the shared layer only when it is no longer used.
             */
            @Override
            public void close() {
                this.udpTransportLayer.close();
            }

            /**
             * The shared layer stays open while any address listener, SSRC listener or catch-all
             * listener is still registered. Once all three are empty, the layer is closed.
             */
            protected final void closeIfNoListeners() {
                if (!addressListeners.isEmpty()) {
                    return;
                }
                if (!ssrcListeners.isEmpty()) {
                    return;
                }
                if (unknownListener != null) {
                    return;
                }
                this.udpTransportLayer.close();
            }
        }

        /**
         * Receives the datagrams whose source socket address equals the given remote address. This
         * is used when the SSRC is unknown but the remote address is known.
         */
        private final class AddressUdpTransportLayer extends UdpTransportLayer {

            private final InetSocketAddress address;

            public AddressUdpTransportLayer(final IUdpTransportLayer udpTransportLayer,
                    final InetSocketAddress address) {
                super(udpTransportLayer);
                this.address = address;
            }

            /**
             * Registers only after super.connect returns, so a failed connect leaves no entry. A
             * second wrapper for the same address replaces the first one's listener.
             */
            @Override
            public void connect(final IUdpTransportLayer.IListener listener) throws IOException {
                super.connect(listener);

                addressListeners.put(this.address, listener);
            }

            /**
             * The entry must be removed before closeIfNoListeners runs, so that it sees this
             * wrapper as gone.
             */
            @Override
            public void close() {
                addressListeners.remove(this.address);
                this.closeIfNoListeners();
            }
        }

        /**
         * Receives datagrams by the SSRC read from each packet, whatever their source address.
         */
        private final class SsrcUdpTransportLayer extends UdpTransportLayer {

            private final int ssrc;

            public SsrcUdpTransportLayer(final IUdpTransportLayer udpTransportLayer,
                    final int ssrc) {
                super(udpTransportLayer);
                this.ssrc = ssrc;
            }

            @Override
            public void connect(final IUdpTransportLayer.IListener listener) throws IOException {
                super.connect(listener);

                ssrcListeners.put(this.ssrc, listener);
            }

            @Override
            public void close() {
                ssrcListeners.remove(this.ssrc);
                this.closeIfNoListeners();
            }
        }

        /**
         * The catch-all for datagrams matched by neither an SSRC nor an address. A manager allows
         * at most one of these to be connected at a time.
         */
        private final class UnknownUdpTransportLayer extends UdpTransportLayer {

            public UnknownUdpTransportLayer(final IUdpTransportLayer udpTransportLayer) {
                super(udpTransportLayer);
            }

            /**
             * The check comes after super.connect, so a rejected second catch-all still leaves the
             * shared layer connected.
             */
            @Override
            public void connect(final IUdpTransportLayer.IListener listener) throws IOException {
                super.connect(listener);

                if (unknownListener != null) { // more than one "unknown" transport layer is active
                    throw new IOException("Too many 'unknown' listeners on transport layer");
                }
                unknownListener = listener;
            }

            /**
             * Clears the catch-all slot and then closes the shared layer if nothing else is
             * registered.
             */
            @Override
            public void close() {
                unknownListener = null;
                this.closeIfNoListeners();
            }
        }

        /** Maps SSRC to IListener. */
        private final Map<Integer, IUdpTransportLayer.IListener> ssrcListeners = new ConcurrentHashMap<Integer, IUdpTransportLayer.IListener>();

        /** Maps address to IListener. */
        private final Map<InetSocketAddress, IUdpTransportLayer.IListener> addressListeners = new ConcurrentHashMap<InetSocketAddress, IUdpTransportLayer.IListener>();

        /** IListener for yet unknown SSRC and address. */
        private IUdpTransportLayer.IListener unknownListener = null;

        /**
         * The local socket address the shared layer binds to. It is also the key this manager is
         * stored under in the outer managers map.
         */
        private final InetSocketAddress address;

        /**
         * Created by the first create call and reused by all later calls. Parameters passed to
         * later calls are ignored for the shared layer and only reach the wrapper through the
         * layer's parameters().
         */
        private IUdpTransportLayer transportLayer = null;

        public RtpRtcpUnicastManager(final InetSocketAddress address) {
            this.address = address;
        }

        /**
         * Passes UNKNOWN_PORT, which is 0, as the SSRC to the outer method. That makes the outer
         * method build an unshared "rtp" layer instead of looking up a manager again.
         */
        private IUdpTransportLayer createRtpTransportLayer(
                final Map<String, Object> parameters, final int ssrc) {
            if (this.transportLayer == null) { // not known before
                this.transportLayer = RtpUdpSessionManager.this.createRtpTransportLayer(
                        this.address, parameters, UNKNOWN_PORT);
            }
            return new SsrcUdpTransportLayer(this.transportLayer, ssrc);
        }

        private IUdpTransportLayer createRtpTransportLayer(
                final Map<String, Object> parameters, final InetSocketAddress address) {
            if (this.transportLayer == null) { // not known before
                this.transportLayer = RtpUdpSessionManager.this.createRtpTransportLayer(
                        this.address, parameters, UNKNOWN_PORT);
            }
            // A null remote address gives the catch-all wrapper, and any other address gives an
            // address-keyed wrapper.
            return address == null ? new UnknownUdpTransportLayer(this.transportLayer)
                    : new AddressUdpTransportLayer(this.transportLayer, address);
        }

        /**
         * Same pattern as the RTP variant, except that a shared layer created here carries the
         * "rtcp" protocol and uses RTCP SSRC reading.
         */
        private IUdpTransportLayer createRtcpTransportLayer(
                final Map<String, Object> parameters, final int ssrc) {
            if (this.transportLayer == null) { // not known before
                this.transportLayer = RtpUdpSessionManager.this.createRtcpTransportLayer(
                        this.address, parameters, UNKNOWN_PORT);
            }
            return new SsrcUdpTransportLayer(this.transportLayer, ssrc);
        }

        /**
         * If the RTP variant already created this manager's shared layer, as happens with a shared
         * local port, this reuses the "rtp" layer instead of creating an RTCP one.
         */
        private IUdpTransportLayer createRtcpTransportLayer(
                final Map<String, Object> parameters, final InetSocketAddress address) {
            if (this.transportLayer == null) { // not known before
                this.transportLayer = RtpUdpSessionManager.this.createRtcpTransportLayer(
                        this.address, parameters, UNKNOWN_PORT);
            }
            return address == null ? new UnknownUdpTransportLayer(this.transportLayer)
                    : new AddressUdpTransportLayer(this.transportLayer, address);
        }
    }

    /**
     * Stateless-looking processors shared by every layer these factories build. A layer is given
     * the one matching its protocol name.
     */
    private static final IUdpDatagramAcceptor.IProtocolProcessor RTCP_PROTOCOL_PROCESSOR = new RtcpProtocolProcessor();
    private static final IUdpDatagramAcceptor.IProtocolProcessor RTP_PROTOCOL_PROCESSOR = new RtpProtocolProcessor();
    private static final IUdpDatagramAcceptor.IProtocolProcessor UDP_PROTOCOL_PROCESSOR = new UdpProtocolProcessor();

    /**
     * One manager per local socket address, for unicast RTP and RTCP. Entries are added under the
     * synchronized create methods.
     */
    private final Map<InetSocketAddress, RtpRtcpUnicastManager> managers = new ConcurrentHashMap<InetSocketAddress, RtpRtcpUnicastManager>();

    /**
     * Maximum datagram size put into every transport layer's parameters, the length each received
     * datagram is read with: 1472 bytes, what a sender on a 1500-byte Ethernet MTU makes (less 20
     * for IPv4 and 8 for UDP). What the sessions send keeps their own 1400-byte limit.
     */
    private int packetMaxSize = 1472;
    /**
     * Used by every transport layer created here and released by release(). It is never null after
     * construction.
     */
    private IUdpDatagramAcceptor acceptor = null;
    private ExecutorService dispatcher = null;

    public RtpUdpSessionManager(final String serviceName) {
        this(serviceName, null);
    }

    public RtpUdpSessionManager(final String serviceName, final IUdpDatagramAcceptor acceptor) {
        this(serviceName, acceptor, null);
    }

    /**
     * A caller-supplied acceptor or executor is wrapped rather than used directly, so release()
     * acts on the wrappers. When none is supplied, a new acceptor and a single-thread executor
     * named after the service are created.
     */
    public RtpUdpSessionManager(final String serviceName, final IUdpDatagramAcceptor acceptor,
            final ExecutorService dispatcher) {
        this.acceptor = acceptor == null ? new UdpDatagramAcceptor(serviceName)
                : new NoReleaseUdpDatagramAcceptor(acceptor);
        this.dispatcher = dispatcher == null ? Executors
                .newSingleThreadExecutor(com.quanoria.Thread.createThreadFactory(serviceName,
                        "udp-datagram-dispatcher")) : Executors.newNoShutdownExecutor(dispatcher);
    }

    public IUdpDatagramAcceptor getAcceptor() {
        return this.acceptor;
    }

    /**
     * Chooses the transport by the value's prefix. "RTP/AVP/TCP" uses interleaved channels on the
     * RTSP connection, and anything else uses UDP. args[0] must be the RtspConnection, and a value
     * of any other type fails the cast.
     */
    public UnicastReceiverRtpSession createUnicastReceiverRtpSession(final MediaTrackInfo info,
            final int udpPort, final String transport, final Map<String, Object> parameters,
            final byte[] packetBuffer, final Object... args) {
        // TCP is tested before anything else because "RTP/AVP/TCP" also starts with "RTP/AVP".
        if (transport.toUpperCase().startsWith(RTP_AVP_TCP)) { // no UDP
            final int fromIndex = transport.indexOf(INTERLEAVED);
            if (fromIndex < 0) {
                throw new IllegalArgumentException("Unsupported transport: " + transport);
            }
            // endIndex marks the end of the interleaved parameter, which is either the next
            // semicolon or the end of the string.
            final int semicolonIndex = transport.indexOf(';', fromIndex);
            final int endIndex = semicolonIndex < 0 ? transport.length() : semicolonIndex;

            // The dash is searched for only inside the interleaved parameter, so a dash in a later
            // parameter is not taken as the channel separator.
            final int dashIndex = transport.substring(0, endIndex).indexOf('-',
                    fromIndex + INTERLEAVED.length());

            // For "interleaved=2-3" the channels are 2 and 3. For "interleaved=4" they are 4 and
            // 5. 0 is passed as the default for the RTP channel and rtp+1 as the default for the
            // RTCP channel.
            final int rtpChannelId = Value.parseDecInt(dashIndex < 0 ? transport
                    .substring(fromIndex + INTERLEAVED.length(), endIndex) : transport.substring(fromIndex
                    + INTERLEAVED.length(), dashIndex), 0);
            final int rtcpChannelId = dashIndex < 0 ? rtpChannelId + 1 : Value.parseDecInt(transport
                    .substring(dashIndex + 1, endIndex), rtpChannelId + 1);

            // transport=args[0], channel=rtpChannelId
            final TransportLayerRtspInterleavedBinaryDataHandler bdh = new TransportLayerRtspInterleavedBinaryDataHandler(
                    (RtspConnection) args[0], rtpChannelId);
            // transport=args[0], channel=rtcpChannelId
            final TransportLayerRtspInterleavedBinaryDataHandler rtcpBdh = new TransportLayerRtspInterleavedBinaryDataHandler(
                    (RtspConnection) args[0], rtcpChannelId);

            return new UnicastReceiverRtpSession(info, bdh, rtcpBdh);
        } else { // UDP
            // The server_port is read against the RTSP URL's host. A missing or unparseable
            // server_port gives port 0, which the called overload treats as unknown.
            final Map<String, String> transportProperties = parseTransport(transport);
            return this.createUnicastReceiverRtpSession(
                    info,
                    udpPort,
                    getAddress(((RtspConnection) args[0]).getUrlInfo().host, transportProperties
                            .get(SERVER_PORT), UNKNOWN_PORT), parameters, packetBuffer,
                    getTransportSsrc(transportProperties, UNKNOWN_SSRC), args);
        }
    }

    /**
     * RTCP uses the next port on both sides. For example, local port 5000 with remote host:6970
     * gives local 5000/5001 and remote 6970/6971. A null remote leaves both remotes null.
     */
    public UnicastReceiverRtpSession createUnicastReceiverRtpSession(final MediaTrackInfo info,
            final int localPort, final InetSocketAddress remoteAddress,
            final Map<String, Object> parameters, final byte[] packetBuffer, final int ssrc,
            final Object... args) {
        return this.createUnicastReceiverRtpSession(info, new InetSocketAddress(localPort),
                new InetSocketAddress(localPort + 1), remoteAddress, (remoteAddress == null ? null
                : new InetSocketAddress(remoteAddress.getAddress(), remoteAddress.getPort() + 1)),
                parameters, packetBuffer, ssrc, args);
    }

    /**
     * RTP and RTCP use the same local and remote address, so both go through one manager and one
     * shared layer.
     */
    public UnicastReceiverRtpSession createUnicastReceiverRtpSessionWithPortShare(
            final MediaTrackInfo info, final int localPort, final InetSocketAddress remoteAddress,
            final Map<String, Object> parameters, final byte[] packetBuffer, final int ssrc,
            final Object... args) {
        final InetSocketAddress localAddress = new InetSocketAddress(localPort);
        return this.createUnicastReceiverRtpSession(info, localAddress, localAddress,
                remoteAddress, remoteAddress, parameters, packetBuffer, ssrc, args);
    }

    /**
     * The RTP layer gets the caller's parameters plus the packet buffer, while the RTCP layer gets
     * only the maximum size. Whichever mode is used, both layers come from a per-local-address
     * manager.
     */
    public UnicastReceiverRtpSession createUnicastReceiverRtpSession(final MediaTrackInfo info,
            final InetSocketAddress localRtpAddress, final InetSocketAddress localRtcpAddress,
            InetSocketAddress remoteRtpAddress, InetSocketAddress remoteRtcpAddress,
            final Map<String, Object> parameters, final byte[] packetBuffer, final int ssrc,
            final Object... args) {
        IUdpTransportLayer rtpTransportLayer = null;
        IUdpTransportLayer rtcpTransportLayer = null;

        // An unknown remote port (0) leaves the remotes unknown, so the catch-all takes the
        // datagrams.
        if (remoteRtpAddress != null && remoteRtpAddress.getPort() == UNKNOWN_PORT) {
            remoteRtpAddress = null;
            remoteRtcpAddress = null;
        }

        // With no SSRC, datagrams are keyed by remote address, or go to the catch-all when the
        // remote is null. With an SSRC, they are keyed by that SSRC, and the remote addresses only
        // reach the session.
        if (ssrc == UNKNOWN_SSRC) {
            rtpTransportLayer = this.createRtpTransportLayer(localRtpAddress,
                    createTransportLayerParameters(parameters, packetBuffer), remoteRtpAddress);
            rtcpTransportLayer = this.createRtcpTransportLayer(localRtcpAddress,
                    createTransportLayerParameters(), remoteRtcpAddress);
        } else {
            rtpTransportLayer = this.createRtpTransportLayer(localRtpAddress,
                    createTransportLayerParameters(parameters, packetBuffer), ssrc);
            rtcpTransportLayer = this.createRtcpTransportLayer(localRtcpAddress,
                    createTransportLayerParameters(), ssrc);
        }

        // An ephemeral local RTP port, 0, makes the session get null remotes, even when the
        // wrappers were keyed by address.
        if (localRtpAddress.getPort() == 0) {
            remoteRtpAddress = null;
            remoteRtcpAddress = null;
        }

        return new UnicastReceiverRtpSession(info, remoteRtpAddress, rtpTransportLayer,
                remoteRtcpAddress, rtcpTransportLayer);
    }

    /**
     * A multicast group gets unshared layers, RTP on the group port and RTCP on port+1. For
     * example, port 5004 gives RTCP on 5005.
     */
    public MulticastReceiverRtpSession createMulticastReceiverRtpSession(
            final MediaTrackInfo info, final InetSocketAddress multicastAddress,
            final Map<String, Object> parameters, final byte[] packetBuffer, final Object... args) {
        // UNKNOWN_SSRC selects the unshared-layer branch, so no manager is involved and the
        // address is not added to managers.
        final IUdpTransportLayer rtpTransportLayer = this.createRtpTransportLayer(
                new InetSocketAddress(multicastAddress.getAddress(), multicastAddress.getPort()),
                createTransportLayerParameters(parameters, packetBuffer), UNKNOWN_SSRC);
        final IUdpTransportLayer rtcpTransportLayer = this.createRtcpTransportLayer(
                new InetSocketAddress(multicastAddress.getAddress(), multicastAddress.getPort() + 1),
                createTransportLayerParameters(), UNKNOWN_SSRC);

        return new MulticastReceiverRtpSession(info, rtpTransportLayer, rtcpTransportLayer);
    }

    public MulticastSenderRtpSession createMulticastSenderRtpSession(
            final MediaTrackInfo info, final InetSocketAddress multicastAddress,
            final Map<String, Object> parameters, final byte[] packetBuffer, final Object... args) {
        // As the receiver: plain layers on the group address, RTP to the group port and RTCP to
        // port+1. A unicast address (a receiver on this host holds that port) is sent to from an
        // ephemeral local port instead.
        final boolean multicast = multicastAddress.getAddress().isMulticastAddress();
        final IUdpTransportLayer rtpTransportLayer = this.createRtpTransportLayer(
                multicast ? multicastAddress : new InetSocketAddress(0),
                createTransportLayerParameters(parameters, packetBuffer), UNKNOWN_SSRC);
        // The RTCP destination is always port+1 of the given address, whether or not that address
        // is a multicast group.
        final InetSocketAddress rtcpAddress = new InetSocketAddress(multicastAddress.getAddress(), multicastAddress.getPort() + 1);
        final IUdpTransportLayer rtcpTransportLayer = this.createRtcpTransportLayer(
                multicast ? rtcpAddress : new InetSocketAddress(0),
                createTransportLayerParameters(), UNKNOWN_SSRC);

        return new MulticastSenderRtpSession(info, multicastAddress, rtpTransportLayer, rtcpAddress, rtcpTransportLayer);
    }

    /**
     * A plain "udp" layer bound to the given local port on the wildcard address, with the caller's
     * parameters, the buffer and the maximum size.
     */
    public UnicastReceiverUdpSession createUnicastReceiverUdpSession(final MediaTrackInfo info,
            final int localPort, final Map<String, Object> parameters, final byte[] packetBuffer,
            final Object... args) {
        final IUdpTransportLayer udpTransportLayer = this.createUdpTransportLayer(
                new InetSocketAddress(localPort),
                createTransportLayerParameters(parameters, packetBuffer));
        return new UnicastReceiverUdpSession(info, udpTransportLayer);
    }

    /**
     * Binds the single "udp" layer directly to the group address and port. No RTCP companion is
     * created.
     */
    public MulticastReceiverUdpSession createMulticastReceiverUdpSession(final MediaTrackInfo info,
            final InetSocketAddress multicastAddress, final Map<String, Object> parameters,
            final byte[] packetBuffer, final Object... args) {
        final IUdpTransportLayer udpTransportLayer = this.createUdpTransportLayer(multicastAddress,
                createTransportLayerParameters(parameters, packetBuffer));
        return new MulticastReceiverUdpSession(info, udpTransportLayer);
    }

    /**
     * Same transport parsing and args[0] precondition as the receiver factory. In the UDP branch,
     * the local ports are udpPort for RTP and udpPort+1 for RTCP, and no packet buffer is put into
     * the RTP parameters.
     */
    public UnicastSenderRtpSession createUnicastSenderRtpSession(final MediaTrackInfo info,
            final int udpPort, final String transport, final Map<String, Object> parameters,
            final Object... args) {
        // Identical interleaved parsing. For example, "interleaved=0-1" gives an RTP channel of 0
        // and an RTCP channel of 1.
        if (transport.toUpperCase().startsWith(RTP_AVP_TCP)) { // no UDP
            final int fromIndex = transport.indexOf(INTERLEAVED);
            if (fromIndex < 0) {
                throw new IllegalArgumentException("Unsupported transport: " + transport);
            }
            final int semicolonIndex = transport.indexOf(';', fromIndex);
            final int endIndex = semicolonIndex < 0 ? transport.length() : semicolonIndex;

            final int dashIndex = transport.substring(0, endIndex).indexOf('-',
                    fromIndex + INTERLEAVED.length());

            final int rtpChannelId = Value.parseDecInt(dashIndex < 0 ? transport
                    .substring(fromIndex + INTERLEAVED.length(), endIndex) : transport.substring(fromIndex
                    + INTERLEAVED.length(), dashIndex), 0);
            final int rtcpChannelId = dashIndex < 0 ? rtpChannelId + 1 : Value.parseDecInt(transport
                    .substring(dashIndex + 1, endIndex), rtpChannelId + 1);

            // transport=args[0], channel=rtpChannelId
            final TransportLayerRtspInterleavedBinaryDataHandler bdh = new TransportLayerRtspInterleavedBinaryDataHandler(
                    (RtspConnection) args[0], rtpChannelId);
            // transport=args[0], channel=rtcpChannelId
            final TransportLayerRtspInterleavedBinaryDataHandler rtcpBdh = new TransportLayerRtspInterleavedBinaryDataHandler(
                    (RtspConnection) args[0], rtcpChannelId);

            return new UnicastSenderRtpSession(info, bdh, rtcpBdh);
        } else { // UDP
            final Map<String, String> transportProperties = parseTransport(transport);
            // A missing ssrc parameter gives UNKNOWN_SSRC, and the layers are then keyed by
            // address instead of by SSRC.
            final int ssrc = getTransportSsrc(transportProperties, UNKNOWN_SSRC);
            final UrlInfo urlInfo = ((RtspConnection) args[0]).getUrlInfo();
            final InetSocketAddress rtpAddress = getAddress(urlInfo.host, transportProperties
                    .get(SERVER_PORT), UNKNOWN_PORT);
            // When server_port is missing, rtpAddress has port 0: both remotes are then unknown,
            // so the catch-all takes the datagrams.
            final InetSocketAddress rtcpAddress = rtpAddress.getPort() == UNKNOWN_PORT ? null
                    : new InetSocketAddress(rtpAddress.getAddress(), rtpAddress.getPort() + 1);

            IUdpTransportLayer rtpTransportLayer = null;
            IUdpTransportLayer rtcpTransportLayer = null;

            // When the server port is unknown, both RTP and RTCP get the catch-all wrapper.
            // Otherwise they are keyed by the server's RTP and RTCP addresses.
            if (ssrc == UNKNOWN_SSRC) {
                rtpTransportLayer = this.createRtpTransportLayer(new InetSocketAddress(udpPort),
                        createTransportLayerParameters(parameters, null),
                        rtcpAddress == null ? null : rtpAddress);
                rtcpTransportLayer = this.createRtcpTransportLayer(
                        new InetSocketAddress(udpPort + 1), createTransportLayerParameters(),
                        rtcpAddress);
            } else {
                rtpTransportLayer = this.createRtpTransportLayer(new InetSocketAddress(udpPort),
                        createTransportLayerParameters(parameters, null), ssrc);
                rtcpTransportLayer = this.createRtcpTransportLayer(
                        new InetSocketAddress(udpPort + 1), createTransportLayerParameters(), ssrc);
            }

            // The session gets no remote addresses when the server port is unknown, so no
            // destination is set for sending.
            if (rtpAddress.getPort() == 0) { // remote port unknown
                return new UnicastSenderRtpSession(info, null, rtpTransportLayer, null,
                        rtcpTransportLayer);
            } else {
                return new UnicastSenderRtpSession(info, rtpAddress, rtpTransportLayer,
                        rtcpAddress, rtcpTransportLayer);
            }
        }
    }

    /**
     * Shuts the dispatcher down before releasing the acceptor. Layers created earlier still hold
     * references to both.
     */
    public void release() {
        this.dispatcher.shutdown();
        this.acceptor.release();
    }

    /**
     * Synchronized together with the other three create methods, so that looking up and adding a
     * manager happen as one step.
     */
    private synchronized IUdpTransportLayer createRtpTransportLayer(final InetSocketAddress localAddress,
            final Map<String, Object> parameters, final int ssrc) {
        // SSRC 0 gives an unshared "rtp" layer on the local address. Any other SSRC gets an
        // SSRC-keyed wrapper from the address's manager.
        if (ssrc == UNKNOWN_SSRC) {
            return new com.quanoria.uv.protocol.transport.UdpTransportLayer("rtp", parameters,
                    localAddress, acceptor, dispatcher, RTP_PROTOCOL_PROCESSOR);
        } else {
            // A manager is created on first use for a local address and reused for every later RTP
            // or RTCP request on that address.
            RtpRtcpUnicastManager manager = managers.get(localAddress);
            if (manager == null) {
                manager = new RtpRtcpUnicastManager(localAddress);
                managers.put(localAddress, manager);
            }
            return manager.createRtpTransportLayer(parameters, ssrc);
        }
    }

    /**
     * Always goes through a manager. A null remote gives the catch-all wrapper, and a non-null
     * remote gives an address-keyed wrapper.
     */
    private synchronized IUdpTransportLayer createRtpTransportLayer(final InetSocketAddress localAddress,
            final Map<String, Object> parameters, final InetSocketAddress remoteAddress) {
        RtpRtcpUnicastManager manager = managers.get(localAddress);
        if (manager == null) { // new one needed
            manager = new RtpRtcpUnicastManager(localAddress);
            managers.put(localAddress, manager);
        }
        return manager.createRtpTransportLayer(parameters, remoteAddress);
    }

    private synchronized IUdpTransportLayer createRtcpTransportLayer(final InetSocketAddress localAddress,
            final Map<String, Object> parameters, final int ssrc) {
        if (ssrc == UNKNOWN_SSRC) {
            return new com.quanoria.uv.protocol.transport.UdpTransportLayer("rtcp", parameters,
                    localAddress, acceptor, dispatcher, RTCP_PROTOCOL_PROCESSOR);
        } else {
            RtpRtcpUnicastManager manager = managers.get(localAddress);
            if (manager == null) {
                manager = new RtpRtcpUnicastManager(localAddress);
                managers.put(localAddress, manager);
            }
            return manager.createRtcpTransportLayer(parameters, ssrc);
        }
    }

    private synchronized IUdpTransportLayer createRtcpTransportLayer(final InetSocketAddress localAddress,
            final Map<String, Object> parameters, final InetSocketAddress remoteAddress) {
        RtpRtcpUnicastManager manager = managers.get(localAddress);
        if (manager == null) { // new one needed
            manager = new RtpRtcpUnicastManager(localAddress);
            managers.put(localAddress, manager);
        }
        return manager.createRtcpTransportLayer(parameters, remoteAddress);
    }

    /**
     * Not synchronized and not managed, so each call builds its own layer on the given address.
     */
    private IUdpTransportLayer createUdpTransportLayer(final InetSocketAddress localAddress,
            final Map<String, Object> parameters) {
        return new com.quanoria.uv.protocol.transport.UdpTransportLayer("udp", parameters,
                localAddress, this.acceptor, this.dispatcher, UDP_PROTOCOL_PROCESSOR);
    }

    /**
     * Used for RTCP layers, which receive only the maximum datagram size and no buffer.
     */
    private Map<String, Object> createTransportLayerParameters() {
        final Map<String, Object> parameters = new ArrayBasedMap<String, Object>(2);
        parameters.put("datagramPacketMaxSize", this.packetMaxSize);
        return parameters;
    }

    /**
     * The caller's map, when given, goes to the new map's constructor, and the buffer and maximum
     * size are then put into the new map. A null buffer is stored as null under its key.
     */
    private Map<String, Object> createTransportLayerParameters(
            final Map<String, Object> parameters, final byte[] packetBuffer) {
        final Map<String, Object> parameters2 = parameters == null ? new ArrayBasedMap<String, Object>(
                4) : new ArrayBasedMap<String, Object>(parameters);

        parameters2.put("datagramPacketBuffer", packetBuffer);
        parameters2.put("datagramPacketMaxSize", this.packetMaxSize);

        return parameters2;
    }

}
