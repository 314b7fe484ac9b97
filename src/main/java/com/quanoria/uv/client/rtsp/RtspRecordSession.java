/*
 * Drives an RTSP recording session. Audio and camera tracks are attached first, then ANNOUNCE
 * publishes a presentation built from them. SETUP opens one RTP sender session per media and binds
 * the microphone and camera listeners to it, RECORD starts sending, and PAUSE or TEARDOWN follow.
 * The calls must go in that order: setup reads the presentation and sender context that announce
 * creates, and record, pause and teardown use the session that setup opens. Captured frames go
 * from the device listeners straight into the sender sessions, and incoming RTCP APP packets go to
 * the registered callback. Release stops the senders and the dispatcher, on teardown or when the
 * client disconnects.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.Argument;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.util.Executors;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.net.INetworkAddressTranslation;
import com.quanoria.uv.rtp.ISenderSession;
import com.quanoria.uv.rtp.RtpSenderMediaContext;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtp.RtpUtils;
import com.quanoria.uv.rtp.core.Rtp;
import com.quanoria.uv.rtp.event.App;
import com.quanoria.uv.rtp.session.UnicastSenderRtpSession;
import com.quanoria.uv.rtsp.ISession;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.RtspExecutionException;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class RtspRecordSession extends RecordSession implements RtspClient.IRtcpHandler {

    /**
     * Base listener that drops RTCP APP packets; the unicast subclass overrides onApp to forward
     * them.
     */
    private class SenderSessionListener implements ISenderSession.IListener {

        public SenderSessionListener() {
        }

        //--- ISenderSession.IListener -----------------------------------------

        @Override
        public void onApp(final MediaTrackInfo trackInfo, final App app) {
            // do nothing
        }

    }

    private final class UnicastSenderRtpSessionListener extends SenderSessionListener {

        public UnicastSenderRtpSessionListener() {
            super();
        }

        //--- SenderSessionListener --------------------------------------------

        @Override
        public void onApp(final MediaTrackInfo trackInfo, final App app) {
            // The callback field is read on every packet, so a callback set later through
            // setCallback takes effect at once.
            rtcpHandlerCallback.onApp(trackInfo, app.subtype, app.name, app.data);
        }

    }

    private final class RtspClientListener extends RtspClient.ListenerAdapter implements RtspClient.IListener {

        public RtspClientListener() {
        }

        // --- RtspClient.IListener --------------------------------------------

        @Override
        public void onDisconnect(final String reason) {
            // A lost connection runs the same cleanup as teardown, so sender sessions and the
            // dispatcher do not keep running without a server.
            release();
        }

    }

    private final class CameraListener extends ICamera.ListenerAdapter implements ICamera.IListener {

        /**
         * A one-element array that is reused for every frame, because sendMediaData takes an
         * array; each frame overwrites slot 0 before the send.
         */
        private final MediaData[]    data;
        /**
         * Not final: a later setup points it at the new sender session, so the listener already
         * added to the camera is reused instead of being added twice.
         */
        private ISenderSession       session;

        public CameraListener(final ISenderSession session) {
            data         = new MediaData[1];
            this.session = session;
        }

        //--- ICamera.IListener ------------------------------------------------

        @Override
        public void onVideoData(final MediaData mediaData) {
            data[0] = mediaData;
            session.sendMediaData(data);
        }

    }

    private final class MicrophoneListener implements IMicrophone.IListener {

        private final MediaData[]    data;
        /**
         * Repointed by setup in the same way as the camera listener's session.
         */
        private ISenderSession       session;

        public MicrophoneListener(final ISenderSession session) {
            data         = new MediaData[1];
            this.session = session;
        }

        //--- IMicrophone.IListener --------------------------------------------

        @Override
        public void onAudioData(final MediaData mediaData) {
            data[0] = mediaData;
            session.sendMediaData(data);
        }

    }

    private final RtspClient          client;
    private final RtspConnection      connection;
    private final RtpUdpSessionManager  rtpSessionManager;
    private final int                   responseTimeout;
    /**
     * Opened by setup; record, pause and teardown all go through it.
     */
    private ISession                    session                = null;
    private String                      name                   = "name";
    private String                      information            = "information";
    private MediaTrackInfo                audioTrack             = null;
    private IMicrophone                 microphone             = null;
    private MediaTrackInfo                videoTrack             = null;
    private ICamera                     camera                 = null;
    private MicrophoneListener          microphoneListener     = null;
    private CameraListener              cameraListener         = null;
    private com.quanoria.uv.rtsp.IPresentation presentation       = null;
    private RtspClientListener          rtspClientListener     = null;
    /**
     * Starts as the empty callback rather than null, so onApp can always call it.
     */
    private RtspClient.IRtcpHandler.ICallback rtcpHandlerCallback    = RtspUtils.EMPTY_RTCP_HANDLER_CALLBACK;
    private RtpSenderMediaContext         senderContext          = null;
    /**
     * Indexed like the presentation's media. An entry stays null when its SETUP failed or the
     * server answered with a non-RTP transport.
     */
    private ISenderSession[]            senderSessions         = RtpUtils.EMPTY_SENDER_SESSIONS;
    private RecordSession.IListener     listener               = null;
    /**
     * Created by the first setup from the connection's dispatcher and shared by every sender
     * session. Release shuts it down and clears it, so the next setup makes a new one.
     */
    private ExecutorService             dispatcher             = null;

    RtspRecordSession(final RtspClient          client,
                      final RtspConnection      connection,
                      final RtpUdpSessionManager  rtpSessionManager,
                      final int                   responseTimeout) {
        this.client           = client;
        this.connection       = connection;
        this.rtpSessionManager  = rtpSessionManager;
        this.responseTimeout  = responseTimeout;
    }

    // public methods

    public void setListener(final RecordSession.IListener listener) {
        this.listener = listener;
    }

    public boolean attachAudio(final int codec, final byte[] codecConfig, final IMicrophone microphone) {
        Argument.assertTrue("Invalid audio codec argument!", Audio.isAudioCodec(codec));
        Argument.assertNotNull("microphone", microphone);

        // Audio takes track slot 0. Clearing the listener makes the next setup register a fresh
        // listener on this microphone instead of reusing one bound to an earlier device.
        this.audioTrack = new MediaTrackInfo(0, 0, codec, codecConfig);
        this.microphone   = microphone;
        this.microphoneListener = null;

        return true;
    }

    public boolean attachCamera(final int codec, final byte[] codecConfig, final ICamera camera) {
        Argument.assertTrue("Invalid video codec argument!", Video.isVideoCodec(codec));
        Argument.assertNotNull("camera", camera);

        // Video takes track slot 1, and the listener is cleared for the same reason as on the
        // audio side.
        this.videoTrack = new MediaTrackInfo(1, 1, codec, codecConfig);
        this.camera     = camera;
        this.cameraListener = null;

        return true;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setInformation(final String information) {
        this.information = information;
    }

    public IPresentation getPresentation() {
        // Builds an SDP presentation from the current name, information and attached tracks.
        // Unlike announce it stores nothing, so it can preview what will be announced.
        return RtspClient.createSdpPresentation(name, information, RtpUtils.getTracks(audioTrack, videoTrack));
    }

    public void announce(final String url) throws IllegalStateException, RtspMethodException {
        final MediaTrackInfo[]  trackInfos = RtpUtils.getTracks(audioTrack, videoTrack);

        // The sender context holds the tracks and packetizers that setup later needs, and its
        // presentation is the one setup opens the session on.
        senderContext = RtspClient.FACTORY.create(name, information, trackInfos);
        presentation  = senderContext.getPresentation(url);

        // Waits on the ANNOUNCE response, bounded by responseTimeout.
        RtspUtils.get(Method.ANNOUNCE, connection.announce(presentation, null), responseTimeout);
    }

    public int[] setup() {
        return setup(0);
    }

    public int[] setup(final UnicastUdpTransport transport) {
        // A null transport falls back to setup(). Otherwise the transport's bound RTP port and a
        // translation chosen for the server host are used, so SETUP advertises the ports that the
        // transport mapped.
        return (transport == null) ?
               setup() :
               setup(transport.getRtpPort(), transport.getNetworkAddressTranslation(getHost()));
    }

    public int[] setup(final int rtpPort) {
        // Passes no extra arguments, so RtspUtils.getSetupNetworkAddressTranslation decides the
        // translation.
        return setup(rtpPort, (Object[])null);
    }

    public int[] setup(int rtpPort, final Object... arguments) {
        Argument.assertPortNotInRange("rtpPort", rtpPort);

        if (dispatcher == null) {
            dispatcher = Executors.newNoShutdownExecutor(connection.getDispatcher());
        }

        // Each call opens a new RTSP session on the announced presentation.
        session = connection.createSession(presentation);

        rtpPort = Rtp.correctRtpPort(rtpPort);

        final INetworkAddressTranslation    nat              = RtspUtils.getSetupNetworkAddressTranslation(arguments);
        final Map<String, Object>           datagramParams   = RtspUtils.createDatagramParameters(client.configuration());
        // One result per media. An entry stays 0 when its SETUP threw or was never sent.
        final int[]                         responseCodes    = new int[presentation.getNumberOfMedia()];

        // Stops the senders from an earlier setup before the array is replaced, so they do not
        // keep running without a reference.
        RtpUtils.stopSessions(senderSessions);
        senderSessions = new ISenderSession[responseCodes.length];

        for (int i = 0; i < senderSessions.length; ++i) {
            // Each media is two ports further on: with rtpPort 40000, media 0 uses 40000 and media
            // 1 uses 40002. The translated public port is the one SETUP advertises.
            final int rtpPort0      = rtpPort + (i * 2);
            final int publicRtpPort = nat.getPublicPort(rtpPort0);

            getDatagramPacketBuffer(i);

            try {
                final com.quanoria.uv.rtsp.IPresentation.IMedia media = presentation.getMedia(i);
                // The sender context's own track: getPacketizer matches by identity, and the
                // factory adds one media per track, in order.
                final MediaTrackInfo trackInfo = senderContext.tracks[i];
                // Offers the public client port, and mode=record tells the server that this client
                // sends the media.
                final RtspConnection.ResponseFuture<StatusCode> setupFuture = session.setup(media.getUri(), RtpUdpSessionManager.createTransport(publicRtpPort) + ";mode=record");

                responseCodes[i] = RtspUtils.get(Method.SETUP, setupFuture, responseTimeout).code;

                // The server's Transport reply decides what happens next: only an RTP transport
                // gets a sender session.
                final String transport  = RtspUtils.getTransport(setupFuture.getResponse().headerFields.get(HeaderField.TRANSPORT));

                if (RtpUdpSessionManager.isRtpSession(transport)) {
                    final UnicastSenderRtpSession senderSession;
                    
                    // The sender is created on the local port rtpPort0, not on the advertised
                    // public port.
                    senderSession = rtpSessionManager.createUnicastSenderRtpSession(trackInfo, rtpPort0, transport, datagramParams, connection);
                    senderSession.setDispatcher(dispatcher);
                    senderSession.setPayloadPacketizer(senderContext.getPacketizer(trackInfo));
                    senderSession.setListener(new UnicastSenderRtpSessionListener());
                    senderSessions [i] = senderSession;

                    // bind the sender session to microphone (0) or camera (1)
                    switch (trackInfo.type) {
                        case 0:
                            if (microphone != null) {
                                // The listener is added to the device only once; later setups just
                                // repoint its session, so frames go to the newest sender.
                                if (microphoneListener == null) {
                                    microphone.addListener(microphoneListener = new MicrophoneListener(senderSession));
                                }
                                microphoneListener.session = senderSession;
                            }
                            break;
                        case 1:
                            if (camera != null) {
                                if (cameraListener == null) {
                                    camera.addListener(cameraListener = new CameraListener(senderSession));
                                }
                                cameraListener.session = senderSession;
                            }
                            break;
                    }
                }
            }
            catch (final RtspExecutionException e) {
                // An Unsupported Transport reply ends the loop and leaves the remaining media
                // without SETUP. Other failures are logged and the next media is tried.
                if (e.response != null && e.response.code.code == StatusCode.UNSUPPORTED_TRANSPORT.code) {
                    break;
                }
                connection.getLogger().log(2, "SETUP exception", e, rtpPort0);
            }
            catch (final Exception e) {
                connection.getLogger().log(2, "SETUP exception", e, rtpPort0);
            }
        }

        // Registers for disconnect events so that a dropped connection releases the senders.
        client.addListener(rtspClientListener = new RtspClientListener());

        return responseCodes;
    }

    public void record() throws IllegalStateException, RtspMethodException {
        for (int i = 0; i < senderSessions.length; ++i) {
            final ISenderSession senderSession = senderSessions[i];

            if (senderSession != null) {
                try {
                    // Senders that are already running are skipped, so record after pause does not
                    // restart them. A failed start is logged and the other senders still start.
                    if (!senderSession.isStarted()) {
                        senderSession.start();
                    }
                }
                catch (final IOException e) {
                    connection.getLogger().log(2, "RECORD exception", e, i);
                }
            }
        }

        // The senders are started before RECORD is sent, so they are ready once the server accepts
        // it.
        RtspUtils.get(Method.RECORD, session.record(), responseTimeout);
    }

    public void pause() throws IllegalStateException, RtspMethodException {
        RtspUtils.get(Method.PAUSE, session.pause(), responseTimeout);
    }

    public void teardown() throws IllegalStateException, RtspMethodException {
        try {
            RtspUtils.get(Method.TEARDOWN, session.teardown(), responseTimeout);
        }
        catch (final RtspMethodException e) {
            throw e;
        }
        finally {
            // Runs whether or not TEARDOWN throws, so the senders and the dispatcher are stopped
            // either way.
            release();
        }
    }

    // --- RtspClient.IRtcpHandler ---------------------------------------------

    @Override
    public void setCallback(final RtspClient.IRtcpHandler.ICallback callback) {
        // Null is replaced by the empty callback, keeping rtcpHandlerCallback non-null for onApp.
        rtcpHandlerCallback = (callback == null) ? RtspUtils.EMPTY_RTCP_HANDLER_CALLBACK : callback;
    }

    @Override
    public void sendApp(final MediaTrackInfo trackInfo, final int subtype, final String name, final ByteArray data) {
        // Hands the current sender sessions to RtpUtils.sendApp; before setup and after release
        // this is the empty array.
        RtpUtils.sendApp(senderSessions, trackInfo, subtype, name, data);
    }

    // private methods

    private String getHost() {
        return connection.getUrlInfo().host;
    }

    private byte[] getDatagramPacketBuffer(final int trackID) {
        return RtspUtils.getDatagramPacketBuffer(client.configuration(), trackID);
    }

    private void release() {
        RtpUtils.stopSessions(senderSessions);
        // Uses the empty array, not null, so record and sendApp can still loop over it after
        // release.
        senderSessions = RtpUtils.EMPTY_SENDER_SESSIONS;

        client.removeListener(rtspClientListener);

        rtspClientListener = null;

        if (dispatcher != null) {
            // Shutting the dispatcher down here means a later setup starts a new one, because the
            // field is cleared right after.
            dispatcher.shutdown();
            dispatcher = null;
        }
    }

}
