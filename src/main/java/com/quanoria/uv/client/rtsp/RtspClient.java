package com.quanoria.uv.client.rtsp;

import com.quanoria.io.ByteArray;
import com.quanoria.util.PropertyUtils;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.client.rtsp.support.PartOfPresentation;
import com.quanoria.uv.client.rtsp.support.Presentation;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.RtpSenderMediaContextFactory;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtsp.RtspConnection;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;
import com.quanoria.uv.rtsp.support.Codec;
import com.quanoria.uv.rtsp.support.SdpPresentation;
import com.quanoria.uv.sdp.Sdp;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * RTSP client, the entry point of the library: connects to a server, describes the presentation
 * and creates the play and record sessions (RTSP or plain RTP) that run over the connection.
 * <p>
 * The configuration map also feeds the TCP transport (socket and IO timeout keys), the RTP
 * datagram keys ("rtpDatagram...") and "rtspResponseTimeout" (Integer, seconds, default 10).
 */
public final class RtspClient {

    /**
     * Builds the SDP and packetizers of the record sessions; the SDP "tool" names this product.
     */
    public static final RtpSenderMediaContextFactory FACTORY = new RtpSenderMediaContextFactory(RtspConnection.getProductName() + " " + RtspConnection.getProductVersion());

    public static IPresentation createSdpPresentation(final String name, final String information, final MediaTrackInfo[] tracks) {
        return new Presentation(FACTORY.create(name, information, tracks).getPresentation());
    }

    /**
     * @return "npt=start-" with the start given in milliseconds, e.g. "npt=0.000-".
     */
    public static String createRangeNpt(final long start) {
        return Sdp.prepareNptRange(start, null);
    }

    /**
     * Client events.
     */
    public static interface IListener {

        void onDisconnect(String reason);
    }

    public static class ListenerAdapter implements IListener {

        @Override
        public void onDisconnect(final String reason) {
        }
    }

    /**
     * RTCP APP packets (RFC 3550 section 6.7) of a session.
     */
    public static interface IRtcpHandler {

        void setCallback(ICallback callback);

        /**
         * @param track the track whose RTP session sends it, or null for all.
         */
        void sendApp(MediaTrackInfo track, int subtype, String name, ByteArray data);

        public static interface ICallback {

            void onApp(MediaTrackInfo track, int subtype, String name, ByteArray data);
        }

        public static class CallbackAdapter implements ICallback {

            @Override
            public void onApp(final MediaTrackInfo track, final int subtype, final String name, final ByteArray data) {
            }
        }
    }

    /**
     * Hands the connection's messages to the caller's interceptor: requests this client sends and
     * responses it receives can be changed.
     */
    private final class MessageInterceptor implements com.quanoria.uv.rtsp.IMessageInterceptor {

        @Override
        public Request onRequest(final Source source, final Request request) {
            final IMessageInterceptor interceptor = messageInterceptor;
            if (interceptor != null)
                interceptor.onRequest(uri, new RtspRequest(source == Source.CLIENT, request));
            return request;
        }

        @Override
        public Response onResponse(final Source source, final Response response) {
            final IMessageInterceptor interceptor = messageInterceptor;
            if (interceptor != null)
                interceptor.onResponse(uri, new RtspResponse(source == Source.SERVER, response));
            return response;
        }
    }

    private final class ConnectionHandler extends RtspConnection.HandlerAdapter {

        @Override
        public void onDisconnect(final String reason) {
            for (final IListener listener : listeners)
                listener.onDisconnect(reason);
        }
    }

    /**
     * Sends a request anew each time it is called.
     */
    private static interface IRequest<T> {

        RtspConnection.ResponseFuture<T> send();
    }

    private final Map<String, Object> configuration;
    /**
     * Alive for the client's lifetime (the connection has its own).
     */
    final ScheduledExecutorService scheduler;
    /**
     * Shared by all sessions and UDP transports of this client.
     */
    private final RtpUdpSessionManager sessionManager;
    private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
    private final int responseTimeout;

    private volatile IMessageInterceptor messageInterceptor = null;
    private RtspConnection connection = null;
    private String url = null;
    /**
     * URL without user info, given to the message interceptor.
     */
    private volatile String uri = null;
    private String[] supportedOptions = Codec.ALL_OPTIONS;

    public RtspClient(final Map<String, Object> configuration) {
        this.configuration = configuration == null ? new HashMap<String, Object>() : new HashMap<String, Object>(configuration);
        responseTimeout = (Integer) PropertyUtils.getProperty(this.configuration, "rtspResponseTimeout", Integer.class, 10);
        scheduler = Executors.newSingleThreadScheduledExecutor(RtspConnection.createThreadFactory("rtsp-client-scheduler"));
        sessionManager = new RtpUdpSessionManager(RtspConnection.getProductName());
    }

    public Map<String, Object> configuration() {
        return configuration;
    }

    public void addListener(final IListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener(final IListener listener) {
        listeners.remove(listener);
    }

    /**
     * Set before or after connect; null removes it.
     */
    public void setMessageInterceptor(final IMessageInterceptor interceptor) {
        messageInterceptor = interceptor;
    }

    /**
     * @return the methods the server listed in its OPTIONS answer, all methods before connect.
     */
    public String[] getSupportedOptions() {
        return supportedOptions;
    }

    /**
     * Connects with the credentials of the URL, if any, and sends OPTIONS.
     */
    public void connect(final String url) throws Exception {
        connect(url, null, null);
    }

    /**
     * Connects and sends OPTIONS. The credentials answer a server's authentication challenge
     * (RFC 2617 Basic or Digest); null ones fall back to the URL's user info.
     */
    public void connect(final String url, final String username, final String password) throws Exception {
        // The connection shuts its executors down when it disconnects, so each connection gets
        // its own.
        final ThreadFactory threadFactory = RtspConnection.createThreadFactory("rtsp-connection");
        final Map<String, Object> connectionConfiguration = new HashMap<String, Object>(configuration);
        connectionConfiguration.put(RtspConnection.Configuration.MESSAGE_INTERCEPTOR, new MessageInterceptor());
        this.url = url;
        uri = UrlInfo.parseUrl(url, 554).getUrlWithoutAuthorization();
        connection = new RtspConnection(connectionConfiguration, Executors.newSingleThreadExecutor(threadFactory), Executors.newSingleThreadScheduledExecutor(threadFactory));
        connection.setHandler(new ConnectionHandler());
        connection.setCredentials(username, password);
        connection.connect(url, connectionConfiguration);
        supportedOptions = send(Method.OPTIONS, new IRequest<String[]>() {

            @Override
            public RtspConnection.ResponseFuture<String[]> send() {
                return connection.options(null);
            }
        });
    }

    /**
     * @return the presentation the server describes (SDP) at the connected URL.
     */
    public IPresentation describe() throws RtspMethodException {
        final com.quanoria.uv.rtsp.IPresentation presentation = send(Method.DESCRIBE, new IRequest<com.quanoria.uv.rtsp.IPresentation>() {

            @Override
            public RtspConnection.ResponseFuture<com.quanoria.uv.rtsp.IPresentation> send() {
                return connection.describe(url, null);
            }
        });
        if (!(presentation instanceof SdpPresentation))
            throw new RtspMethodException(Method.DESCRIBE.name, new IllegalArgumentException("Unsupported 'Content-Type': " + presentation.getContentType()));
        return new Presentation(presentation);
    }

    /**
     * @param media indexes of the media to play; none plays all.
     */
    public RtspPlaySession createPlaySession(final IPresentation presentation, final int... media) {
        return new RtspPlaySession(this, connection, media == null || media.length == 0 ? presentation : new PartOfPresentation(presentation, media), sessionManager, responseTimeout);
    }

    public RtspRecordSession createRecordSession() {
        return new RtspRecordSession(this, connection, sessionManager, responseTimeout);
    }

    /**
     * Plays a presentation (e.g. Presentation.create from SDP text) over plain RTP, no RTSP.
     */
    public RtpPlaySession createRtpPlaySession(final IPresentation presentation) {
        return new RtpPlaySession(this, presentation, sessionManager);
    }

    public RtpRecordSession createRtpRecordSession() {
        return new RtpRecordSession(this, sessionManager);
    }

    /**
     * Binds a block of local UDP ports (two per media) for setup(UnicastUdpTransport), checking
     * their public mapping with the given STUN servers, if any.
     */
    public UnicastUdpTransport createUnicastUdpTransport(final int ports, final InetSocketAddress... stunServers) {
        final UnicastUdpTransport transport = new UnicastUdpTransport(sessionManager.getAcceptor());
        // The acceptor reads the "datagram..." keys the client map holds as "rtpDatagram...".
        transport.start(ports, stunServers, scheduler, RtspUtils.createDatagramParameters(configuration));
        return transport;
    }

    public void disconnect() {
        if (connection != null)
            connection.close("Client disconnect");
    }

    /**
     * Disconnects and frees the client's UDP ports and threads.
     */
    public void release() {
        disconnect();
        sessionManager.release();
        scheduler.shutdown();
    }

    /**
     * A 401 answer installs the server's challenge in the connection, so the request is sent once
     * more, now with the Authorization header.
     */
    private <T> T send(final Method method, final IRequest<T> request) throws RtspMethodException {
        try {
            return RtspUtils.get(method, request.send(), responseTimeout);
        }
        catch (final RtspMethodException e) {
            if (e.response == null || e.response.code.code != StatusCode.UNAUTHORIZED.code)
                throw e;
            return RtspUtils.get(method, request.send(), responseTimeout);
        }
    }
}
