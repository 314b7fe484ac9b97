package com.quanoria.uv.protocol.transport;

import com.quanoria.util.Executors;
import com.quanoria.uv.net.IUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.NoReleaseUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.protocol.IUdpTransportLayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class UdpTransportLayer extends AbstractUdpTransportLayer implements IUdpTransportLayer {

    /**
     * Hands protocol detection and processing to the given processor, counts packets, and passes
     * accepted packets on to the listener.
     */
    private final class ProtocolProcessor implements IUdpDatagramAcceptor.IProtocolProcessor {

        private final IUdpTransportLayer.IListener                          listener;
        private IUdpDatagramAcceptor.IProtocolProcessor.ICallback           callback = null;

        public ProtocolProcessor(final IUdpTransportLayer.IListener listener) {
            this.listener = listener;
        }

        public void send(final DatagramPacket packet) throws IOException {
            // Needs setCallback to have been called by the acceptor first.
            callback.send(packet);
            // Counted only after the send returns. A send that throws is not counted.
            addWrittenPacket(packet.getLength());
        }

        public void send(final DatagramPacket... packets) throws IOException {
            callback.send(packets);
            // Packets are counted only after the whole batch has been sent, so a failed batch
            // counts none.
            for (final DatagramPacket packet : packets) {
                addWrittenPacket(packet.getLength());
            }
        }

        @Override
        public String[] getProtocol() {
            return processor.getProtocol();
        }

        @Override
        public Object isSupported(final DatagramPacket packet) {
            return processor.isSupported(packet);
        }

        @Override
        public boolean process(final long timestamp, final DatagramPacket packet, final Object data) {
            // Only packets the wrapped processor accepts are counted and delivered.
            if (processor.process(timestamp, packet, data)) {
                addReadPacket(packet.getLength());
                listener.onDatagramPacket(timestamp, packet);
                return true;
            }
            return false;
        }

        @Override
        public void setCallback(final IUdpDatagramAcceptor.IProtocolProcessor.ICallback callback) {
            this.callback = callback;
        }
    }

    private final InetSocketAddress                         address;

    private final IUdpDatagramAcceptor                      acceptor;
    private final ExecutorService                           dispatcher;
    private final boolean                                   dispatcherGiven;
    private final IUdpDatagramAcceptor.IProtocolProcessor   processor;

    private ProtocolProcessor                               protocolProcessor = null;

    /*
     * acceptor == null: a new UdpDatagramAcceptor(protocol) is used, otherwise the given one
     * wrapped so that it is not released.
     *
     * dispatcher == null: a new single thread executor is used, otherwise the given one, which
     * close() does not shut down.
     */

    /**
     * @param protocol
     *            the protocol name.
     * @param parameters
     *            the parameter map.
     * @param address
     *            the address the acceptor works on.
     * @param acceptor
     *            the UDP datagram acceptor.
     * @param dispatcher
     *            the UDP datagram dispatcher.
     * @param processor
     *            the UDP protocol processor.
     */
    public UdpTransportLayer(final String protocol, final Map<String, Object> parameters, final InetSocketAddress address, final IUdpDatagramAcceptor acceptor, final ExecutorService dispatcher,
            final IUdpDatagramAcceptor.IProtocolProcessor processor) {

        super(protocol, parameters);

        this.address = address;
        // close() always calls release(), so a given acceptor is wrapped to keep it unaffected. A
        // given dispatcher is used as is and never shut down, so the layer can connect again after
        // close.
        this.acceptor = acceptor == null ? new UdpDatagramAcceptor(protocol) : new NoReleaseUdpDatagramAcceptor(acceptor);
        this.dispatcher = dispatcher == null ? Executors.newSingleThreadExecutor(com.quanoria.Thread.createThreadFactory("udp-transport-layer", null)) : dispatcher;
        this.dispatcherGiven = dispatcher != null;
        this.processor = processor;
    }

    @Override
    public boolean isConnected() {
        return protocolProcessor != null;
    }

    @Override
    public void connect(final IUdpTransportLayer.IListener listener) throws IOException {
        // A second connect is ignored, along with its listener.
        if (isConnected()) {
            return;
        }
        // The acceptor may already run on this address for another layer, so it is started only
        // once.
        if (!acceptor.isStarted(address)) {
            acceptor.start(address, dispatcher, parameters());
        }
        // Setting protocolProcessor is what makes isConnected() true.
        acceptor.attachProtocol(address, protocolProcessor = new ProtocolProcessor(listener), false);
    }

    @Override
    public void sendDatagramPacket(final DatagramPacket packet) throws IOException {
        // Packets sent before connect or after close are dropped without error.
        if (!isConnected()) {
            return;
        }
        protocolProcessor.send(packet);
    }

    @Override
    public void sendDatagramPackets(final DatagramPacket... packets) throws IOException {
        if (!isConnected()) {
            return;
        }
        protocolProcessor.send(packets);
    }

    @Override
    public void close() {
        if (!isConnected()) {
            return;
        }
        acceptor.detachProtocol(address, protocolProcessor);
        // The acceptor stops on this address only when no protocol is left attached, so other
        // layers sharing it keep receiving; only then is this layer's own dispatcher shut down, as
        // the acceptor may run on it.
        if (acceptor.getProtocols(address).length == 0) {
            acceptor.stop(address);
            if (!dispatcherGiven) {
                dispatcher.shutdown();
            }
        }
        acceptor.release();
        // Clearing this makes isConnected() false and turns later sends and closes into no-ops.
        protocolProcessor = null;
    }
}
