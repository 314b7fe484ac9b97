/*
 * Sends RTP through a packetizer and exchanges RTCP with one unicast peer over two UDP transport
 * layers. Most public methods do nothing until connect, which stores both transports, attaches
 * their listeners, picks a random SSRC and creates the single Receiver that holds the peer
 * addresses and SSRC state. Each incoming RTCP datagram is handed to the dispatcher, decoded by
 * Codec into a fresh RtcpPacketProcessor, and forwarded to that Receiver, which passes APP and BYE
 * on to the listener. Outgoing APP and BYE packets are encoded into a buffer of maxPacketSize
 * bytes and sent through sendRtcpDatagram. setDispatcher must be called before RTCP datagrams
 * arrive, because the RTCP listener runs every decode on it.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.Argument;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.protocol.support.ProtocolLayerUtils;
import com.quanoria.uv.rtp.IPayloadPacketizer;
import com.quanoria.uv.rtp.IProtocolLayer;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public final class UnicastRtpSenderProtocolLayer implements IProtocolLayer {

    /**
     * Per-peer state: the destination addresses given at construction, our SSRC, the peer's last
     * announced SSRC and when it was seen.
     */
    private final class Receiver implements IReceiver {

        private final SocketAddress rtpAddress, rtcpAddress;
        private int localSsrc, remoteSsrc;
        /**
         * Stays -1 until the first RTCP packet carrying an SSRC has been processed.
         */
        private long lastReceivedPacketTimestamp = -1L;

        public Receiver(SocketAddress rtpAddress, SocketAddress rtcpAddress, int ssrc) {
            this.rtpAddress  = rtpAddress;
            this.rtcpAddress = rtcpAddress;
            localSsrc        = ssrc;
        }

        public void reset() {
        }

        @Override
        public void onSsrc(long timestamp, int ssrc) {
            // The timestamp is the arrival time of the whole datagram, which RtcpPacketProcessor
            // passes in place of its own argument.
            lastReceivedPacketTimestamp = timestamp;
            remoteSsrc = ssrc;
        }

        @Override
        public void onApp(App app) {
            // listener is never null because setListener replaces null with EMPTY_LISTENER.
            listener.onApp(this, app);
        }

        @Override
        public void onBye(Bye bye) {
            listener.onBye(this, bye);
        }

        @Override
        public void onReceiverReport(ReceiverReport report) {
            System.out.println("Receiver#onReceiverReport: " + report);
        }

        @Override
        public void onSenderReport(SenderReport report) {
        }

        @Override
        public void onSourceDescriptionItems(SourceDescriptionItems sdes) { /* NOP */
        }

        @Override
        public int getLocalSsrc()  {
            return localSsrc;
        }

        @Override
        public final int getRemoteSsrc() {
            return remoteSsrc;
        }

        @Override
        public SenderReport getLastReport() {
            return null;
        }

        @Override
        public ProtocolLayerInfo getInfo() {
            return null;
        }

        @Override
        public long getLastReceivedPacketTimestamp() {
            return lastReceivedPacketTimestamp;
        }

        @Override
        public void app(int subtype, String name, ByteArray data) {
            // Uses the same SSRC that connect gave the packetizer, so RTP and RTCP from this
            // sender share one identifier.
            sendApp(new App(localSsrc, subtype, name, data));
        }

        @Override
        public void bye(String reason) {
            sendBye(new Bye(localSsrc, reason));
        }

        @Override
        public void send(ByteArray packet) throws IOException {
            // With no configured address the packet carries no destination, and the transport
            // layer decides where it goes.
            rtpTransportLayer.sendDatagramPacket(rtpAddress == null ? new DatagramPacket(packet.array, packet.offset, packet.length) : new DatagramPacket(packet.array, packet.offset, packet.length, rtpAddress));
        }

        @Override
        public void onTime(long timestamp) {
        }

        protected final void sendApp(App packet) {
            // A new buffer is allocated for every packet; Codec writes from offset 0 and returns
            // the encoded length, and only that many bytes are sent.
            final byte[] buf = new byte[maxPacketSize];
            final int    len = Codec.writeApp(buf, 0, packet);
            sendRtcpDatagram(buf, 0, len, rtcpAddress);
        }

        protected final void sendBye(Bye packet) {
            final byte[] buf = new byte[maxPacketSize];
            final int    len = Codec.writeBye(buf, 0, packet);
            sendRtcpDatagram(buf, 0, len, rtcpAddress);
        }

        protected final void sendSenderReport() {
        }

    }

    private final class RtpTransportLayerListener implements IUdpTransportLayer.IListener {

        public RtpTransportLayerListener() {
        }

        @Override
        public void onDatagramPacket(long timestamp, DatagramPacket packet) {
            // No reverse direction for RTP sender - ignore
        }

    }

    private final class RtcpTransportLayerListener implements IUdpTransportLayer.IListener {

        public RtcpTransportLayerListener() {
        }

        @Override
        public void onDatagramPacket(final long timestamp, final DatagramPacket packet) {
            // Decoding happens on the dispatcher thread, not the transport's receive thread; the
            // packet and timestamp are captured as final for the task.
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // A packet built without an address reports port -1, as interleaved RTSP
                    // packets do, so it gets a null address.
                    Codec.readRtcpPackets(packet, new RtcpPacketProcessor(timestamp, packet.getPort() > 0 ? packet.getSocketAddress() : null));
                }
            });
        }

    }

    /**
     * Created once per datagram. Events are dropped until the first SSRC is seen, then routed to
     * the current Receiver.
     */
    private final class RtcpPacketProcessor implements IRtcpPacketProcessor {

        private final long timestamp;
        private final SocketAddress rtcpAddress;
        private       int ssrc = 0;
        private       IRtcpPacketProcessor processor = null;

        public RtcpPacketProcessor(long timestamp, SocketAddress rtcpAddress) {
            this.timestamp   = timestamp;
            this.rtcpAddress = rtcpAddress;
        }

        /**
         * Every SSRC value is routed to the one Receiver; if connect has not run yet, receiver is
         * null and the rest of the datagram's events are dropped.
         */
        @Override
        public void onSsrc(long timestamp, int ssrc) {
            this.ssrc = ssrc;

            // obtain receiver and redirect call

            processor = receiver;

            if (processor != null) processor.onSsrc(this.timestamp, ssrc);
        }

        @Override
        public void onApp(App app)                                   {if (processor != null) processor.onApp(app);}

        @Override
        public void onBye(Bye bye)                                   {if (processor != null) processor.onBye(bye);}

        @Override
        public void onReceiverReport(ReceiverReport report)          {if (processor != null) processor.onReceiverReport(report);}

        /**
         * Sender reports and source descriptions stop here and never reach the Receiver.
         */
        @Override
        public void onSenderReport(SenderReport report)              {}

        @Override
        public void onSourceDescriptionItems(SourceDescriptionItems sdes) {}

    }

    private final RtpTransportLayerListener  rtpTransportLayerListener  = new RtpTransportLayerListener();
    private final RtcpTransportLayerListener rtcpTransportLayerListener = new RtcpTransportLayerListener();

    private final InetSocketAddress rtpAddress;
    private final InetSocketAddress rtcpAddress;

    private IUdpTransportLayer rtpTransportLayer  = null;
    private IUdpTransportLayer rtcpTransportLayer = null;
    private IListener    listener    = EMPTY_LISTENER;
    /**
     * Volatile because connect writes it while dispatcher threads read it.
     */
    private volatile Receiver receiver    = null;

    /**
     * Size of each RTCP send buffer; a change applies to the next APP or BYE.
     */
    private volatile int maxPacketSize = 1400;

    /** Our synchronization source identifier. */
    private int ssrc = 0;

    private ExecutorService dispatcher = null;

    private IPayloadPacketizer packetizer = null;

    public UnicastRtpSenderProtocolLayer() {
        this(null, null);
    }

    /**
     * Either address may be null, which makes the matching sends unaddressed.
     */
    public UnicastRtpSenderProtocolLayer(InetSocketAddress rtpAddress, InetSocketAddress rtcpAddress) {
        this.rtpAddress  = rtpAddress;
        this.rtcpAddress = rtcpAddress;
    }

    public void setDispatcher(ExecutorService dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setMaxPacketSize(int size) {
        this.maxPacketSize = size;
    }

    public void setPayloadPacketizer(IPayloadPacketizer packetizer) {
        this.packetizer = packetizer;
    }

    /** Resets RTP receiver state. */
    public void reset() {
        // Receiver.reset has an empty body, so this currently changes no state.
        if (receiver == null) return;
        receiver.reset();
    }

    /**
     * Returns false before connect, when there is no Receiver to build the APP packet.
     */
    public boolean sendApp(int subtype, String name, ByteArray data) {
        if (receiver == null) return false;

        receiver.app(subtype, name, data);

        return true;
    }

    @Override
    public void setListener(IListener listener) {
        this.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    @Override
    public void connect(IUdpTransportLayer rtpTransportLayer, IUdpTransportLayer rtcpTransportLayer) throws IOException {
        Argument.assertNotNull("rtpTransportLayer", rtpTransportLayer);
        Argument.assertNotNull("rtcpTransportLayer", rtcpTransportLayer);
        this.rtpTransportLayer  = rtpTransportLayer;
        this.rtcpTransportLayer = rtcpTransportLayer;
        this.rtpTransportLayer.connect(rtpTransportLayerListener);
        this.rtcpTransportLayer.connect(rtcpTransportLayerListener);

        // A random SSRC and initial sequence number (RFC 3550 5.1), shared by the packetizer's RTP
        // packets and our RTCP packets.
        final Random random = new Random();
        // Any 32-bit value, negatives included, is a valid SSRC bit pattern.
        ssrc = random.nextInt();
        if (packetizer != null) {
            packetizer.setSynchronizationSource(ssrc);
            // 0x10000 limits the start to 0..65535, the full 16-bit RTP sequence range.
            packetizer.setSequenceNumber(random.nextInt(0x10000));
        }
        // Created last so its SSRC matches the one just given to the packetizer; until now sendApp
        // returns false.
        receiver = new Receiver(rtpAddress, rtcpAddress, ssrc);
    }

    @Override
    public ITransportLayerInfo getRtpTransportLayerInfo() {
        // Requires connect first, since the transport fields start null.
        return rtpTransportLayer.getInfo();
    }

    @Override
    public ProtocolLayerInfo getRtpInfo() {
        return ProtocolLayerUtils.createProtocolLayerInfo(rtpTransportLayer);
    }

    @Override
    public ITransportLayerInfo getRtcpTransportLayerInfo() {
        return rtcpTransportLayer.getInfo();
    }

    @Override
    public ProtocolLayerInfo getRtcpInfo() {
        return ProtocolLayerUtils.createProtocolLayerInfo(rtcpTransportLayer);
    }

    @Override
    public void close(String reason) {
        // The BYE goes out over RTCP before the transports are closed; after they close it could
        // not be sent.
        if (receiver != null) receiver.bye(reason);
        rtpTransportLayer.close();
        rtcpTransportLayer.close();
    }

    @Override
    public void onTime(long timestamp) {
        if (receiver == null) return;
        receiver.onTime(timestamp);
    }

    public void sendRtcpDatagram(byte[] buf, int offset, int len, SocketAddress address) {
        // Send failures are printed, not thrown, so APP and BYE callers never see them.
        try {
            rtcpTransportLayer.sendDatagramPacket(address == null ? new DatagramPacket(buf, offset, len) : new DatagramPacket(buf, offset, len, address));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
