/*
 * Receives one RTP stream from a single remote source over a pair of UDP transports and answers
 * its RTCP. Each incoming datagram is handed to the dispatcher executor. RTP packets go to the
 * current Sender, and RTCP packets are decoded into callbacks on a per-datagram
 * RtcpPacketProcessor that forwards them to that same Sender, creating one on a sender report or
 * source description if none exists yet. The shared volatile sender field is set by whichever of
 * these arrives first, and from then on RTP packets carrying any other SSRC are ignored. A
 * ReliableSender feeds packets straight to the payload depacketizer, while an UnreliableSender
 * first reorders them in a jitter buffer and passes them to an inner ReliableSender; both reply to
 * sender reports with a receiver report. The dispatcher and depacketizer must be set before
 * packets can arrive, so before connect, and connect must precede close and the info getters,
 * which use the transport fields.
 */
package com.quanoria.uv.rtp.support;

import com.quanoria.Argument;
import com.quanoria.io.ByteArray;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;
import com.quanoria.uv.protocol.support.ProtocolLayerUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IProtocolLayer;
import com.quanoria.uv.rtp.core.ReportBlock;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.event.Bye;
import com.quanoria.uv.rtp.event.ReceiverReport;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.event.SenderReport;
import com.quanoria.uv.rtp.event.SourceDescriptionItems;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;

public final class UnicastRtpReceiverProtocolLayer implements IProtocolLayer {

    private final class RtpTransportLayerListener implements IUdpTransportLayer.IListener {

        public RtpTransportLayerListener() {
            super();
        }

        /**
         * Runs on the transport's thread and only queues work, so parsing and every Sender update
         * happen on the dispatcher; a null dispatcher makes this throw.
         */
        public void onDatagramPacket(final long timestamp, final DatagramPacket packet) {
            dispatcher.execute(new Runnable() {
                public void run() {
                    final RtpPacket rtpPacket = Codec.readRtpPacket(packet);
                    if (rtpPacket == null) {
                        return; // too short for its header, extension or padding: dropped
                    }
                    if (sender == null) {
                        // The first RTP packet fixes the sender when no RTCP has created one yet.
                        // A remote port of 255 or below selects ReliableSender, which has no
                        // jitter buffer; any other port selects UnreliableSender. RTCP goes to the
                        // layer's remote RTCP address until an RTCP packet gives another.
                        sender = packet.getPort() <= 255 ?
                                new ReliableSender(rtcpAddress, rtpPacket.ssrc) :
                                new UnreliableSender(rtcpAddress, rtpPacket.ssrc);
                    }
                    // Once a sender exists, packets from any other SSRC are dropped here, so the
                    // layer follows a single source.
                    if (sender.remoteSsrc == rtpPacket.ssrc) {
                        sender.onRtpPacket(timestamp, rtpPacket);
                    }
                }
            });
        }
    }

    private final RtpTransportLayerListener rtpTransportLayerListener = new RtpTransportLayerListener();

    private final class RtcpTransportLayerListener implements IUdpTransportLayer.IListener {
        public RtcpTransportLayerListener() {
            super();
        }

        public void onDatagramPacket(final long timestamp, final DatagramPacket packet) {
            dispatcher.execute(new Runnable() {
                public void run() {
                    // A datagram whose port is 0 or less yields a null source address, which later
                    // makes createSender choose a ReliableSender and makes RTCP replies go out
                    // with no explicit destination.
                    Codec.readRtcpPackets(packet, new RtcpPacketProcessor(timestamp, packet.getPort() > 0 ? packet.getSocketAddress() : null));
                }
            });
        }
    }

    private final RtcpTransportLayerListener rtcpTransportLayerListener = new RtcpTransportLayerListener();

    /**
     * Lives for one RTCP datagram; it re-resolves the target sender at each SSRC and creates one
     * only for a sender report or source description.
     */
    private final class RtcpPacketProcessor implements IRtcpPacketProcessor {

        private final long timestamp;
        private final SocketAddress rtcpAddress;
        /**
         * SSRC from the latest onSsrc call, used as the remote SSRC if this datagram has to create
         * a sender.
         */
        private int ssrc;
        /**
         * Stays null until an SSRC finds an existing sender or an SR/SDES creates one; APP, BYE
         * and RR packets arriving while it is null are discarded.
         */
        private IRtcpPacketProcessor processor;

        public RtcpPacketProcessor(final long timestamp, final SocketAddress rtcpAddress) {
            super();
            this.ssrc = 0;
            this.processor = null;
            this.timestamp = timestamp;
            this.rtcpAddress = rtcpAddress;
        }

        /**
         * The timestamp argument is not used: the sender is stamped with the datagram's arrival
         * time held in this processor.
         */
        public void onSsrc(long timestamp, int ssrc) {
            this.ssrc = ssrc;
            processor = sender;
            if (processor != null) {
                processor.onSsrc(this.timestamp, ssrc);
            }
        }

        public void onApp(final App app) {
            if (processor != null) {
                processor.onApp(app);
            }
        }

        public void onBye(final Bye bye) {
            if (processor != null) {
                processor.onBye(bye);
            }
        }

        public void onReceiverReport(final ReceiverReport report) {
            if (processor != null) {
                processor.onReceiverReport(report);
            }
        }

        public void onSenderReport(final SenderReport report) {
            if (processor == null) {
                // The cast in the else branch holds because processor is only ever assigned from
                // the layer's sender field, which is typed Sender.
                processor = sender = createSender(rtcpAddress, ssrc);
                // the arrival time of this SR, which the DLSR of the reply counts from
                processor.onSsrc(timestamp, ssrc);
            } else {
                ((Sender) processor).setRtcpAddress(rtcpAddress);
            }
            // ReliableSender and UnreliableSender both answer this with a receiver report right
            // away.
            processor.onSenderReport(report);
        }

        public void onSourceDescriptionItems(final SourceDescriptionItems sdes) {
            if (processor == null) {
                // Unlike the SR path, no onSsrc call follows, so lastReceivedRtcpPacketTimestamp
                // is left as it was.
                processor = sender = createSender(rtcpAddress, ssrc);
            } else {
                ((Sender) processor).setRtcpAddress(rtcpAddress);
            }
            processor.onSourceDescriptionItems(sdes);
        }
    }

    /**
     * Per-source state shared by both receiving modes: sequence tracking for receiver reports, the
     * last SR and SDES, and the RTCP sending helpers.
     */
    private class Sender implements ISender, IPayloadDepacketizer.ICallback {

        private final int ssrc;
        private final int remoteSsrc;
        private SocketAddress rtcpAddress;

        private long lastReceivedRtpPacketTimestamp = Long.MIN_VALUE;
        /**
         * Arrival time of the last RTCP packet passed through onSsrc; Long.MIN_VALUE until one
         * arrives. An SR copies it as its own arrival time.
         */
        private long lastReceivedRtcpPacketTimestamp = Long.MIN_VALUE;

        private SenderReport lastReceivedSenderReport = null;
        private long lastReceivedSenderReportTimestamp = Long.MIN_VALUE;
        private ReceiverReport lastGeneratedReceiverReport = null;

        private SourceDescriptionItems sourceDescription = null;

        private int lastReceivedPacketSequenceNumber = 0; // last seq. number seen
        private int sequenceNumberCycles = 0; // count of seq. number cycles

        /**
         * Counts each packet given to onRtpPacket, repeats and reordered ones included. It serves
         * as the received count in fractionLost, and reset clears it.
         */
        protected long totalPackets;

        public Sender(final SocketAddress rtcpAddress, final int remoteSsrc) {
            super();
            this.totalPackets = 0;
            // The local SSRC is derived from the remote one with wrapping int arithmetic: remote
            // 10000 gives 4454. The mask with 0xFFFFFFFF, an int equal to -1, leaves the value
            // unchanged.
            this.ssrc = (remoteSsrc - 5546) & 0xFFFFFFFF;
            this.rtcpAddress = rtcpAddress;
            this.remoteSsrc = remoteSsrc;
        }

        public void setRtcpAddress(final SocketAddress address) {
            this.rtcpAddress = address;
        }

        /**
         * Example: last 65535, new 0 gives a difference of -65535, masked to 1, so the packet is
         * in order and, being negative, counts a new cycle. Last 100, new 98 masks to 65534 and is
         * treated as late.
         */
        public void onRtpPacket(final long timestamp, final RtpPacket packet) {
            final int sequenceNumber = packet.getSequenceNumber();
            final int sequenceNumberDifference = sequenceNumber - lastReceivedPacketSequenceNumber;
            // A packet less than half the sequence space ahead (or the first one) advances the
            // last number; an older, reordered packet leaves it as it is.
            final boolean inOrder = totalPackets == 0 || (sequenceNumberDifference & 0xFFFF) < 0x8000;
            if (inOrder) {
                lastReceivedPacketSequenceNumber = sequenceNumber;
            }
            lastReceivedRtpPacketTimestamp = timestamp;
            totalPackets += 1;
            // A forward step that drops the sequence number counts as a 64k cycle. The count is
            // capped at 1 + totalPackets / 65536, so after 100 packets it never exceeds 1.
            if (inOrder && sequenceNumberDifference < 0) {
                // sequence number wrapped - count another 64k cycle
                sequenceNumberCycles = Math.min((1 + (int) (totalPackets >> 16)), (1 + sequenceNumberCycles));
            }
        }

        public void reset() {
            this.lastReceivedPacketSequenceNumber = 0;
            this.sequenceNumberCycles = 0;
            this.totalPackets = 0;
        }

        public void onSsrc(final long timestamp, final int ssrc) {
            // Records only the arrival time; the SSRC argument is not checked against remoteSsrc.
            lastReceivedRtcpPacketTimestamp = timestamp;
        }

        public void onApp(final App app) {
            listener.onApp(this, app);
        }

        public void onBye(final Bye bye) {
            listener.onBye(this, bye);
        }

        /**
         * Receiver reports from the remote side are ignored.
         */
        public void onReceiverReport(final ReceiverReport report) {
        }

        public void onSenderReport(final SenderReport report) {
            lastReceivedSenderReport = report;
            lastReceivedSenderReportTimestamp = lastReceivedRtcpPacketTimestamp;
        }

        public void onSourceDescriptionItems(final SourceDescriptionItems sdes) {
            this.sourceDescription = sdes;
        }

        public int getLocalSsrc() {
            return ssrc;
        }

        public int getRemoteSsrc() {
            return remoteSsrc;
        }

        public ProtocolLayerInfo getInfo() {
            return null;
        }

        /**
         * Long.MIN_VALUE until the first RTP packet reaches this sender.
         */
        public long getLastReceivedPacketTimestamp() {
            return lastReceivedRtpPacketTimestamp;
        }

        public void app(final int subtype, final String name, final ByteArray data) {
            sendApp(new App(ssrc, subtype, name, data));
        }

        public void bye(final String reason) {
            sendBye(new Bye(ssrc, reason));
        }

        public ReceiverReport getLastReport() {
            return lastGeneratedReceiverReport;
        }

        /**
         * Called back by the depacketizer with frames rebuilt from this sender's packets.
         */
        public void onMediaData(long timestamp, MediaData data) {
            // The layer's sender, not the ReliableSender inside an UnreliableSender, is handed out:
            // it is the one that gets the RTCP packets and keeps the last report.
            listener.onMediaData(timestamp, UnicastRtpReceiverProtocolLayer.this.sender, data);
        }

        public void onTime(final long timestamp) {
        }

        protected final void sendApp(final App app) {
            // Each outgoing RTCP packet gets a fresh buffer of maxPacketSize bytes; the Codec
            // writer's return value is used as the datagram length.
            final byte[] buf = new byte[maxPacketSize];
            sendRtcpDatagram(rtcpAddress, buf, 0, Codec.writeApp(buf, 0, app));
        }

        protected final void sendBye(final Bye bye) {
            final byte[] buf = new byte[maxPacketSize];
            sendRtcpDatagram(rtcpAddress, buf, 0, Codec.writeBye(buf, 0, bye));
        }

        /**
         * lost is the caller's running loss count: always 0 from ReliableSender, and the jitter
         * buffer's skipped total from UnreliableSender.
         */
        public final void sendReceiverReport(final long lost) {
            // fractionLost is the lost share of expected packets scaled to 256; 10 lost of 100
            // expected (90 received) gives 25. The cumulative lost count is kept to 24 bits.
            final int fractionLost = totalPackets == 0 ? 0 : (int) ((lost << 8) / (totalPackets + lost));
            final int lostPacketCount = (int) (lost & 0xFFFFFF);
            // Extended highest sequence number: 2 cycles and a last number of 100 give 2 * 65536 +
            // 100 = 131172.
            final int sequenceNumber = (sequenceNumberCycles << 16) + lastReceivedPacketSequenceNumber;
            // Interarrival jitter is not measured; it is reported as 0.
            final int interarrivalJitter = 0;
            // Before any SR the block has no LSR or DLSR. Otherwise LSR is bits 16 to 47 of the
            // SR's 64-bit NTP timestamp, and DLSR runs from the SR's arrival to System.nanoTime(),
            // so arrival timestamps must be on nanoTime's scale: 0.5 s gives 32768.
            final ReportBlock rb = lastReceivedSenderReport == null ? new ReportBlock(
                    remoteSsrc,
                    fractionLost,
                    lostPacketCount,
                    sequenceNumber,
                    interarrivalJitter) :
                    new ReportBlock(
                            remoteSsrc,
                            fractionLost,
                            lostPacketCount,
                            sequenceNumber,
                            interarrivalJitter,
                            (int) ((lastReceivedSenderReport.ntpTimestamp >> 16) & 0xFFFFFFFFL),
                            // DLSR is in units of 1/65536 s
                            (int) (((System.nanoTime() - lastReceivedSenderReportTimestamp) * 65536L) / 1000000000L));
            final ReceiverReport rr = new ReceiverReport(ssrc, new ReportBlock[] { rb });
            // Kept so getLastReport can return the most recent report sent.
            lastGeneratedReceiverReport = rr;
            final byte[] buf = new byte[maxPacketSize];
            sendRtcpDatagram(rtcpAddress, buf, 0, Codec.writeReceiverReport(buf, 0, rr));
            // Each report is followed by an empty datagram to the layer's remote RTP address, when
            // that is set and keep-alive sending is on.
            sendKeepAliveDatagram(rtpTransportLayer, UnicastRtpReceiverProtocolLayer.this.rtpAddress);
        }
    }

    /**
     * Delivers packets to the depacketizer in the order it receives them, reporting sequence gaps
     * as skips; used directly, or inside an UnreliableSender after reordering.
     */
    private final class ReliableSender extends Sender {

        /**
         * -1 means no packet yet; the first packet's RTP timestamp becomes media time zero.
         */
        private long initialPacketTimestamp = -1;
        private long lastPacketTimestamp = -1;
        private int lastPacketSequenceNumber = -1;
        private long lastMediaTimestamp = 0;

        public ReliableSender(SocketAddress rtcpAddress, int remoteSsrc) {
            super(rtcpAddress, remoteSsrc);
        }

        public void onRtpPacket(final long timestamp, final RtpPacket packet) {
            super.onRtpPacket(timestamp, packet);
            // calculating rtp packet timestamp using 32-bit serial arithmetic: the signed 32-bit
            // difference to the last timestamp extends it past a wrap, forwards or backwards
            final long packetTimestamp = initialPacketTimestamp < 0 ?
                    packet.getTimestamp() :
                    lastPacketTimestamp + (int) (packet.getTimestamp() - lastPacketTimestamp);
            // The first packet also sets the sequence baseline to its own number, so its gap works
            // out to -1 and no skip is reported.
            if (initialPacketTimestamp < 0) {
                initialPacketTimestamp = packet.getTimestamp();
                lastPacketSequenceNumber = packet.getSequenceNumber();
            }
            final int sequenceNumber = packet.getSequenceNumber();
            // Packets missing between the last number and this one, modulo 65536: 10 then 14 gives
            // 3 and skips 11 to 13; a consecutive packet gives 0 and a repeat gives -1, so neither
            // skips.
            final int sequenceNumberDifferenceMinus1 = ((sequenceNumber - lastPacketSequenceNumber) & 0xFFFF) - 1;
            if (sequenceNumberDifferenceMinus1 > 0) {
                // packets lost, calling depacketizer skip callback
                depacketizer.skip(lastPacketSequenceNumber + 1, sequenceNumberDifferenceMinus1);
            }
            // Milliseconds since the first packet, using the wrap-extended timestamp: 180000 ticks
            // at 90000 Hz gives 2000. The extension keeps it growing past a wrap, e.g. last
            // 4294967000 and new 200 extend to 4294967496.
            final long mediaTimestamp = (1000 * (packetTimestamp - initialPacketTimestamp)) / clockRate;
            // The delta counts from the last packet for which process returned a positive value,
            // so packets that yield nothing add their time to the next delta.
            if (depacketizer.process(timestamp, mediaTimestamp - lastMediaTimestamp, mediaTimestamp, packet, this) > 0) {
                lastMediaTimestamp = mediaTimestamp;
            }
            lastPacketTimestamp = packetTimestamp;
            lastPacketSequenceNumber = sequenceNumber;
        }

        public void onSenderReport(final SenderReport report) {
            super.onSenderReport(report);
            // No loss is tracked in this mode, so the report always says 0 lost.
            sendReceiverReport(0);
        }

        public void reset() {
            super.reset();
            this.initialPacketTimestamp = -1;
            this.lastPacketTimestamp = -1;
            this.lastPacketSequenceNumber = -1;
            this.lastMediaTimestamp = 0;
        }
    }

    /**
     * Reorders arriving packets in a jitter buffer before handing them in sequence order to its
     * own inner ReliableSender, counting the packets it gives up on as lost.
     */
    private final class UnreliableSender extends Sender {

        private final class JitterBuffer extends ReceivedRtpPacketsJitterBuffer {

            public JitterBuffer() {
                this(512);
            }

            public JitterBuffer(final int capacity) {
                super(capacity);
            }

            protected void onRemove(final long timestamp, final RtpPacket packet) {
                // The inner ReliableSender, not the layer's sender field, which this name shadows
                // here.
                sender.onRtpPacket(timestamp, packet);
            }

            protected void onSkip(final long timestamp, final int n) {
                // The running total feeds both the listener and every later receiver report;
                // totalPackets here counts every arrival at this outer sender.
                lostPackets += n;
                listener.onPacketLoss(timestamp, UnreliableSender.this, lostPackets, totalPackets);
            }
        }

        private final JitterBuffer jitter;
        private final ReliableSender sender;

        /**
         * Sequence number of the last packet handed on; -1 until the first one, which is always
         * delivered at once.
         */
        private int lastPacketSequenceNumber = -1;
        private long lostPackets = 0;

        public UnreliableSender(final SocketAddress rtcpAddress, final int remoteSsrc) {
            super(rtcpAddress, remoteSsrc);
            this.jitter = new JitterBuffer();
            this.sender = new ReliableSender(rtcpAddress, remoteSsrc);
        }

        public void setRtcpAddress(final SocketAddress address) {
            super.setRtcpAddress(address);
            // The inner sender receives the same address, so both agree on where RTCP goes.
            sender.setRtcpAddress(address);
        }

        public void onRtpPacket(final long timestamp, final RtpPacket packet) {
            super.onRtpPacket(timestamp, packet);
            final int sequenceNumber = packet.getSequenceNumber();
            final int sequenceNumberDifferenceMinus1 = ((sequenceNumber - lastPacketSequenceNumber) & 0xFFFF) - 1;
            // The first packet and the next expected one are delivered at once. Any other packet
            // less than the buffer capacity ahead (512 by default) is queued: last 10, new 14 goes
            // in at offset 3. Late packets such as last 100, new 98 (offset 65533) are dropped.
            if (lastPacketSequenceNumber >= 0 && sequenceNumberDifferenceMinus1 != 0) {
                if (sequenceNumberDifferenceMinus1 < jitter.capacity()) {
                    // When the value add returns exceeds jitterBufferMargin, the buffer stops
                    // waiting for the gap, skips it (reaching onSkip) and releases what it holds,
                    // and the last delivered number moves on.
                    if (jitter.add(sequenceNumberDifferenceMinus1, packet) > jitterBufferMargin) {
                        lastPacketSequenceNumber = jitter.skipAndRemove(timestamp);
                    }
                }
            } else {
                jitter.onRemove(timestamp, packet);
                // After delivering this packet, the buffer's result becomes the new last delivered
                // number.
                lastPacketSequenceNumber = jitter.remove(timestamp, sequenceNumber);
            }
        }

        public void onSenderReport(final SenderReport report) {
            super.onSenderReport(report);
            sendReceiverReport(lostPackets);
        }

        public void reset() {
            super.reset();
            // The jitter buffer and the inner sender are cleared along with the counters, so the
            // next packet starts fresh with no gaps.
            jitter.clear();
            sender.reset();
            this.lastPacketSequenceNumber = -1;
            this.lostPackets = 0;
        }
    }

    private final InetSocketAddress rtpAddress;
    private final InetSocketAddress rtcpAddress;

    private IUdpTransportLayer rtpTransportLayer = null;
    private IUdpTransportLayer rtcpTransportLayer = null;

    /**
     * Never null: setListener maps null to EMPTY_LISTENER, so callbacks need no checks.
     */
    private IProtocolLayer.IListener listener = EMPTY_LISTENER;

    /**
     * These settings are volatile because dispatcher tasks read them while other threads may
     * change them.
     */
    private volatile int jitterBufferMargin = 8;
    private volatile int maxPacketSize = 1400;
    private volatile boolean keepAliveDatagramSending = true;
    /**
     * Written by dispatcher tasks when the first RTP or RTCP packet creates a sender, and read by
     * the public methods; null until then.
     */
    private volatile Sender sender = null;

    private ExecutorService dispatcher = null;

    private IPayloadDepacketizer depacketizer = null;
    /**
     * Used in ReliableSender to turn RTP ticks into milliseconds; replaced by the depacketizer's
     * rate when one is set.
     */
    private int clockRate = 90000;

    public UnicastRtpReceiverProtocolLayer() {
        this(null, null);
    }

    public UnicastRtpReceiverProtocolLayer(final InetSocketAddress rtpAddress, final InetSocketAddress rtcpAddress) {
        super();
        this.rtpAddress = rtpAddress;
        this.rtcpAddress = rtcpAddress;
    }

    public void setDispatcher(final ExecutorService dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setJitterBufferMargin(final int margin) {
        this.jitterBufferMargin = margin;
    }

    public void setKeepAliveDatagramSending(final boolean send) {
        this.keepAliveDatagramSending = send;
    }

    public void setMaxPacketSize(final int size) {
        this.maxPacketSize = size;
    }

    public void setPayloadDepacketizer(final IPayloadDepacketizer depacketizer) {
        this.depacketizer = depacketizer;
        // The depacketizer must not be null; its clock rate is read once here.
        this.clockRate = this.depacketizer.getClockRate();
    }

    /**
     * Keeps the current sender and its SSRC but clears its counters and buffers; does nothing
     * before a sender exists.
     */
    public void reset() {
        if (sender == null)
            return;
        sender.reset();
    }

    /**
     * Returns false, sending nothing, until the first packet has created a sender.
     */
    public boolean sendApp(final int subtype, final String name, final ByteArray data) {
        if (sender == null)
            return false;
        sender.app(subtype, name, data);
        return true;
    }

    public void setListener(final IListener listener) {
        this.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    /**
     * Both transports are attached before any keep-alive is sent; each keep-alive goes out only
     * when its remote address is set.
     */
    public void connect(final IUdpTransportLayer rtpTransportLayer, final IUdpTransportLayer rtcpTransportLayer) throws IOException {
        Argument.assertNotNull("rtpTransportLayer", rtpTransportLayer);
        Argument.assertNotNull("rtcpTransportLayer", rtcpTransportLayer);

        this.rtpTransportLayer = rtpTransportLayer;
        this.rtcpTransportLayer = rtcpTransportLayer;

        this.rtpTransportLayer.connect(rtpTransportLayerListener);
        this.rtcpTransportLayer.connect(rtcpTransportLayerListener);

        sendKeepAliveDatagram(rtpTransportLayer, rtpAddress);
        sendKeepAliveDatagram(rtcpTransportLayer, rtcpAddress);
    }

    public ITransportLayerInfo getRtpTransportLayerInfo() {
        return rtpTransportLayer.getInfo();
    }

    public ProtocolLayerInfo getRtpInfo() {
        return ProtocolLayerUtils.createProtocolLayerInfo(rtpTransportLayer);
    }

    public ITransportLayerInfo getRtcpTransportLayerInfo() {
        return rtcpTransportLayer.getInfo();
    }

    public ProtocolLayerInfo getRtcpInfo() {
        return ProtocolLayerUtils.createProtocolLayerInfo(rtcpTransportLayer);
    }

    /**
     * The BYE is sent before the transports close; afterwards the send would fail, and such
     * failures are dropped without notice.
     */
    public void close(final String reason) {
        if (sender != null) {
            sender.bye(reason);
        }
        rtpTransportLayer.close();
        rtcpTransportLayer.close();
    }

    /**
     * ReliableSender and UnreliableSender both inherit Sender's empty onTime, so this currently
     * has no effect.
     */
    public void onTime(final long timestamp) {
        if (sender == null) {
            return;
        }
        sender.onTime(timestamp);
    }

    /**
     * With no address, the datagram leaves with no destination set and the transport layer decides
     * where it goes. Failures are dropped, so report and BYE sending never throw.
     */
    private void sendRtcpDatagram(final SocketAddress address, final byte[] buf, final int offset, final int len) {
        try {
            rtcpTransportLayer.sendDatagramPacket(
                    address == null ?
                            new DatagramPacket(buf, offset, len) :
                            new DatagramPacket(buf, offset, len, address));
        } catch (final Exception e) {
        }
    }

    /**
     * A null address, meaning the RTCP came from an unknown port, selects a ReliableSender; any
     * known address selects an UnreliableSender with a jitter buffer.
     */
    private Sender createSender(final SocketAddress rtcpAddress, final int remoteSsrc) {
        return rtcpAddress == null ? new ReliableSender(rtcpAddress, remoteSsrc) : new UnreliableSender(rtcpAddress, remoteSsrc);
    }

    private void sendKeepAliveDatagram(final IUdpTransportLayer transportLayer, final InetSocketAddress address) {
        if (address == null)
            return;
        if (!keepAliveDatagramSending)
            return;
        try {
            // A zero-length datagram whatever the array holds; send failures are ignored.
            transportLayer.sendDatagramPacket(new DatagramPacket(ByteArrayUtils.ZERO, 0, address));
        } catch (final Exception e) {
        }
    }
}
