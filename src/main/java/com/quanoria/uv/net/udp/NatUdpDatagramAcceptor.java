/*
 * Every address is passed through the NAT's getPublicAddress before the call is forwarded, so the
 * wrapped acceptor keys its servers by the translated address. Each processor handed in is wrapped
 * in an inner ProtocolProcessor bound to that translated address. The wrapper asks nat.accept
 * before letting its processor see a packet. Its callback passes each packet sent through it to
 * nat.send after the normal send. The wrapper's equality follows the wrapped processor, which lets
 * detach match a wrapper created at attach time.
 */
package com.quanoria.uv.net.udp;

import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.net.IUdpDatagramAcceptor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * {@link com.quanoria.uv.net.IUdpDatagramAcceptor} implementation with NAT
 * technology support.
 */
public final class NatUdpDatagramAcceptor extends DelegateUdpDatagramAcceptor implements IUdpDatagramAcceptor {

    /**
     * One translator shared by every override and by every inner wrapper. It supplies address
     * translation, packet acceptance and the extra send step.
     */
    private final INetworkAddressTranslation nat;

    public NatUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor, final INetworkAddressTranslation nat) {
        super(acceptor);
        this.nat = nat;
    }

    /** @inheritDoc */
    @Override
    public IServer getServer(InetSocketAddress address) {
        // The argument is replaced by the translated address, so lookups use the same key that
        // start and attachProtocol stored under.
        address = this.nat.getPublicAddress(address);
        return super.getServer(address);
    }

    /** @inheritDoc */
    @Override
    public String[] getProtocols(InetSocketAddress address) {
        address = this.nat.getPublicAddress(address);
        return super.getProtocols(address);
    }

    /** @inheritDoc */
    @Override
    public boolean isStarted(InetSocketAddress address) {
        address = this.nat.getPublicAddress(address);
        return super.isStarted(address);
    }

    /** @inheritDoc */
    @Override
    public IServer start(InetSocketAddress address, final ExecutorService dispatcher, final Map<String, Object> parameters) throws UnknownHostException, IOException {
        address = this.nat.getPublicAddress(address);
        return super.start(address, dispatcher, parameters);
    }

    /** @inheritDoc */
    @Override
    public void stop(InetSocketAddress address) {
        address = this.nat.getPublicAddress(address);
        super.stop(address);
    }

    /** @inheritDoc */
    @Override
    public void attachProtocol(InetSocketAddress address, IProtocolProcessor protocol, final boolean top) {
        address = this.nat.getPublicAddress(address);

        // A new wrapper is built on each call. It keeps the translated address, which later feeds
        // nat.accept and nat.send.
        super.attachProtocol(address, new ProtocolProcessor(address, protocol), top);
    }

    /** @inheritDoc */
    @Override
    public void detachProtocol(InetSocketAddress address, IProtocolProcessor protocol) {
        address = this.nat.getPublicAddress(address);

        // The new wrapper serves only as a lookup key. Its equals compares the wrapped processors,
        // so it matches the wrapper made by attachProtocol for the same processor.
        super.detachProtocol(address, new ProtocolProcessor(address, protocol));
    }

    /** @inheritDoc */
    @Override
    public void setUnknownProtocol(InetSocketAddress address, IProtocolProcessor protocol) {
        address = this.nat.getPublicAddress(address);

        // The unknown-protocol processor is wrapped the same way, carrying the translated address
        // for nat.accept and nat.send.
        super.setUnknownProtocol(address, new ProtocolProcessor(address, protocol));
    }

    /**
     * Decorator that binds a caller's processor to one translated address. It filters incoming
     * packets through the NAT and sends a copy of outgoing packets to the NAT.
     */
    private final class ProtocolProcessor implements IProtocolProcessor {

        private final InetSocketAddress address;
        private final IProtocolProcessor processor;

        public ProtocolProcessor(final InetSocketAddress address, final IProtocolProcessor processor) {
            this.address = address;
            this.processor = processor;
        }

        /** @inheritDoc */
        @Override
        public String[] getProtocol() {
            return this.processor.getProtocol();
        }

        /** @inheritDoc */
        @Override
        public Object isSupported(final DatagramPacket packet) {
            // When nat.accept rejects the packet, null is returned. UdpDatagramAcceptor treats
            // null as "not supported" and moves on to the next processor.
            return NatUdpDatagramAcceptor.this.nat.accept(this.address, packet) ? this.processor.isSupported(packet) : null;
        }

        /** @inheritDoc */
        @Override
        public boolean process(final long timestamp, final DatagramPacket packet, final Object data) {
            // In UdpDatagramAcceptor, process runs only after isSupported has returned non-null,
            // so the NAT check has already passed here.
            return this.processor.process(timestamp, packet, data);
        }

        /** @inheritDoc */
        @Override
        public void setCallback(final IProtocolProcessor.ICallback callback) {
            // The inner processor receives a wrapping callback instead of the raw one, which is
            // how its sends reach nat.send.
            this.processor.setCallback(new Callback(callback));
        }

        /** @inheritDoc */
        @Override
        public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }else if (o == null) {
                return false;
            }else if (o instanceof ProtocolProcessor) {
                // When both sides are wrappers, the two wrapped processors are compared.
                return this.processor.equals(((ProtocolProcessor)o).processor);
            }else if (o instanceof IProtocolProcessor) {
                // A bare processor is compared directly with the wrapped one, so a wrapper equals
                // the processor it wraps.
                return this.processor.equals((IProtocolProcessor)o);
            }else {
                return false;
            }
        }

        /** @inheritDoc */
        @Override
        public int hashCode() {
            // The hash is the wrapped processor's, so it agrees with both branches of equals.
            return this.processor.hashCode();
        }

        private final class Callback implements IProtocolProcessor.ICallback {

            private final IProtocolProcessor.ICallback callback;

            public Callback(final IProtocolProcessor.ICallback callback) {
                this.callback = callback;
            }

            /** @inheritDoc */
            @Override
            public InetSocketAddress getAddress() {
                return this.callback.getAddress();
            }

            /** @inheritDoc */
            @Override
            public void send(final DatagramPacket packet) throws IOException {
                this.callback.send(packet);

                // nat.send runs only after the real send returned normally. An IOException from
                // the first send skips it.
                NatUdpDatagramAcceptor.this.nat.send(ProtocolProcessor.this.address, packet);
            }

            /** @inheritDoc */
            @Override
            public void send(final DatagramPacket... packets) throws IOException {
                this.callback.send(packets);

                // After the batch send succeeds, each packet is passed to nat.send one at a time,
                // in array order.
                for (final DatagramPacket packet : packets) {
                    NatUdpDatagramAcceptor.this.nat.send(ProtocolProcessor.this.address, packet);
                }
            }

        }

    }

}
