/*
 * Carries RTP or RTCP datagrams over one interleaved binary channel of an RTSP connection instead
 * of a UDP socket. connect registers an inner handler for the channel with the connection, which
 * hands that handler a callback for outgoing bytes and delivers incoming data to it. Incoming data
 * is counted and wrapped as an address-less DatagramPacket for the listener, and outgoing packets
 * are counted after they are written through the callback. The handler field also serves as the
 * connected flag: close clears it and unregisters the channel, and sends while it is null are
 * silently dropped.
 */
package com.quanoria.uv.rtp.transport;

import com.quanoria.Argument;
import com.quanoria.State;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.protocol.transport.AbstractUdpTransportLayer;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * <p>RTP-over-RTSP transport layer implementation.</p>
 */
public final class TransportLayerRtspInterleavedBinaryDataHandler extends AbstractUdpTransportLayer implements IUdpTransportLayer {

    private final class InterleavedBinaryDataHandler implements RtspConnection.IInterleavedBinaryDataHandler {

        private RtspConnection.IInterleavedBinaryDataHandler.ICallback callback;

        public InterleavedBinaryDataHandler() {
        }

        public void send(byte[] buf, int offset, int length) {
            // The connection must have called setCallback before any send. The written-packet
            // count is added only after the callback returns.
            callback.sendInterleavedBinaryData(buf, offset, length);
            TransportLayerRtspInterleavedBinaryDataHandler.this.addWrittenPacket(length);
        }

        @Override
        public void onInterleavedBinaryData(InterleavedBinaryData data) {
            TransportLayerRtspInterleavedBinaryDataHandler.this.addReadPacket(data.length);
            // The arrival time comes from System.nanoTime, and the packet has no address, so its
            // port reads -1.
            TransportLayerRtspInterleavedBinaryDataHandler.this.listener.onDatagramPacket(System.nanoTime(), new DatagramPacket(data.buf, data.offset, data.length));
        }

        @Override
        public void setCallback(final RtspConnection.IInterleavedBinaryDataHandler.ICallback callback) {
            this.callback = callback;
        }

    }

    /** RTSP interleaved binary data channel number. */
    private final int channel;

    /** RTSP connection. */
    private       RtspConnection              connection = null;

    private       InterleavedBinaryDataHandler handler    = null;

    private       IUdpTransportLayer.IListener listener   = null;

    public TransportLayerRtspInterleavedBinaryDataHandler(RtspConnection connection, int channel) {
        this(null, connection, channel);
    }

    public TransportLayerRtspInterleavedBinaryDataHandler(Map<String, Object> parameters, RtspConnection connection, int channel) {
        // "rtp" is the label passed to the base class, whichever stream this channel carries.
        super("rtp", parameters);
        this.channel    = channel;
        this.connection = connection;
    }

    @Override
    public boolean isConnected() {
        return handler != null;
    }

    @Override
    public void connect(IUdpTransportLayer.IListener listener) throws IOException {
        // A repeated connect is a no-op and keeps the first listener.
        if (isConnected()) return;

        // Stored before the checks; if a check throws, handler stays null, so the layer still
        // reports not connected.
        this.listener = listener;

        Argument.assertNotNull("listener", listener);
        State.assertNotNull("RTSP connection is closed", connection);

        // Assigning handler here is what makes isConnected true.
        connection.setInterleavedBinaryDataHandler(channel, (handler = new InterleavedBinaryDataHandler()));
    }

    @Override
    public void sendDatagramPacket(DatagramPacket packet) throws IOException {
        // Reads the field once, so a close on another thread cannot null it between the check and
        // the send.
        final InterleavedBinaryDataHandler handler = this.handler;
        if (handler == null) return;

        // The packet's address is ignored; the channel number alone selects the destination.
        handler.send(packet.getData(), packet.getOffset(), packet.getLength());
    }

    @Override
    public void sendDatagramPackets(DatagramPacket... packets) throws IOException {
        final InterleavedBinaryDataHandler handler = this.handler;
        if (handler == null) return;

        for (final DatagramPacket packet : packets)
            handler.send(packet.getData(), packet.getOffset(), packet.getLength());
    }

    @Override
    public void close() {
        if (!isConnected()) return;

        final RtspConnection connection = this.connection;
        final int            channel    = this.channel;

        // Cleared before unregistering, so concurrent sends stop as soon as close begins.
        handler = null;

        connection.setInterleavedBinaryDataHandler(channel, null);
    }

}
