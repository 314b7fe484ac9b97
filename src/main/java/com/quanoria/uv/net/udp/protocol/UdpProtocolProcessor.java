package com.quanoria.uv.net.udp.protocol;

import java.net.DatagramPacket;

/**
 * Basic UDP datagram packet protocol processor (actually does nothing).
 *
 */
public final class UdpProtocolProcessor extends AbstractUdpProtocolProcessor
{

    private static final String[] PROTOCOLS = { "udp" };

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String[] getProtocol()
    {
        return PROTOCOLS;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Object isSupported(final DatagramPacket packet)
    {
        return packet;
    }

}
