/*
 * attachAudio and attachCamera store a track with its target address in tag, plus the device.
 * setup builds a sender context and presentation from those tracks, then one multicast sender
 * session per track on a single-thread dispatcher, and feeds each device's frames to its session.
 * record starts any sessions not yet started, and teardown stops them and shuts the dispatcher
 * down. Calls go attach, setup, record, teardown; setup may be repeated and stops the previous
 * sessions first.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.Argument;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.PropertyUtils;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.ISenderSession;
import com.quanoria.uv.rtp.RtpSenderMediaContext;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtp.RtpUtils;
import com.quanoria.uv.rtp.session.MulticastSenderRtpSession;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Publishes at most one audio and one video track, each to a multicast (or loopback) address,
 * over RTP/UDP.
 */
public final class RtpRecordSession {

    public static interface IListener {

    }

    private final Map<String, Object> configuration;
    private final RtpUdpSessionManager sessionManager;

    /**
     * Read by getPresentation and setup, so changes count from the next call to either.
     */
    private String name = "name";
    private String information = "information";

    private MediaTrackInfo audioTrack = null;
    private IMicrophone microphone = null;
    private MediaTrackInfo videoTrack = null;
    private ICamera camera = null;
    /**
     * The session the attached device's one listener feeds; null until setup adds that listener
     * and again when attachAudio or attachCamera takes a new device.
     */
    private AtomicReference<ISenderSession> microphoneSession = null;
    private AtomicReference<ISenderSession> cameraSession = null;

    /**
     * Taken from the sender context on each setup; its media count sizes senderSessions.
     */
    private com.quanoria.uv.rtsp.IPresentation presentation = null;
    private RtspClient.IRtcpHandler.ICallback rtcpHandlerCallback = null;
    private RtpSenderMediaContext senderContext = null;
    /**
     * Never null: setup and teardown replace it, and record skips null slots.
     */
    private ISenderSession[] senderSessions = RtpUtils.EMPTY_SENDER_SESSIONS;

    private IListener listener = null;

    private ILogger logger = Loggers.createSoLogger(0, "RtpMulticastRecordSession");

    private ExecutorService dispatcher = null;

    RtpRecordSession(RtspClient client, RtpUdpSessionManager sessionManager) {
        configuration  = client.configuration();
        this.sessionManager = sessionManager;
    }

    public boolean attachAudio(int codec, byte[] codecConfiguration, InetSocketAddress address, IMicrophone microphone) {
        Argument.assertTrue("Invalid audio codec argument!", Audio.isAudioCodec(codec));
        Argument.assertNotNull("microphone", microphone);

        // assertMulticast throws before any field changes, so a rejected address keeps the earlier
        // audio attachment.
        assertMulticast(address);

        // The address rides in tag for setup to read back as the session's destination.
        audioTrack = new MediaTrackInfo(0, 0, codec, codecConfiguration);
        audioTrack.tag = address;

        this.microphone = microphone;
        // Cleared so the next setup adds a listener to this device; a listener on an earlier
        // microphone keeps its own reference.
        microphoneSession = null;

        return true;
    }

    public boolean attachCamera(int codec, byte[] codecConfiguration, InetSocketAddress address, ICamera camera) {
        Argument.assertTrue("Invalid video codec argument!", Video.isVideoCodec(codec));
        Argument.assertNotNull("camera", camera);

        assertMulticast(address);

        videoTrack = new MediaTrackInfo(1, 1, codec, codecConfiguration);
        // As for audio, the address in tag is read back by setup.
        videoTrack.tag = address;

        this.camera = camera;
        // Cleared so the next setup adds a listener to this camera.
        cameraSession = null;

        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public IPresentation getPresentation() {
        // Builds a new presentation from the current name, information and tracks on each call,
        // without touching setup state.
        return RtspClient.createSdpPresentation(name, information, RtpUtils.getTracks(audioTrack, videoTrack));
    }

    public void setup() {
        final MediaTrackInfo[] tracks = RtpUtils.getTracks(audioTrack, videoTrack);

        // A new context and presentation replace the previous ones on every setup.
        senderContext = RtspClient.FACTORY.create(name, information, tracks);
        presentation  = senderContext.getPresentation();

        if (dispatcher == null) {
            // Created once and reused by later setups until teardown clears it.
            dispatcher = Executors.newSingleThreadExecutor(RtspConnection.createThreadFactory("publish-multicast-session-dispatcher-"));
        }

        final int jitterBufferMargin = (Integer) PropertyUtils.getProperty(configuration, "rtpDatagramJitterBufferMargin", Integer.class, 8);

        // The previous sessions stop before the array is replaced; device listeners stay and are
        // pointed at the new sessions below.
        RtpUtils.stopSessions(senderSessions);
        senderSessions = new ISenderSession[presentation.getNumberOfMedia()];

        for (int i = 0; i < senderSessions.length; i++) {
            // Each track index gets its own send buffer from configuration.
            final byte[] buf = RtspUtils.getDatagramPacketBuffer(configuration, i);

            // A failure on one track is logged with its index and leaves that slot null, which
            // record skips.
            try {
                // The sender context's own track (getPacketizer matches by identity); its tag is
                // the address given to attachAudio or attachCamera.
                final MulticastSenderRtpSession senderSession = sessionManager.createMulticastSenderRtpSession(tracks[i], (InetSocketAddress) tracks[i].tag, RtspUtils.createDatagramParameters(configuration), buf);

                senderSession.setDispatcher(dispatcher);
                senderSession.setPayloadPacketizer(senderContext.getPacketizer(tracks[i]));

                senderSessions[i] = senderSession;

                // Frames from the microphone (type 0) or the camera (type 1) go to the session;
                // it drops them until record() starts it. Each attached device gets one listener,
                // added by the first setup; a later setup points it at the new session.
                if (tracks[i].type == 0) {
                    if (microphoneSession == null) {
                        final AtomicReference<ISenderSession> target = microphoneSession = new AtomicReference<>();
                        microphone.addListener(new IMicrophone.IListener() {
                            @Override
                            public void onAudioData(final MediaData data) {
                                // Each frame is wrapped in a one-element array, as sendMediaData
                                // takes an array.
                                target.get().sendMediaData(new MediaData[] { data });
                            }
                        });
                    }
                    microphoneSession.set(senderSession);
                } else {
                    if (cameraSession == null) {
                        final AtomicReference<ISenderSession> target = cameraSession = new AtomicReference<>();
                        camera.addListener(new ICamera.ListenerAdapter() {
                            @Override
                            public void onVideoData(final MediaData data) {
                                target.get().sendMediaData(new MediaData[] { data });
                            }
                        });
                    }
                    cameraSession.set(senderSession);
                }

            } catch (Exception e) {
                logger.log(2, "SETUP exception", e, i);
            }
        }
    }

    /**
     * Starts each non-null session not yet started, so a second call retries only those still
     * stopped; an IOException on one is logged and the rest still start.
     */
    public void record() throws IllegalStateException {
        for (int i = 0; i < senderSessions.length; i++) {
            final ISenderSession session = senderSessions[i];

            if (session != null) {
                try {
                    if (!session.isStarted()) {
                        session.start();
                    }
                } catch (IOException e) {
                    logger.log(2, "RECORD exception", e, i);
                }
            }
        }
    }

    public void teardown() {
        // With the array emptied, record does nothing until setup runs again.
        RtpUtils.stopSessions(senderSessions);
        senderSessions = RtpUtils.EMPTY_SENDER_SESSIONS;

        if (dispatcher != null) {
            // shutdown lets tasks already queued finish; clearing the field makes the next setup
            // create a new dispatcher.
            dispatcher.shutdown();
            dispatcher = null;
        }
    }

    /**
     * Rejects null and non-multicast addresses with an exception; a loopback address is let
     * through for receivers on this host.
     */
    private void assertMulticast(InetSocketAddress address) throws IllegalArgumentException {
        Argument.assertNotNull("address", address);

        if (!address.getAddress().isMulticastAddress() && !address.getAddress().isLoopbackAddress()) {
            throw new IllegalArgumentException("Invalid multicast address: " + address + "!");
        }
    }
}
