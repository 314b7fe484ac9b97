package com.quanoria.uv.protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * UDP transport layer.
 *
 */
public interface IUdpTransportLayer
{

    /**
     * No-op implementation, so subclasses override only what they need.
     */
    public static class ListenerAdapter implements IListener
    {

        /**
         * {@inheritDoc}.
         */
        @Override
        public void onDatagramPacket(final long timestamp, final DatagramPacket datagramPacket)
        {
            // no-op
        }

    }

    public interface IListener
    {

        /**
         * Called to notify an application instance about received UDP packets.
         *
         * @param timestamp
         *            the timestamp
         * @param datagramPacket
         *            the received UDP datagram packet
         */
        void onDatagramPacket(long timestamp, DatagramPacket datagramPacket);

    }

    /**
     * Returns protocol name.
     *
     * @return the protocol name
     */
    String getProtocol();

    ITransportLayerInfo getInfo();

    /**
     * Counts whole datagrams, not bytes; byte counts come from getInfo().
     */
    long getReadPackets();

    long getWrittenPackets();

    Map<String, Object> parameters();

    boolean isConnected();

    /**
     * Received datagrams are delivered to this listener.
     */
    void connect(IListener listener) throws IOException;

    void sendDatagramPacket(final DatagramPacket datagramPacket) throws IOException;

    /**
     * Varargs form for sending several datagrams in one call.
     */
    void sendDatagramPackets(final DatagramPacket... datagramPackets) throws IOException;

    void close();

}
