/*
 * Binds a block of local UDP ports for RTP and RTCP. When STUN servers are given, it learns the
 * public address of each port so that SETUP can advertise ports reachable from outside. start
 * picks a random base port and binds it, drives the STUN acceptor with a 200 ms timer, and waits
 * until there are as many reports as ports. It then checks that the public ports still form even
 * RTP ports, each followed by its RTCP port, and tries up to three times. getRtpPort and
 * getNetworkAddressTranslation feed RtspRecordSession.setup, and release stops the timer, the
 * dispatcher and the acceptor.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.util.ArrayUtils;
import com.quanoria.util.Executors;
import com.quanoria.uv.nat.StunClientUdpDatagramAcceptor;
import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.net.IUdpDatagramAcceptor;
import com.quanoria.uv.net.NetworkAddressTranslationFactory;
import com.quanoria.uv.net.NetworkUtils;
import com.quanoria.uv.net.nat.AbstractNetworkAddressTranslation;
import com.quanoria.uv.net.udp.NoReleaseUdpDatagramAcceptor;
import com.quanoria.uv.rtp.core.Rtp;
import com.quanoria.uv.rtsp.RtspConnection;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class UnicastUdpTransport {

    /**
     * Folds any port back into the bound block before asking the wrapped translation. With iport
     * 40000 and ports 4, port 40006 becomes 40000 + (6 % 4) = 40002.
     */
    private final class NetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation{

        public final INetworkAddressTranslation nat;

        public final int iport;

        public final int ports;

        public NetworkAddressTranslation(final INetworkAddressTranslation nat, final int iport, final int ports) {
            this.nat   = nat;
            this.iport = iport;
            this.ports = ports;
        }

        //--- INetworkAddressTranslation ---------------------------------------

        @Override
        public InetSocketAddress getPublicAddress(final InetSocketAddress address) {
            // Only the port of address is used; the folded port goes into a wildcard-address
            // socket address before the lookup.
            return nat.getPublicAddress(new InetSocketAddress(iport + ((address.getPort() - iport) % ports)));
        }

        @Override
        public int getPublicPort(final int port) {
            return nat.getPublicPort(iport + ((port - iport) % ports));
        }

    }

    private final class StunUdpDatagramAcceptorListener implements StunClientUdpDatagramAcceptor.IListener {

        /**
         * One slot per port, indexed by offset from iport, and filled by the first discovery
         * reported for that port.
         */
        public final InetSocketAddress[] addresses;

        /**
         * Counts reports, both discoveries and invalid-server notices, and is read by the polling
         * loop in start.
         */
        private AtomicInteger notifications = new AtomicInteger(0);

        public StunUdpDatagramAcceptorListener() {
            addresses = new InetSocketAddress[ports];
        }

        public boolean isStunComplete() {
            // Completion is reached when the reports equal the slot count. An invalid-server
            // notice counts without filling a slot, so completion can leave null entries, which
            // start then rejects.
            return notifications.get() >= addresses.length;
        }

        //--- StunClientUdpDatagramAcceptor.IListener --------------------------

        @Override
        public void onDiscoveredPublicAddress(final InetSocketAddress localAddress, final InetSocketAddress publicAddress) {
            // Ports outside the block are ignored, and so are repeat reports for a slot that is
            // already filled, so neither can push the count up.
            final int ndx = localAddress.getPort() - iport;

            if (ndx < 0 || ndx >= addresses.length) {
                return;
            }

            if (addresses[ndx] != null) {
                return;
            }

            addresses[ndx] = publicAddress;

            notifications.incrementAndGet();
        }

        @Override
        public void onInvalidServer(final InetSocketAddress address) {
            notifications.incrementAndGet();

            System.err.println("Invalid STUN server: " + address);
        }

    }

    private final class OnTimeNotifier implements Runnable {

        public OnTimeNotifier() {
        }

        //--- Runnable ---------------------------------------------------------

        @Override
        public void run() {
            // Gives the acceptor the current nanoTime on each tick of the schedule set up in
            // start.
            acceptor.onTime(System.nanoTime());
        }

    }

    private final StunClientUdpDatagramAcceptor acceptor;
    private ScheduledFuture<?>                onTimeNotifier = null;
    private ExecutorService                   dispatcher     = null;
    private int                               iport          = -1;
    private int                               ports          = -1;
    /**
     * Null until a STUN run has finished, null again after three failed runs, and never set when
     * no servers are given.
     */
    private InetSocketAddress[]               publicAddresses = null;

    public UnicastUdpTransport(final IUdpDatagramAcceptor acceptor) {
        this.acceptor = new StunClientUdpDatagramAcceptor(new NoReleaseUdpDatagramAcceptor(acceptor));
    }

    // public methods

    public InetSocketAddress[] getPublicAddresses() {
        return publicAddresses;
    }

    public void release() {
        if (onTimeNotifier != null) {
            onTimeNotifier.cancel(true);
        }

        if (dispatcher != null) {
            dispatcher.shutdown();
        }

        acceptor.release();
    }

    // package methods

    boolean start(final int ports, final InetSocketAddress[] servers, final ScheduledExecutorService scheduler, final Map<String, Object> configuration) {
        // A second call returns true at once without rebinding, because the dispatcher is created
        // on the first call and never cleared.
        if (dispatcher != null) { // already started
            return true;
        }

        this.ports = ports;

        dispatcher = Executors.newSingleThreadExecutor(RtspConnection.createThreadFactory("udp-transport"));

        // Without STUN servers the local ports are used as they are. A random base from 32312 to
        // 36407, passed through Rtp.correctRtpPort, is tried until the acceptor binds.
        if (ArrayUtils.isNullOrEmpty(servers)) {

            do {
                iport = Rtp.correctRtpPort(32312 + new Random().nextInt(4096));
            }
            while (!acceptor.start(iport, this.ports, dispatcher, configuration));

            return true;
        }

        acceptor.setPublicServers(servers);

        // The condition attempt++ < 3 runs the body three times. Each run gets a fresh listener,
        // so counts from a failed run do not carry over.
        for (int attempt = 0; attempt++ < 3;) {

            final StunUdpDatagramAcceptorListener listener = new StunUdpDatagramAcceptorListener();

            acceptor.setListener(listener);

            do {
                iport = Rtp.correctRtpPort(32312 + new Random().nextInt(4096));
            }
            while (!acceptor.start(iport, this.ports, dispatcher, configuration));

            // Started before the wait below so the acceptor keeps getting ticks. After a
            // successful run it keeps going until release.
            onTimeNotifier = scheduler.scheduleAtFixedRate(new OnTimeNotifier(), 0, 200, TimeUnit.MILLISECONDS);

            // Blocks the caller in 100 ms sleeps, with no time limit, until the listener reports
            // completion.
            while (!listener.isStunComplete()) {
                com.quanoria.Thread.sleep(100L);
            }

            // check the discovered public addresses

            boolean result = true;

            // Public ports must come in RTP/RTCP pairs. 50000/50001 passes, 50001/50002 fails the
            // even test, and 50000/50004 fails the test that RTCP comes right after RTP.
            for (int i = 0; i < listener.addresses.length; i += 2) {
                final InetSocketAddress rtpAddress  = listener.addresses[i];
                final InetSocketAddress rtcpAddress = listener.addresses[i + 1];

                if (rtpAddress == null || rtcpAddress == null) {
                    result = false;
                    break;
                }

                if ((rtpAddress.getPort() & 0x01) != 0) { // must be even
                    result = false;
                    break;
                }

                if (rtpAddress.getPort() != (rtcpAddress.getPort() - 1)) {
                    result = false;
                    break;
                }
            }

            // Stored even when a check fails; only after the last failed run is it cleared below.
            publicAddresses = listener.addresses;

            if (result) {
                return true;
            }

            // Stops the ticks before the next attempt schedules its own.
            onTimeNotifier.cancel(true);
        }

        publicAddresses = null;

        return false;
    }

    int getRtpPort() {
        return iport;
    }

    INetworkAddressTranslation getNetworkAddressTranslation(final String host) {
        // A local server host needs no translation, so the public port is the folded local port;
        // otherwise the acceptor's translation is used.
        return new NetworkAddressTranslation(NetworkUtils.isLocalAddress(host) ?
                                             NetworkAddressTranslationFactory.newNoNetworkAddressTranslation() :
                                             acceptor.getNetworkAddressTranslation(),
                                             iport,
                                             ports);
    }

}
