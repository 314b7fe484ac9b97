/*
 * Wraps another IUdpDatagramAcceptor and forwards every call to it unchanged, returning its
 * results and letting its exceptions pass through. Subclasses override selected methods to change
 * arguments or behaviour before calling super, so the wrapped acceptor sees only the changed
 * calls.
 */
package com.quanoria.uv.net.udp;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.net.IUdpDatagramAcceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Delegate {@link com.quanoria.uv.net.IUdpDatagramAcceptor} implementation.
 */
public class DelegateUdpDatagramAcceptor implements IUdpDatagramAcceptor {

    /**
     * Target of every forwarded call. It is set once by the constructor and never checked for
     * null, so a null acceptor fails with NullPointerException on the first call.
     */
    private final IUdpDatagramAcceptor acceptor;

    /**
     * Constructor.
     *
     * @param acceptor acceptor
     */
    public DelegateUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    /** @inheritDoc */
    public void setLogger(final ILogger logger) {
        this.acceptor.setLogger(logger);
    }

    /** @inheritDoc */
    @Override
    public Collection<InetSocketAddress> getAddresses() {
        return this.acceptor.getAddresses();
    }

    /** @inheritDoc */
    @Override
    public IServer getServer(final InetSocketAddress address) {
        return this.acceptor.getServer(address);
    }

    /** @inheritDoc */
    @Override
    public String[] getProtocols(final InetSocketAddress address) {
        return this.acceptor.getProtocols(address);
    }

    /** @inheritDoc */
    @Override
    public boolean isStarted(final InetSocketAddress address) {
        return this.acceptor.isStarted(address);
    }

    /** @inheritDoc */
    @Override
    public IServer start(InetSocketAddress address, ExecutorService dispatcher, Map<String, Object> parameters) throws UnknownHostException, IOException {
        // Exceptions thrown by the wrapped start, including UnknownHostException, reach the caller
        // without being caught here.
        return this.acceptor.start(address, dispatcher, parameters);
    }

    /** @inheritDoc */
    @Override
    public void stop(final InetSocketAddress address) {
        this.acceptor.stop(address);
    }

    /** @inheritDoc */
    @Override
    public void attachProtocol(final InetSocketAddress address, final IProtocolProcessor protocol, boolean top) {
        this.acceptor.attachProtocol(address, protocol, top);
    }

    /** @inheritDoc */
    @Override
    public void detachProtocol(final InetSocketAddress address, final IProtocolProcessor protocol) {
        this.acceptor.detachProtocol(address, protocol);
    }

    /** @inheritDoc */
    @Override
    public void setUnknownProtocol(final InetSocketAddress address, final IProtocolProcessor protocol) {
        this.acceptor.setUnknownProtocol(address, protocol);
    }

    /** @inheritDoc */
    @Override
    public void release() {
        // The call goes straight through, so releasing this wrapper also releases the wrapped
        // acceptor's servers. A subclass that must keep them overrides this method.
        this.acceptor.release();
    }

}
