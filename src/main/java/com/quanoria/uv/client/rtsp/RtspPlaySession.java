/*
 * Runs the client side of one RTSP playback. It sends SETUP for each media of the presentation and
 * builds one receiver session per media: multicast or unicast, RTP or plain UDP, chosen from the
 * server's Transport reply. All sessions share one dispatcher executor. play() starts the
 * sessions, sends PLAY and records a timestamp that gates timeout reports, and pause() clears it.
 * setup() must run before play(), because the dispatcher is created there. Both teardown() and a
 * client disconnect end in release(), which stops the sessions and hands the video's teardown to
 * the dispatcher.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.Argument;
import com.quanoria.io.ByteArray;
import com.quanoria.util.Executors;
import com.quanoria.util.PropertyUtils;
import com.quanoria.uv.client.rtsp.support.PreprocessingVideo;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.net.NetworkUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IReceiverSession;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtp.RtpUtils;
import com.quanoria.uv.rtp.core.Rtp;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.payload.PayloadFactory;
import com.quanoria.uv.rtp.session.MulticastReceiverRtpSession;
import com.quanoria.uv.rtp.session.MulticastReceiverUdpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverRtpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverUdpSession;
import com.quanoria.uv.rtsp.ISession;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.RtspExecutionException;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.stream.MediaData;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Play session.
 */
public final class RtspPlaySession extends PlaySession implements RtspClient.IRtcpHandler {

    /**
     * Base listener shared by all four session kinds: media goes to the current video, and
     * timeouts and packet loss go to the outer listener. APP packets are dropped here; only the
     * RTP subclasses forward them to the RTCP callback.
     */
    private class ReceiverSessionListener implements IReceiverSession.IListener {

        public ReceiverSessionListener() {
            super();
        }

        @Override
        public void onApp(final MediaTrackInfo track, final App app) {
            // ignored
        }

        @Override
        public void onMediaData(final long timestamp, final MediaTrackInfo track, final MediaData md) {
            try {
                // Exceptions from the video are caught and logged, so they never propagate back
                // into the receiver session that delivered the data.
                video.onMediaData(track, md);
            }
            catch (final Exception e) {
                connection.getLogger().log(2, "onMediaData exception", e, track);
            }
        }

        @Override
        public void onMediaDataTimeout(final long timestamp, final MediaTrackInfo track, final int timeout) {
            // Reports are suppressed while paused (playTimestamp is 0) and during a grace window
            // after PLAY; for example, a timeout of 3 gives a window of 3,000,000 timestamp units
            // after playTimestamp.
            if (isPaused() || (timestamp < playTimestamp + timeout * 1000000L)) {
                return;
            }
            listener.onMediaDataTimeout(track, timeout);
        }

        @Override
        public void onPacketLoss(final long timestamp, final MediaTrackInfo track, final long lostPackets,
                final long totalPackets, final int totalFractionsLost) {
            listener.onPacketLoss(track, lostPackets, totalPackets, totalFractionsLost);
        }
    }

    private final class RtspConnectionTimeListener implements RtspConnection.ITimeListener {

        public RtspConnectionTimeListener() {
            super();
        }

        @Override
        public void onTime(final long time) {
            // The field is read on every tick, so after release() the ticks reach the empty
            // session array instead of stopped sessions.
            RtpUtils.onTime(receiverSessions, time);
        }
    }

    private final class UnicastReceiverRtpSessionListener extends ReceiverSessionListener {

        public UnicastReceiverRtpSessionListener() {
            super();
        }

        @Override
        public void onApp(final MediaTrackInfo track, final App app) {
            rtcpHandlerCallback.onApp(track, app.subtype, app.name, app.data);
        }
    }

    private final class UnicastReceiverUdpSessionListener extends ReceiverSessionListener {

        public UnicastReceiverUdpSessionListener() {
            super();
        }
    }

    private final class MulticastReceiverRtpSessionListener extends ReceiverSessionListener {

        public MulticastReceiverRtpSessionListener() {
            super();
        }

        @Override
        public void onApp(final MediaTrackInfo track, final App app) {
            rtcpHandlerCallback.onApp(track, app.subtype, app.name, app.data);
        }
    }

    private final class MulticastReceiverUdpSessionListener extends ReceiverSessionListener {

        public MulticastReceiverUdpSessionListener() {
            super();
        }
    }

    private final class RtspClientListener extends RtspClient.ListenerAdapter implements RtspClient.IListener {

        public RtspClientListener() {
            super();
        }

        @Override
        public void onDisconnect(final String reason) {
            // A server disconnect runs the same cleanup as teardown(), without sending TEARDOWN.
            release();
        }
    }

    private final RtspClient client;
    private final RtspConnection connection;

    private final IPresentation presentation;
    private final ISession session;
    private final RtpUdpSessionManager sessionManager;

    private final int responseTimeout;

    /**
     * Default profile placed in every SETUP transport request; setProfile must be called before
     * setup to change it.
     */
    private String profile = "RTP/AVP";
    /**
     * Null means no multicast address is requested; it is passed to both transport creation and
     * multicast address resolution.
     */
    private String multicastAddress = null;
    private RtspClientListener rtspClientListener = null;

    private RtspClient.IRtcpHandler.ICallback rtcpHandlerCallback = RtspUtils.EMPTY_RTCP_HANDLER_CALLBACK;

    /**
     * Indexed like the presentation's media; a slot stays null when its SETUP failed or the loop
     * stopped early.
     */
    private IReceiverSession[] receiverSessions = RtpUtils.EMPTY_RECEIVER_SESSIONS;
    private IVideo video = RtspUtils.EMPTY_VIDEO;
    /**
     * Zero is the paused sentinel checked by isPaused and the timeout filter.
     */
    private long playTimestamp = 0;

    // enabled no shutdown
    private ExecutorService dispatcher = null;

    /** Creates RTSP play session. */
    RtspPlaySession(final RtspClient client, final RtspConnection connection, final IPresentation presentation,
            final RtpUdpSessionManager sessionManager, final int responseTimeout) {
        this.client = client;
        this.connection = connection;

        this.presentation = presentation;
        // The RTSP session is bound to this presentation once, at construction, and reused by
        // every request.
        session = this.connection.createSession(RtspUtils.getPresentation(presentation));
        this.sessionManager = sessionManager;

        this.responseTimeout = responseTimeout;
    }

    public void setMulticastAddress(final String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public void setProfile(final String profile) {
        this.profile = profile;
    }

    @Override
    public void setJitterBufferMargin(final MediaTrackInfo track, final int margin) {
        RtpUtils.setJitterBufferMargin(receiverSessions, track, margin);
    }

    @Override
    public void setMediaDataTimeout(final MediaTrackInfo track, final int seconds) {
        RtpUtils.setMediaDataTimeout(receiverSessions, track, seconds);
    }

    /*
     * RTSP
     */

    public int[] setup() {
        return setup(0);
    }

    public int[] setup(final UnicastUdpTransport unicastUdpTransport) {
        if (unicastUdpTransport == null) {
            return setup();
        }
        // The NAT object is passed as a setup argument and picked out again by
        // getSetupNetworkAddressTranslation.
        return setup(unicastUdpTransport.getRtpPort(), unicastUdpTransport.getNetworkAddressTranslation(getHost()));
    }

    public int[] setup(final int rtpPort) {
        return setup(rtpPort, (Object[]) null);
    }

    public int[] setup(final int rtpPort, final Object... setupArguments) {
        Argument.assertPortNotInRange("rtpPort", rtpPort);

        // Created lazily and reused across repeated setup calls; release() nulls it, so a later
        // setup creates a fresh executor.
        if (dispatcher == null) {
            dispatcher = Executors.newNoShutdownExecutor(connection.getDispatcher());
        }

        final int rtpPortCorrected = Rtp.correctRtpPort(rtpPort);
        final INetworkAddressTranslation nat = RtspUtils.getSetupNetworkAddressTranslation(setupArguments);

        final int jitterBufferMargin = (Integer) PropertyUtils.getProperty(client.configuration(),
                "rtpDatagramJitterBufferMargin", Integer.class, 8);
        final int mediaDataTimeout = (Integer) PropertyUtils.getProperty(client.configuration(),
                "rtpDatagramMediaDataTimeout", Integer.class, 3000);
        final Map<String, Object> datagramParameters = RtspUtils.createDatagramParameters(client.configuration());

        // One status code per media; entries stay 0 for media whose SETUP threw or was never
        // attempted.
        final int[] responseCodes = new int[presentation.getNumberOfMedia()];
        // Any sessions from an earlier setup are stopped before the array is replaced, so they do
        // not keep running unreferenced.
        RtpUtils.stopSessions(receiverSessions);
        receiverSessions = new IReceiverSession[responseCodes.length];
        for (int i = 0; i < receiverSessions.length; i++) {
            // Each media gets its own pair of ports starting at an even offset; a corrected port
            // of 5000 gives media 0 port 5000, media 1 port 5002 and media 2 port 5004.
            final int rtpStartPort = rtpPortCorrected + i * 2;
            // The public port goes into the SETUP request, while the local rtpStartPort is used
            // when creating unicast sessions.
            final int rtpStartPortPublic = nat.getPublicPort(rtpStartPort);
            final byte[] datagramPacketBuffer = getDatagramPacketBuffer(i);
            try {
                final IPresentation.IMedia media = presentation.getMedia(i);
                final MediaTrackInfo track = media.getTrackInfo();
                final IPayloadDepacketizer payloadDepacketizer = PayloadFactory
                        .createPayloadDepacketizer(track);

                final RtspConnection.ResponseFuture<StatusCode> future = session.setup(media.getUri(),
                        RtpUdpSessionManager.createTransport(profile, multicastAddress, rtpStartPortPublic));
                // Blocks for up to responseTimeout; the returned status is recorded before the
                // transport is examined.
                responseCodes[i] = RtspUtils.get(Method.SETUP, future, responseTimeout).code;

                // The server's Transport reply, not the request, decides which of the four session
                // kinds is built.
                final String transport = RtspUtils.getTransport(future.getResponse().headerFields.get(HeaderField.TRANSPORT));
                if (RtpUdpSessionManager.isMulticastTransport(transport)) {
                    final InetSocketAddress address = RtpUdpSessionManager.getMulticastAddress(
                            RtpUdpSessionManager.parseTransport(transport), multicastAddress, rtpStartPort);
                    if (RtpUdpSessionManager.isRtpSession(transport)) {
                        final MulticastReceiverRtpSession multicastReceiverRtpSession = sessionManager
                                .createMulticastReceiverRtpSession(track, address, datagramParameters,
                                        datagramPacketBuffer, connection);
                        multicastReceiverRtpSession.setDispatcher(dispatcher);
                        multicastReceiverRtpSession.setPayloadDepacketizer(payloadDepacketizer);
                        multicastReceiverRtpSession.setListener(new MulticastReceiverRtpSessionListener());
                        receiverSessions[i] = multicastReceiverRtpSession;
                    }
                    else {
                        final MulticastReceiverUdpSession multicastReceiverUdpSession = sessionManager
                                .createMulticastReceiverUdpSession(track, address, datagramParameters,
                                        datagramPacketBuffer);
                        multicastReceiverUdpSession.setDispatcher(dispatcher);
                        multicastReceiverUdpSession.setListener(new MulticastReceiverUdpSessionListener());
                        receiverSessions[i] = multicastReceiverUdpSession;
                    }
                }
                else {
                    if (RtpUdpSessionManager.isRtpSession(transport)) {
                        final UnicastReceiverRtpSession unicastReceiverRtpSession = sessionManager
                                .createUnicastReceiverRtpSession(track, rtpStartPort, transport, datagramParameters,
                                        datagramPacketBuffer, connection);
                        unicastReceiverRtpSession.setDispatcher(dispatcher);
                        // Keep-alive datagrams are turned off when isRtpTcpUnicastTransport holds
                        // for this port; otherwise they are sent only when the server host is not
                        // a local address.
                        unicastReceiverRtpSession.setKeepAliveDatagramSending(RtpUdpSessionManager.isRtpTcpUnicastTransport(rtpStartPort) ? false : !NetworkUtils.isLocalAddress(getHost()));
                        unicastReceiverRtpSession.setPayloadDepacketizer(payloadDepacketizer);
                        unicastReceiverRtpSession.setListener(new UnicastReceiverRtpSessionListener());
                        receiverSessions[i] = unicastReceiverRtpSession;
                    }
                    else {
                        final UnicastReceiverUdpSession unicastReceiverUdpSession = sessionManager
                                .createUnicastReceiverUdpSession(track, rtpStartPort, datagramParameters,
                                        datagramPacketBuffer);
                        unicastReceiverUdpSession.setDispatcher(dispatcher);
                        unicastReceiverUdpSession.setListener(new UnicastReceiverUdpSessionListener());
                        receiverSessions[i] = unicastReceiverUdpSession;
                    }
                }
                // Configuration defaults (margin 8, timeout 3000) are applied to every session
                // created in this pass.
                receiverSessions[i].setJitterBufferMargin(jitterBufferMargin);
                receiverSessions[i].setMediaDataTimeout(mediaDataTimeout);
            }
            catch (final RtspExecutionException e) {
                // An UNSUPPORTED_TRANSPORT reply ends the loop, leaving the remaining codes at 0
                // and the remaining slots null; any other failure is logged and the next media is
                // tried.
                if (e.response != null && e.response.code.code == StatusCode.UNSUPPORTED_TRANSPORT.code) {
                    break;
                }
                connection.getLogger().log(2, "SETUP exception", e, rtpStartPort);
            }
            catch (final Exception e) {
                connection.getLogger().log(2, "SETUP exception", e, rtpStartPort);
            }
        }

        // The listeners are registered after the loop, even when some or all SETUP requests
        // failed.
        connection.addTimeListener(new RtspConnectionTimeListener());
        client.addListener(rtspClientListener = new RtspClientListener());

        return responseCodes;
    }

    public void play(final IVideo video, final String range, final Object... playArguments)
            throws IllegalStateException, RtspMethodException {
        // A null video is replaced by the empty one, and it is wrapped in PreprocessingVideo
        // unless "videoPreprocessing" is set to false (the default is true).
        this.video = (video == null) ? RtspUtils.EMPTY_VIDEO : video;
        if (((Boolean) PropertyUtils.getProperty(client.configuration(), "videoPreprocessing", Boolean.class,
                Boolean.TRUE)).booleanValue()) {
            this.video = new PreprocessingVideo(this.video);
        }
        // onPlay runs on the dispatcher, in order with the media callbacks; if setup was never
        // called, the dispatcher is null and this throws NullPointerException.
        dispatcher.execute(new Runnable() {

            @Override
            public void run() {
                RtspPlaySession.this.video.onPlay(RtpUtils.getTracks(receiverSessions));
            }
        });
        // Receivers are started before PLAY is sent; sessions that are already running are left as
        // they are, so resume does not restart them.
        RtpUtils.startSessionsIfNotStarted(receiverSessions, connection.getLogger(), "PLAY exception");
        final RtspConnection.ResponseFuture<StatusCode> future = session.play(range, playArguments);
        RtspUtils.get(Method.PLAY, future, responseTimeout);
        // Set only after PLAY succeeds; if the request throws, the previous value, possibly 0, is
        // kept.
        playTimestamp = RtspUtils.playTimestamp();
    }

    public void play(final IVideo video, final Object... playArguments) throws IllegalStateException,
            RtspMethodException {
        play(video, RtspClient.createRangeNpt(0), playArguments);
    }

    public boolean isPaused() {
        // True before the first successful play and after pause.
        return playTimestamp == 0;
    }

    public boolean pause() throws IllegalStateException, RtspMethodException {
        // If the server's OPTIONS do not list PAUSE, no request is sent and the play state is left
        // unchanged.
        if (!RtspConnection.isMethodAvailableInOptions(Method.PAUSE, client.getSupportedOptions())) {
            return false;
        }
        final RtspConnection.ResponseFuture<StatusCode> future = session.pause();
        final boolean result = RtspUtils.get(Method.PAUSE, future, responseTimeout).code == StatusCode.OK.code;
        // Cleared even when the status is not OK, as long as the request itself did not throw.
        playTimestamp = 0;
        return result;
    }

    public void resume() throws IllegalStateException, RtspMethodException {
        // Replays the stored video with a null range through the full play path, including the
        // video-wrapping step.
        play(video, (String) null);
    }

    public void teardown() throws IllegalStateException, RtspMethodException {
        try {
            final RtspConnection.ResponseFuture<StatusCode> future = session.teardown();
            RtspUtils.get(Method.TEARDOWN, future, responseTimeout);
        }
        finally {
            // Cleanup runs even when TEARDOWN fails or times out, and the exception still reaches
            // the caller.
            release();
        }
    }

    /*
     * RTCP
     */

    @Override
    public void setCallback(final ICallback callback) {
        // A null callback is swapped for the empty one, so the RTP listeners can call it without a
        // null check.
        rtcpHandlerCallback = callback == null ? RtspUtils.EMPTY_RTCP_HANDLER_CALLBACK : callback;
    }

    @Override
    public void sendApp(final MediaTrackInfo track, final int subtype, String name, ByteArray data) {
        // After release() the array is empty, so sending an APP packet affects no session.
        RtpUtils.sendApp(receiverSessions, track, subtype, name, data);
    }

    /*
     * Utils
     */

    private String getHost() {
        return connection.getUrlInfo().host;
    }

    private byte[] getDatagramPacketBuffer(final int id) {
        // Each media index gets its own receive buffer from the client configuration.
        return RtspUtils.getDatagramPacketBuffer(client.configuration(), id);
    }

    /**
     * Can be reached twice, once from teardown and once from onDisconnect; the dispatcher null
     * check makes the second call skip the video part.
     */
    private void release() {
        RtpUtils.stopSessions(receiverSessions);
        // Swapped for the empty array so that later ticks, jitter or timeout changes and sendApp
        // calls find no sessions.
        receiverSessions = RtpUtils.EMPTY_RECEIVER_SESSIONS;
        client.removeListener(rtspClientListener);
        rtspClientListener = null;
        if (dispatcher != null) {
            // The video teardown is queued before shutdown, so it runs after any media callbacks
            // already waiting on the dispatcher.
            dispatcher.execute(new Runnable() {

                @Override
                public void run() {
                    video.onTeardown();
                    video.release();
                    video = RtspUtils.EMPTY_VIDEO;
                }
            });
            dispatcher.shutdown();
            // Nulled so that play() cannot reuse a shut-down executor and setup() creates a new
            // one.
            dispatcher = null;
        }
    }
}
