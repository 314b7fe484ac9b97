/*
 * Receives a presentation's media over RTP/UDP and passes the frames to an IVideo. setup builds
 * one receiver session per media entry, multicast or unicast by the media address, all sharing one
 * single-thread dispatcher. play wraps the video, queues onPlay on that dispatcher, starts the
 * sessions and schedules a 200 ms tick on the client's scheduler. teardown stops the sessions,
 * cancels the tick, and queues onTeardown and release before shutting the dispatcher down. So
 * setup must come before play.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.PropertyUtils;
import com.quanoria.uv.client.rtsp.support.PreprocessingVideo;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.net.NetworkUtils;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.IReceiverSession;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtp.RtpUtils;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.payload.PayloadFactory;
import com.quanoria.uv.rtp.session.MulticastReceiverRtpSession;
import com.quanoria.uv.rtp.session.UnicastReceiverRtpSession;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.stream.MediaData;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RtpPlaySession extends PlaySession {

    /**
     * Frames go to whatever video the field holds when each one arrives, with exceptions logged so
     * they do not propagate into the receiving session; timeouts and loss go to the PlaySession
     * listener, and App packets are dropped.
     */
    private final class ReceiverRtpSessionListener implements IReceiverSession.IListener {

        public ReceiverRtpSessionListener() { }

        @Override
        public void onApp(MediaTrackInfo mediaTrack, App app) {}

        @Override
        public void onMediaData(long timestamp, MediaTrackInfo mediaTrack, MediaData data) {
            try {
                video.onMediaData(mediaTrack, data);
            } catch (Exception e) {
                logger.log(2, "onMediaData exception", e, mediaTrack);
            }
        }

        @Override
        public void onMediaDataTimeout(long timestamp, MediaTrackInfo mediaTrack, int timeoutInSeconds) {
            listener.onMediaDataTimeout(mediaTrack, timeoutInSeconds);
        }

        @Override
        public void onPacketLoss(long timestamp, MediaTrackInfo mediaTrack, long totalPacketCount, long totalLossCount, int fractionLost) {
            listener.onPacketLoss(mediaTrack, totalPacketCount, totalLossCount, fractionLost);
        }
    }

    /**
     * Passes the current nanoTime to the receiver sessions; it reads the field on each run, so it
     * follows setup and teardown replacing the array.
     */
    private final class OnTimeNotifier implements Runnable {

        public OnTimeNotifier() { }

        @Override
        public void run() {
            RtpUtils.onTime(receiverSessions, System.nanoTime());
        }
    }

    private final RtspClient client;
    private final Map<String, Object> configuration;
    private final IPresentation presentation;
    private final RtpUdpSessionManager sessionManager;

    /**
     * Replaced wholesale by setup and teardown and never null itself, though a slot is null for
     * media whose setup failed.
     */
    private IReceiverSession[] receiverSessions = RtpUtils.EMPTY_RECEIVER_SESSIONS;
    /**
     * Never null: play and teardown fall back to EMPTY_VIDEO.
     */
    private IVideo video = RtspUtils.EMPTY_VIDEO;
    private ScheduledFuture<?> onTimeNotifier = null;
    private ILogger logger = Loggers.createSoLogger(0, RtpPlaySession.class.getName());
    /**
     * Created by setup and shut down and cleared by teardown; play calls execute on it directly,
     * so play needs setup to have run first.
     */
    private ExecutorService dispatcher = null;

    RtpPlaySession(RtspClient client, IPresentation presentation, RtpUdpSessionManager sessionManager) {
        this.client = client;
        this.configuration = client.configuration();
        this.presentation = presentation;
        this.sessionManager = sessionManager;
    }

    public void setLogger(ILogger logger) {
        // Null becomes a null logger, so log calls need no checks.
        this.logger = (logger == null) ? Loggers.createNullLogger() : logger;
    }

    @Override
    public void setJitterBufferMargin(MediaTrackInfo mediaTrack, int margin) {
        // Affects only the sessions present now; a later setup builds new sessions with the margin
        // from configuration instead.
        RtpUtils.setJitterBufferMargin(receiverSessions, mediaTrack, margin);
    }

    @Override
    public void setMediaDataTimeout(MediaTrackInfo mediaTrack, int timeoutInSeconds) {
        RtpUtils.setMediaDataTimeout(receiverSessions, mediaTrack, timeoutInSeconds);
    }

    public void setup() {
        // Reused across repeated setup calls until teardown clears it.
        if (dispatcher == null) {
            dispatcher = Executors.newSingleThreadExecutor(
            RtspConnection.createThreadFactory("play-rtp-session-dispatcher-" + presentation.getUri())
            );
        }

        // Read once per setup, with 8 as the fallback passed to PropertyUtils, and given to every
        // session built below.
        final int jitterBufferMargin = (Integer) PropertyUtils.getProperty(configuration, "rtpDatagramJitterBufferMargin", Integer.class, 8);

        // Sessions from an earlier setup are stopped before the array is replaced, so they are not
        // left running.
        RtpUtils.stopSessions(receiverSessions);
        receiverSessions = new IReceiverSession[presentation.getNumberOfMedia()];

        for (int i = 0; i < receiverSessions.length; i++) {
            // Each media index gets its own receive buffer from configuration.
            final byte[] buf = RtspUtils.getDatagramPacketBuffer(configuration, i);

            // A failure on one media is logged and leaves its slot null; the remaining media are
            // still set up.
            try {
                final IPresentation.IMedia media       = presentation.getMedia(i);
                final MediaTrackInfo       track       = media.getTrackInfo();
                final IPayloadDepacketizer depacketizer = PayloadFactory.createPayloadDepacketizer(track);

                // Built from the media's address string with 0 passed as the port argument; the
                // resulting IP decides the branch below.
                final InetSocketAddress address = NetworkUtils.createInetSocketAddress(media.getAddress(), 0);

                if (address.getAddress().isMulticastAddress()) {
                    final MulticastReceiverRtpSession rtpSession = sessionManager.createMulticastReceiverRtpSession(track, address, RtspUtils.createDatagramParameters(configuration), buf);

                    rtpSession.setDispatcher(dispatcher);
                    rtpSession.setJitterBufferMargin(jitterBufferMargin);
                    rtpSession.setPayloadDepacketizer(depacketizer);
                    // Each session gets its own listener instance, all forwarding to the same
                    // video and PlaySession listener.
                    rtpSession.setListener(new ReceiverRtpSessionListener());

                    receiverSessions[i] = rtpSession;

                } else {
                    // Unicast receives on the port taken from the parsed address, with a null
                    // remote address argument.
                    final UnicastReceiverRtpSession rtpSession = sessionManager.createUnicastReceiverRtpSession(track, address.getPort(), (InetSocketAddress)null, RtspUtils.createDatagramParameters(configuration), buf, 0);

                    rtpSession.setDispatcher(dispatcher);
                    rtpSession.setJitterBufferMargin(jitterBufferMargin);
                    rtpSession.setPayloadDepacketizer(depacketizer);
                    rtpSession.setListener(new ReceiverRtpSessionListener());

                    receiverSessions[i] = rtpSession;
                }

            } catch (Exception e) {
                logger.log(2, "SETUP exception", e);
            }
        }
    }

    public void play(IVideo video, Object... arguments) throws IllegalStateException {
        // Null becomes EMPTY_VIDEO, so later callbacks need no null checks.
        this.video = (video == null) ? RtspUtils.EMPTY_VIDEO : video;

        // With videoPreprocessing absent or true, the video is wrapped, and the wrapper rather
        // than the caller's object gets every later callback.
        if ((Boolean) PropertyUtils.getProperty(client.configuration(), "videoPreprocessing", Boolean.class, true)) {
            this.video = new PreprocessingVideo(this.video);
        }

        // Queued on the single dispatcher thread before the sessions start, so any work the
        // sessions later queue on it runs after onPlay.
        dispatcher.execute(
        new Runnable() {
            @Override
            public void run() {
                RtpPlaySession.this.video.onPlay(RtpUtils.getTracks(receiverSessions));
            }
        }
        );

        // Sessions started by an earlier play keep running; failures go to the logger with the
        // message passed here.
        RtpUtils.startSessionsIfNotStarted(receiverSessions, logger, "PLAY exception");

        // A repeated play replaces the tick instead of adding a second; cancel(false) lets a
        // running tick finish.
        if (onTimeNotifier != null) {
            onTimeNotifier.cancel(false);
        }
        // First tick at once, then every 200 ms, that is five onTime calls per second.
        onTimeNotifier = client.scheduler.scheduleAtFixedRate(new OnTimeNotifier(), 0, 200, TimeUnit.MILLISECONDS);
    }

    public void teardown() {
        // Sessions are stopped and the array emptied before the video's teardown is queued.
        RtpUtils.stopSessions(receiverSessions);
        receiverSessions = RtpUtils.EMPTY_RECEIVER_SESSIONS;

        if (onTimeNotifier != null) {
            // cancel(true) may interrupt a tick that is running.
            onTimeNotifier.cancel(true);
        }

        if (dispatcher != null) {
            // Runs after any task already queued, such as a pending onPlay; shutdown below still
            // lets this queued task run.
            dispatcher.execute(
            new Runnable() {
                @Override
                public void run() {
                    RtpPlaySession.this.video.onTeardown();
                    RtpPlaySession.this.video.release();
                    RtpPlaySession.this.video = RtspUtils.EMPTY_VIDEO;
                }
            }
            );

            dispatcher.shutdown();
            // Cleared so the next setup creates a fresh dispatcher.
            dispatcher = null;
        }
    }
}
