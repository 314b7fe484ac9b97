/*
 * Base for UDP protocol processors: process accepts each packet by doing nothing and returning
 * true, and both send methods hand packets to the callback stored by setCallback, so setCallback
 * must run before any send.
 */
package com.quanoria.uv.net.udp.protocol;

import com.quanoria.uv.net.IUdpDatagramAcceptor;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Abstract UDP datagram packet protocol processor.
 *
 */
public abstract class AbstractUdpProtocolProcessor implements IUdpDatagramAcceptor.IProtocolProcessor
{

    /**
     * Stays null until setCallback runs, so a send before then throws NullPointerException.
     */
    private IUdpDatagramAcceptor.IProtocolProcessor.ICallback callback = null;

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean process(final long timestamp, final DatagramPacket packet, final Object id)
    {
        // do nothing by default
        return true;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void setCallback(final IUdpDatagramAcceptor.IProtocolProcessor.ICallback callback)
    {
        this.callback = callback;
    }

    public final void send(final DatagramPacket datagramPacket) throws IOException
    {
        this.callback.send(datagramPacket);
    }

    public final void send(final DatagramPacket... datagramPackets) throws IOException
    {
        // The whole array goes to the callback in one call, not packet by packet.
        this.callback.send(datagramPackets);
    }

}
