package com.quanoria.uv.net.udp;

import com.quanoria.uv.net.IUdpDatagramAcceptor;

/**
 * {@link com.quanoria.uv.net.IUdpDatagramAcceptor} implementation which does not
 * release UDP servers upon {@link com.quanoria.uv.net.IUdpDatagramAcceptor#release} method call.
 */
public final class NoReleaseUdpDatagramAcceptor extends DelegateUdpDatagramAcceptor implements IUdpDatagramAcceptor {

    /**
     * Constructor.
     *
     * @param acceptor acceptor
     */
    public NoReleaseUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor) {
        // release() below is a no-op. Servers started through the wrapped acceptor keep running
        // until stopped per address or until the wrapped acceptor is released directly.
        super(acceptor);
    }

    /**
     * Does nothing.
     */
    @Override
    public void release() {
    }

}
