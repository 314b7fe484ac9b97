/*
 * Drives the client side of one RTSP/1.0 control connection over TCP, built on a protocol layer
 * wrapped by a message interceptor layer. Callers issue requests either on the connection
 * (describe, announce, options, get and set parameter, raw requests) or on a Session created for a
 * presentation (setup, play, record, pause, teardown). Each request is stored in pendingRequests,
 * keyed by the request object, together with a ResponseFuture that ProtocolLayerListener completes
 * when the matching response arrives. Protocol-layer events are first posted to the dispatcher
 * executor and then handled by ProtocolLayerListener, which completes futures, routes interleaved
 * binary data by channel and sends keep-alive requests for sessions that have reached READY.
 * Response processors call the user IHandler, check the status class, move session states, and
 * update authorization and session timeouts. connect must come before any request, because
 * requests go through the protocol layer that connect creates.
 */
package com.quanoria.uv.rtsp;

import com.quanoria.Argument;
import com.quanoria.io.IContentProvider;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ArrayUtils;
import com.quanoria.util.PropertyUtils;
import com.quanoria.util.StringUtils;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.protocol.support.ClientAuthorizationRfc2617;
import com.quanoria.uv.protocol.transport.TcpTransportLayer;
import com.quanoria.uv.protocol.transport.TransportLayerInfo;
import com.quanoria.uv.protocol.transport.TransportLayerUtils;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;
import com.quanoria.uv.rtsp.support.Codec;
import com.quanoria.uv.rtsp.support.EmptyMessageInterceptor;
import com.quanoria.uv.rtsp.support.MessageInterceptorProtocolLayer;
import com.quanoria.uv.rtsp.support.ProtocolLayer;
import com.quanoria.uv.rtsp.support.ReceivedResponse;
import com.quanoria.uv.rtsp.support.SdpPresentation;
import com.quanoria.uv.rtsp.support.SentRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Non-automatic RTSP connection.
 */
public final class RtspConnection {
    /**
     * Product name.
     */
    public static final String getProductName() {
        // Joined with the product version by checkConfiguration to form the default User-Agent
        // value.
        return "juv-rtsp-client";
    }

    /**
     * Product version.
     */
    public static final String getProductVersion() {
        return "1.5.0b4";
    }

    /**
     * @param group group the thread, provided it is non-<code>null</code>, belongs to.
     * @return thread-factory to create threads of this product.
     */
    public static ThreadFactory createThreadFactory(final String group) {
        // Delegates to the library Thread helper, passing the product name together with the given
        // group.
        return com.quanoria.Thread.createThreadFactory(getProductName(), group);
    }

    /**
     * Used by the OPTIONS response processor to decide whether the current keep-alive method is
     * still acceptable to the server. A null method gives false. Matching compares the method's
     * name field exactly, case included, with each option string, and stops at the first equal
     * entry.
     */
    public static boolean isMethodAvailableInOptions(final Method method, final String[] options) {
        if (method == null)
            return false;
      
        for (final String option : options)
            if (method.name.equals(option))
                return true;

        return false;
    }

    // public: classes
    /**
     * Configuration for RTSP.
     */
    public static final class Configuration {
        /**
         * Holds only the string keys used in the configuration map; the private constructor keeps
         * it from being instantiated.
         */
        private Configuration() {
        }

        /**
         * User agent setting table key.
         */
        public static final String USER_AGENT = "rtspUserAgent";

        /**
         * Message interceptor setting table key.
         */
        public static final String MESSAGE_INTERCEPTOR = "rtspMessageInterceptor";

        /**
         * Logger setting table key.
         */
        public static final String LOGGER = "rtspLogger";
    }

    /**
     * RTSP status code exception.
     */
    public static class StatusCodeException extends Exception {
        private static final long serialVersionUID = -4117894276191564732L;

        /**
         * Status code.
         */
        public final StatusCode code;

        /**
         * Thrown from IHandler request callbacks to report a status error; it carries that status
         * code in the public field.
         */
        public StatusCodeException(final StatusCode code) {
            this.code = code;
        }
    }

    /**
     * No-op RTSP event handler adapter.
     */
    public static class HandlerAdapter implements IHandler {
        /**
         * Every callback does nothing. The two that must return a value give an empty HashMap for
         * GET_PARAMETER and StringUtils.ZERO for OPTIONS. It backs EMPTY_HANDLER, which replaces a
         * null handler, so processors and listeners can call handler methods without null checks.
         */
        @Override
        public void onConnect() {
        }

        @Override
        public void onStateChange(ISession session, State stateFrom, State stateTo) {
        }

        @Override
        public void onIOError(final String reason) {
        }

        @Override
        public void onDisconnect(final String reason) {
        }

        @Override
        public void onRequestResponse(final Request request, final Response response) {
        }

        @Override
        public void onAnnounceResponse(final Request request, final Response response) {
        }

        @Override
        public void onDescribeResponse(final Request request, final Response response,
                                       final IPresentation presentation) {
        }

        @Override
        public void onGetParameterResponse(final Request request, final Response response,
                                           final Map<String, String> parameters) {
        }

        @Override
        public void onOptionsResponse(final Request request, final Response response, final String[] options) {
        }

        @Override
        public void onPauseResponse(final Request request, final Response response) {
        }

        @Override
        public void onPlayResponse(final Request request, final Response response) {
        }

        @Override
        public void onRecordResponse(Request request, Response response) {
        }

        @Override
        public void onSetParameterResponse(final Request request, final Response response) {
        }

        @Override
        public void onSetupResponse(final Request request, final Response response) {
        }

        @Override
        public void onTeardownResponse(final Request request, final Response response) {
        }

        @Override
        public void onRequest(final Request request) throws StatusCodeException {
        }

        @Override
        public void onAnnounceRequest(final Request request,
                                      final IPresentation presentation) throws StatusCodeException {
        }

        @Override
        public Map<String, String> onGetParameterRequest(final Request request,
                                                         final String[] parameters) throws StatusCodeException {
            // A fresh map on each call, so a caller may fill it without affecting later calls.
            return new HashMap<String, String>();
        }

        @Override
        public String[] onOptionsRequest(final Request request) throws StatusCodeException {
            return StringUtils.ZERO;
        }

        @Override
        public void onSetParameterRequest(final Request request,
                                          final String parameter,
                                          final String value) throws StatusCodeException {
        }
    }

    /**
     * RTSP response processor.
     */
    public abstract class ResponseFuture<T> implements Future<T> {
        /**
         * Guards waiting and publication: waiters block on it until onResponse stores the response
         * and calls notifyAll.
         */
        private final Object lock = new Object();
        /**
         * Null for connection-level requests; then preProcessResponse skips timeout handling,
         * getSessionState reports INIT and setSessionState does nothing.
         */
        private Session session = null;
        private volatile Request request = null;
        /**
         * volatile because isDone reads it without holding the lock; its non-null value is the
         * only mark of completion.
         */
        private volatile Response response = null;
        /**
         * Together with t, written in onResponse before the volatile response write, so a thread
         * that sees isDone true also sees the result or the error.
         */
        private ExecutionException executionException = null;
        private T t = null;

        public ResponseFuture() {
        }

        /**
         * @param session user session.
         */
        public ResponseFuture(final Session session) {
            this.session = session;
        }

        /**
         * Blocks and waits until the response will be received.
         *
         * @return response.
         * @throws InterruptedException if a blocked thread is interrupted.
         */
        public final Response getResponse() throws InterruptedException, ExecutionException {
            // Returns the raw response even when processing produced an error; unlike get, it
            // never throws the stored exception. The isDone check is repeated under the lock, and
            // onResponse publishes under the same lock, so a notifyAll cannot slip in between the
            // check and the wait.
            while (!isDone()) {
                synchronized (lock) {
                    if (!isDone())
                        lock.wait();
                }
            }
            return response;
        }

        /**
         * @return response instance, if any.
         */
        public Response getResponseInstance() {
            return response;
        }

        // Future
        @Override
        public final boolean isCancelled() {
            // Cancellation is not supported: cancel always returns false and the future stays
            // pending until a response arrives.
            return false;
        }

        @Override
        public final boolean isDone() {
            return response != null;
        }

        @Override
        public final boolean cancel(final boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public final T get() throws InterruptedException, ExecutionException {
            // Blocks with no time limit; once done, the exception captured from processResponse is
            // thrown, otherwise its result is returned.
            while (!isDone()) {
                synchronized (lock) {
                    if (!isDone())
                        lock.wait();
                }
            }
            if (executionException != null)
                throw executionException;
            return t;
        }

        @Override
        public final T get(final long timeout,
                           final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            // The wait is the timeout in milliseconds plus one, so a zero timeout waits 1 ms
            // instead of calling wait(0), which in Java blocks with no limit. For a 2 second
            // timeout the first wait is 2001 ms; after a wake-up at 500 ms elapsed the next wait
            // is 2000 - 500 + 1 = 1501 ms. Elapsed nanoseconds are truncated to whole
            // milliseconds.
            final long startTime = System.nanoTime();
            long finalTime = unit.toMillis(timeout) + 1L;
            // The loop ends once the remaining time reaches zero or less, or once a response is
            // present; a response already there returns at once. Early wake-ups simply recompute
            // the remaining time.
            while (!isDone() && finalTime > 0L) {
                synchronized (lock) {
                    if (!isDone())
                        lock.wait(finalTime);
                }
                finalTime = unit.toMillis(timeout) - (System.nanoTime() - startTime) / 1000000L + 1L;
            }
            // A missing response after the loop means the time ran out; a present one is handled
            // exactly like get.
            if (response == null)
                throw new TimeoutException();

            if (executionException != null)
                throw executionException;
            return t;
        }

        /**
         * @return request.
         */
        protected final Request getRequest() {
            // Set in onResponse before processResponse runs, so processors can hand it to the
            // handler callbacks.
            return request;
        }

        /**
         * @param request
         * @param response
         */
        protected void onResponse(final Request request, final Response response) {
            // The steps run in a fixed order: session timeout update, processing with the result
            // or error captured, then authorization and Connection: close handling, then
            // publication. Since postProcessResponse may close the connection, the connection
            // state can already be DISCONNECTED when waiters wake.
            this.request = request;

            preProcessResponse(session, response);
            try {
                // The RtspExecutionException thrown by processResponse is kept here and rethrown
                // from get, not from this method.
                t = processResponse(response);
            } catch (final ExecutionException executionException) {
                this.executionException = executionException;
            }
            postProcessResponse(request, response);

            // The response is published last, so isDone() is true only once the result, the
            // error and the authorization are in place. Wakes a thread blocked in get or
            // getResponse. Waiters re-check isDone after every wake-up.
            synchronized (lock) {
                this.response = response;
                lock.notifyAll();
            }
        }

        /**
         * @param response
         * @return response status code, if OK.
         * @throws RtspExecutionException if redirection, client error or server error.
         */
        protected StatusCode checkOkStatus(final Response response) throws RtspExecutionException {
            // Only the status class counts: 312 gives class 3, 404 class 4, 503 class 5. A
            // redirection first resets the session to INIT, which also drops it from the
            // keep-alive list, then falls through to the same throw as client and server errors.
            // Classes 1 and 2 return the code unchanged.
            switch (response.code.code / 100) {
                case 3: // Redirection
                    setSessionState(State.INIT, response);
                case 4: // Client Error
                case 5: // Server Error
                    throw new RtspExecutionException(response);
            }
            return response.code;
        }

        /**
         * @return state.
         */
        protected State getSessionState() {
            // Without a session the state reads as INIT.
            return session == null
                   ? State.INIT
                   : session.getState();
        }

        /**
         * Sets session state.
         *
         * @param state
         * @param response response which has caused the state setting.
         */
        protected void setSessionState(final State state, final Response response) {
            // A no-op for futures built without a session, so shared processors can call it
            // freely.
            if (session == null)
                return;
            session.setState(state, response);
        }

        /**
         * @param response
         * @return actual response.
         * @throws RtspExecutionException if response processing has caused an error and response is not a success one.
         */
        protected abstract T processResponse(final Response response) throws RtspExecutionException;
    }

    /**
     * Time listener.
     */
    public interface ITimeListener {
        /**
         * @param nanoTime timestamp in nano-seconds.
         */
        void onTime(final long nanoTime);
    }

    /**
     * Interleaved binary data handler.
     */
    public interface IInterleavedBinaryDataHandler {
        /**
         * Sets data sending callback.
         *
         * @param callback callback.
         */
        void setCallback(final ICallback callback);

        /**
         * Called if interleaved binary data is received.
         *
         * @param data interleaved binary data.
         */
        void onInterleavedBinaryData(final InterleavedBinaryData data);

        /**
         * Interleaved binary data sending callback.
         */
        interface ICallback {
            /**
             * @param buf    buffer.
             * @param offset offset in the buffer.
             * @param length length in the buffer.
             */
            void sendInterleavedBinaryData(final byte[] buf, final int offset, final int length);
        }
    }

    /**
     * RTSP event handler.
     */
    public interface IHandler {
        /**
         * Called if client-server connection has been established (non-automatic).
         */
        void onConnect();

        /**
         * Called if state has been changed.
         *
         * @param session session, if its state has been changed, <code>null</code> otherwise.
         * @param from    previous state.
         * @param to      current state.
         */
        void onStateChange(final ISession session, final State from, final State to);

        /**
         * Called if IO error has occurred.
         *
         * @param reason reason.
         */
        void onIOError(final String reason);

        /**
         * Called if client-server connection has been closed (non-automatic).
         *
         * @param reason reason.
         */
        void onDisconnect(final String reason);

        /**
         * Called if request response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onRequestResponse(final Request request, final Response response);

        /**
         * Called if ANNOUNCE response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onAnnounceResponse(final Request request, final Response response);

        /**
         * Called if DESCRIBE response has been received.
         *
         * @param request      request.
         * @param response     response.
         * @param presentation presentation or <code>null</code> if the response message body cannot be processed by the client.
         */
        void onDescribeResponse(final Request request, final Response response, final IPresentation presentation);

        /**
         * Called if GET_PARAMETER response has been received.
         *
         * @param request    request.
         * @param response   response.
         * @param parameters parameter-value pairs or empty map if the response message body cannot be processed by the client.
         */
        void onGetParameterResponse(final Request request, final Response response, final Map<String, String> parameters);

        /**
         * Called if OPTIONS response has been received.
         *
         * @param request  request.
         * @param response response.
         * @param options  options.
         */
        void onOptionsResponse(final Request request, final Response response, final String[] options);

        /**
         * Called if PAUSE response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onPauseResponse(final Request request, final Response response);

        /**
         * Called if PLAY response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onPlayResponse(final Request request, final Response response);

        /**
         * Called if RECORD response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onRecordResponse(final Request request, final Response response);

        /**
         * Called if SET_PARAMETER response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onSetParameterResponse(final Request request, final Response response);

        /**
         * Called if SETUP response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onSetupResponse(final Request request, final Response response);

        /**
         * Called if TEARDOWN response has been received.
         *
         * @param request  request.
         * @param response response.
         */
        void onTeardownResponse(final Request request, final Response response);

        /**
         * Called if unknown request has been received from the server.
         *
         * @param request request.
         * @throws StatusCodeException any status error.
         */
        void onRequest(final Request request) throws StatusCodeException;

        /**
         * Called if ANNOUNCE request has been received from the server.
         *
         * @param request      request.
         * @param presentation presentation or <code>null</code> if the response message body cannot be processed by the client.
         * @throws StatusCodeException any status error.
         */
        void onAnnounceRequest(final Request request, final IPresentation presentation) throws StatusCodeException;

        /**
         * Called if GET_PARAMETER request has been received from the server.
         *
         * @param request    request.
         * @param parameters parameters.
         * @return parameter-value pairs or an empty map if the request message body cannot be processed by the client.
         * @throws StatusCodeException any status error.
         */
        Map<String, String> onGetParameterRequest(final Request request, final String[] parameters) throws StatusCodeException;

        /**
         * Called if OPTIONS request has been received from the server.
         *
         * @param request request.
         * @return available methods.
         * @throws StatusCodeException any status error.
         */
        String[] onOptionsRequest(final Request request) throws StatusCodeException;

        /**
         * Called if SET_PARAMETER request has been received from the server.
         *
         * @param request   request.
         * @param parameter parameter.
         * @param value     value.
         * @throws StatusCodeException any status error.
         */
        void onSetParameterRequest(final Request request, final String parameter, final String value) throws StatusCodeException;
    }

    // private: classes
    private final class InterleavedBinaryDataHandlerCallback implements IInterleavedBinaryDataHandler.ICallback {
        /**
         * Fixed to the channel the callback was created for, so each handler sends data back on
         * its own channel.
         */
        private final int channel;

        public InterleavedBinaryDataHandlerCallback(final int channel) {
            this.channel = channel;
        }

        @Override
        public void sendInterleavedBinaryData(final byte[] buf, final int offset, final int length) {
            // Goes through the current protocolLayer field, which is set to null after a
            // disconnect.
            protocolLayer.sendInterleavedBinaryData(new InterleavedBinaryData(channel, buf, offset, length));
        }
    }

    // response processors: begin
    private final class GeneralResponseProcessor extends ResponseFuture<Response> {
        /**
         * Used for raw requests and keep-alive requests; it returns the response itself and only
         * checks its status class.
         */
        public GeneralResponseProcessor() {
        }

        @Override
        protected Response processResponse(final Response response) throws RtspExecutionException {
            checkOkStatus(response);
            return response;
        }
    }

    private final class AnnounceResponseProcessor extends ResponseFuture<StatusCode> {
        public AnnounceResponseProcessor() {
        }

        @Override
        protected StatusCode processResponse(final Response response) throws RtspExecutionException {
            // The handler sees the response before the status check, so it is told of error
            // responses too; the status check then decides between a result and a stored
            // exception.
            handler.onAnnounceResponse(getRequest(), response);
            return checkOkStatus(response);
        }
    }

    private final class DescribeResponseProcessor extends ResponseFuture<IPresentation> {
        public DescribeResponseProcessor() {
        }

        @Override
        protected IPresentation processResponse(final Response response) throws RtspExecutionException {
            // Only a ReceivedResponse carries a body that Codec can decode; any other response
            // yields a null presentation. The request URI is handed to the decoder together with
            // the response.
            final IPresentation presentation =
                    response instanceof ReceivedResponse
                    ? Codec.readDescribeContent(getRequest().uri, (ReceivedResponse) response)
                    : null;
            handler.onDescribeResponse(getRequest(), response, presentation);
            checkOkStatus(response);
            return presentation;
        }
    }

    private final class GetParameterResponseProcessor extends ResponseFuture<Map<String, String>> {
        public GetParameterResponseProcessor() {
        }

        public GetParameterResponseProcessor(final Session session) {
            super(session);
        }

        @Override
        protected Map<String, String> processResponse(final Response response) throws RtspExecutionException {
            // Responses that are not ReceivedResponse instances get an empty map, so neither the
            // handler nor the caller sees null.
            final Map<String, String> parameters =
                    response instanceof ReceivedResponse
                    ? Codec.readGetParameterContent((ReceivedResponse) response)
                    : new HashMap<String, String>(1);
            handler.onGetParameterResponse(getRequest(), response, parameters);
            checkOkStatus(response); // OK must be called after handler.onGetParameterResponse().
            return parameters;
        }
    }

    private final class OptionsResponseProcessor extends ResponseFuture<String[]> {
        public OptionsResponseProcessor() {
        }

        @Override
        protected String[] processResponse(final Response response) throws RtspExecutionException {
            // Options are parsed before the status check, so even an error response reaches the
            // handler with whatever Codec found in it.
            final String[] options = Codec.getOptions(response);
            handler.onOptionsResponse(getRequest(), response, options);
            // Past the status check, if the server's list lacks the current keep-alive method,
            // keep-alive switches to OPTIONS. A null keep-alive method also counts as missing, so
            // a successful OPTIONS response turns keep-alive back on with OPTIONS.
            checkOkStatus(response);

            // RTSP
            if (!isMethodAvailableInOptions(keepAliveMethod, options))
                keepAliveMethod = Method.OPTIONS;

            return options;
        }
    }

    private final class PauseResponseProcessor extends ResponseFuture<StatusCode> {
        public PauseResponseProcessor(final Session session) {
            super(session);
        }

        @Override
        protected StatusCode processResponse(final Response response) throws RtspExecutionException {
            // After a non-error status the session returns to READY and stays in the keep-alive
            // list; on an error checkOkStatus throws first, leaving the state as it was, except
            // that a redirection resets it to INIT.
            handler.onPauseResponse(getRequest(), response);
            checkOkStatus(response); // OK must be called after handler.onPauseResponse().
            setSessionState(State.READY, response);
            return response.code;
        }
    }

    private final class PlayResponseProcessor extends ResponseFuture<StatusCode> {
        public PlayResponseProcessor(Session session) {
            super(session);
        }

        @Override
        protected StatusCode processResponse(final Response response) throws RtspExecutionException {
            // Moves to PLAYING only on a non-error status; keep-alive membership is unchanged,
            // since setState only changes it for INIT and READY.
            handler.onPlayResponse(getRequest(), response);
            checkOkStatus(response); // OK must be called after handler.onPlayResponse().
            setSessionState(State.PLAYING, response);
            return response.code;
        }
    }

    private final class RecordResponseProcessor extends ResponseFuture<StatusCode> {
        public RecordResponseProcessor(Session session) {
            super(session);
        }

        @Override
        protected StatusCode processResponse(Response response) throws RtspExecutionException {
            // Moves to RECORDING only on a non-error status, with the same keep-alive behaviour as
            // PLAY.
            handler.onRecordResponse(getRequest(), response);
            checkOkStatus(response); // OK must be called after handler.onRecordResponse().
            setSessionState(State.RECORDING, response);
            return response.code;
        }
    }

    private final class SetParameterResponseProcessor extends ResponseFuture<StatusCode> {
        public SetParameterResponseProcessor() {
        }

        @Override
        protected StatusCode processResponse(final Response response) throws RtspExecutionException {
            // No session state change; the result is the status code, or a stored exception for
            // redirection, client or server errors.
            handler.onSetParameterResponse(getRequest(), response);
            return checkOkStatus(response);
        }
    }

    private final class SetupResponseProcessor extends ResponseFuture<StatusCode> {
        public SetupResponseProcessor(final Session session) {
            super(session);
        }

        @Override
        protected StatusCode processResponse(final Response response) throws RtspExecutionException {
            handler.onSetupResponse(getRequest(), response);
            checkOkStatus(response); // OK must be called after handler.onSetupResponse().
            // A first SETUP moves INIT to READY and so registers the session for keep-alive; a
            // SETUP while PLAYING or RECORDING, such as adding another stream, keeps the current
            // state.
            switch (getSessionState()) {
                case INIT:
                case READY:
                    setSessionState(State.READY, response);
                    break;
            }
            return response.code;
        }
    }

    private final class TeardownResponseProcessor extends ResponseFuture<StatusCode> {
        public TeardownResponseProcessor(Session session) {
            super(session);
        }

        @Override
        protected StatusCode processResponse(Response response) throws RtspExecutionException {
            // The status is not checked here, so the session goes back to INIT and leaves the
            // keep-alive list whatever the server answered, and get returns the code instead of
            // throwing.
            handler.onTeardownResponse(getRequest(), response);
            setSessionState(State.INIT, response);
            return response.code;
        }
    }
    // response processors: end

    private final class Session implements ISession {
        private final IPresentation presentation;
        /**
         * Gates keep-alive for this session; createSession sets it to true.
         */
        private boolean keepAliveRequestSending = true;
        /**
         * Wall-clock milliseconds from TransportLayerUtils. It starts at 0, but preProcessResponse
         * resets it on every response to this session's requests, before setState can add the
         * session to the keep-alive list.
         */
        private long nextKeepAliveRequestTimestamp = 0L; // milliseconds.
        /**
         * Session identifier taken from Session headers of responses and sent on later requests;
         * null until a response supplies one.
         */
        private String session = null;
        private State state = State.INIT;
        /**
         * In seconds; replaced after each response to this session's requests.
         */
        private int timeout = 60; // 60 seconds.

        public Session(final IPresentation presentation) {
            this.presentation = presentation;
        }

        public void setKeepAliveRequestSending(final boolean send) {
            this.keepAliveRequestSending = send;
        }

        public void setState(final State state, final Response response) {
            // The session id is refreshed from the headers first, so the handler and later
            // requests see the id from the response that caused the change. INIT removes the
            // session from the keep-alive list and READY adds it once; the contains check avoids a
            // duplicate when PAUSE returns to READY. Other states leave membership unchanged.
            session = Codec.getSession(response.headerFields, session);
            final State from = this.state;
            this.state = state;
            handler.onStateChange(this, from, state);
            switch (state) {
                case INIT:
                    sessions.remove(this);
                    break;
                case READY:
                    if (!sessions.contains(this))
                        sessions.add(this);
                    break;
            }
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(final int timeout) {
            this.timeout = timeout;
            // Keep-alive is scheduled two seconds before expiry: with the default 60 s the next
            // request is due 58,000 ms from now, with 30 s it is due 28,000 ms from now. A timeout
            // of 2 or less makes it due at once.
            nextKeepAliveRequestTimestamp = TransportLayerUtils.currentTimeMillis() + (timeout - 2) * 1000;
        }

        public boolean isKeepAliveRequestTime(final long timestamp) {
            // Compared against the millisecond timestamp passed to onBeforeDataWrite.
            return keepAliveRequestSending && timestamp >= nextKeepAliveRequestTimestamp;
        }

        public void sendKeepAliveRequest(final long timestamp) {
            // Sent with a session-less GeneralResponseProcessor, so its response does not touch
            // this session's timeout or id; the next due time is instead rescheduled right after
            // sending, from the current timeout.
            final SentRequest request = createSessionRequest(presentation, keepAliveMethod);
            sendRequest(request, new GeneralResponseProcessor());
            setTimeout(getTimeout());
        }

        @Override
        public IPresentation getPresentation() {
            return presentation;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public String getSession() {
            return session;
        }

        @Override
        public ResponseFuture<Map<String, String>> getParameter(final String parameter) throws IllegalStateException {
            // No session state check applies here. A null parameter leaves the content provider
            // unset; otherwise the single name is encoded as the body.
            final SentRequest request = createSessionRequest(presentation, Method.GET_PARAMETER);
            if (parameter != null)
                request.contentProvider = Codec.createGetParameterRequestContentProvider(new String[]{parameter});
            return sendRequest(request, new GetParameterResponseProcessor(this));
        }

        @Override
        public ResponseFuture<StatusCode> setParameter(final String parameter,
                                                       final String value) throws IllegalStateException {
            // Unlike the session GET_PARAMETER, the processor built here has no session, so its
            // response does not refresh the session timeout or id.
            Argument.assertNotNullOrEmpty("parameter", parameter);
            Argument.assertNotNull("value", value);
            final SentRequest request = createSessionRequest(presentation, Method.SET_PARAMETER);
            request.contentProvider = Codec.createSetParameterRequestContentProvider(parameter, value);
            return sendRequest(request, new SetParameterResponseProcessor());
        }

        @Override
        public ResponseFuture<StatusCode> setup(final String mediaUri, final String transport) throws IllegalStateException {
            // Checks the connection state, not the session state, so SETUP is allowed whenever the
            // connection is INIT, including while this session plays. It targets the media URI
            // instead of the presentation control URI and carries the Session header once an id is
            // known.
            Argument.assertNotNull("mediaUri", mediaUri);
            checkConnectionState(Method.SETUP);
            final SentRequest request = createMediaRequest(mediaUri, Method.SETUP, null);
            if (transport != null)
                request.headerFields.put(HeaderField.TRANSPORT, transport);
            return sendRequest(request, new SetupResponseProcessor(this));
        }

        @Override
        public ResponseFuture<StatusCode> play(final String range, final Object... scale) throws IllegalStateException {
            // PLAY is refused until a successful SETUP has moved the session to READY. The range
            // string is copied into the Range header as given.
            checkState(Method.PLAY, State.READY, State.PLAYING, State.RECORDING);
            final SentRequest request = createSessionRequest(presentation, Method.PLAY);
            if (range != null)
                request.headerFields.put(HeaderField.RANGE, range);
            return sendRequest(request, new PlayResponseProcessor(this));
        }

        @Override
        public ResponseFuture<StatusCode> record() throws IllegalStateException {
            // RECORD is allowed from READY or while already recording.
            checkState(Method.RECORD, State.READY, State.RECORDING);
            final SentRequest request = createSessionRequest(presentation, Method.RECORD);
            return sendRequest(request, new RecordResponseProcessor(this));
        }

        @Override
        public ResponseFuture<StatusCode> pause() throws IllegalStateException {
            // PAUSE is allowed only while playing or recording.
            checkState(Method.PAUSE, State.PLAYING, State.RECORDING);
            final SentRequest request = createSessionRequest(presentation, Method.PAUSE);
            return sendRequest(request, new PauseResponseProcessor(this));
        }

        @Override
        public ResponseFuture<StatusCode> teardown() throws IllegalStateException {
            // Every state is listed, so teardown passes the check in any state.
            checkState(Method.TEARDOWN, State.INIT, State.READY, State.PLAYING, State.RECORDING);
            final SentRequest request = createSessionRequest(presentation, Method.TEARDOWN);
            return sendRequest(request, new TeardownResponseProcessor(this));
        }

        private void checkState(final Method method, final State... states) throws IllegalStateException {
            // The message names the method and the current state, for example a PLAY attempt
            // before SETUP reports the INIT state.
            if (!ArrayUtils.containsEqual(states, getState()))
                throw new IllegalStateException("Operation '" + method.name + "' is not allowed in the '" + getState() + "' state");
        }

        private SentRequest createMediaRequest(final String mediaUri,
                final Method method,
                final Map<HeaderField, String> headerFields) {
            // Builds a request for a single media URI and adds the Session header when an id
            // exists.
            final SentRequest request = createRequest(method, mediaUri, headerFields);
            setSession(request, null);
            return request;
        }

        private SentRequest createSessionRequest(final IPresentation presentation, final Method method) {
            return createSessionRequest(presentation, method, null);
        }

        private SentRequest createSessionRequest(final IPresentation presentation,
                final Method method,
                final Map<HeaderField, String> headerFields) {
            // The request URI is the presentation info entry named control; createRequest parses
            // it as a URL, so the presentation must supply it.
            final SentRequest request =
                    createRequest(method, presentation.getInfo().get("control"), headerFields); // presentation control URI.
            setSession(request, presentation);
            return request;
        }

        private void setSession(final SentRequest request, final IPresentation presentation) {
            // Before the server has assigned an id, requests go out without a Session header.
            if (session == null)
                return;
            request.headerFields.put(HeaderField.SESSION, session);
        }
    }

    private final class ProtocolLayerListener extends IProtocolLayer.ListenerAdapter {
        /**
         * Starts at 0, so the first onBeforeDataWrite with a timestamp of at least 1500 ms runs a
         * check.
         */
        private long lastKeepAliveRequestCheckTimestamp = 0L;

        public ProtocolLayerListener() {
        }

        @Override
        public void onBeforeDataWrite(final long timestamp) {
            // A null keep-alive method disables keep-alive until a successful OPTIONS response
            // sets one.
            if (keepAliveMethod == null)
                return;

            // Checks run at most once per 1500 ms: with the last check at 10,000 ms, a call at
            // 11,000 returns early and one at 11,600 checks. A negative difference, from a
            // timestamp earlier than the last check, does not return early and so forces a check.
            final long diff = timestamp - lastKeepAliveRequestCheckTimestamp;
            if (diff >= 0L && diff < 1500L)
                return;

            // Iterates a copy-on-write snapshot, so setState adding or removing sessions during
            // the loop does not disturb it.
            for (final Session session : sessions) // thread-safe.
                if (session.isKeepAliveRequestTime(timestamp))
                    session.sendKeepAliveRequest(timestamp);

            lastKeepAliveRequestCheckTimestamp = timestamp;
        }

        @Override
        public void onAfterDataWrite(final long timestamp, final long bytesWritten) {
            // TODO: use bytesWritten somehow.
            final long nanoTimestamp = System.nanoTime();
            // Every time listener receives the same System.nanoTime value, taken once after the
            // write.
            for (final ITimeListener listener : timeListeners) // thread-safe.
                listener.onTime(nanoTimestamp);
        }

        @Override
        public void onRequest(final Request request) {
        }

        @Override
        public void onResponse(final Request request, final Response response) {
            // A null request means the layer could not match the response to a sent request; it is
            // only logged.
            if (request == null) {
                logger.log(2, "Received response for the unknown request", null, request, response);
                return;
            }

            // remove both finds and unregisters the future in one step, so a second response for
            // the same request finds nothing and is only logged.
            final ResponseFuture<?> processor = pendingRequests.remove(request);
            if (processor == null)
                logger.log(2, "Received response for the non-in-progress request", null, request, response);
            else
                processor.onResponse(request, response);
        }

        @Override
        public void onInterleavedBinaryData(final InterleavedBinaryData data) {
            // The array reference is read once, so a concurrent resize in
            // setInterleavedBinaryDataHandler cannot make the bounds check and the lookup use
            // different arrays. Data on a channel outside the array or with no handler is dropped.
            final IInterleavedBinaryDataHandler[] handlers = interleavedBinaryDataHandlers;
            if (data.channel < 0 || data.channel >= handlers.length)
                return;
            final IInterleavedBinaryDataHandler handler = handlers[data.channel];
            if (handler == null)
                return;
            handler.onInterleavedBinaryData(data);
        }

        @Override
        public void onIOError(final String reason, final Exception e) {
            // The handler hears of the error before the state change, so the onDisconnect fired by
            // setConnectionState comes after onIOError.
            handler.onIOError(reason);
            setConnectionState(State.DISCONNECTED, "I/O Error: " + reason);
        }

        @Override
        public void onDisconnect(final String reason) {
            // Runs only for the first disconnect after a connect. The protocol info is kept so
            // getInfo still answers afterwards, and pending futures and keep-alive sessions are
            // dropped together with the layer.
            if (protocolLayer != null) {
                lastProtocolLayerInfo = protocolLayer.getInfo();
                pendingRequests.clear();
                sessions.clear();
                protocolLayer = null;
            }
            // After shutdown these executors reject new tasks, so no further events are
            // dispatched; tasks already queued still run.
            dispatcher.shutdown();
            scheduler.shutdown();
        }
    }

    /**
     * Moves each protocol-layer callback onto the dispatcher so handler code never runs on the
     * thread that called the listener; submission order is kept only if the dispatcher runs tasks
     * one at a time.
     */
    private final class DispatchedProtocolLayerListener extends IProtocolLayer.ListenerAdapter {
        private final IProtocolLayer.IListener listener;

        public DispatchedProtocolLayerListener(final IProtocolLayer.IListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBeforeDataWrite(final long timestamp) {
            // Keep-alive and time callbacks are dispatched without a try block, so an exception
            // there is left to the executor.
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onBeforeDataWrite(timestamp);
                }
            });
        }

        @Override
        public void onAfterDataWrite(final long timestamp, final long bytesWritten) {
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onAfterDataWrite(timestamp, bytesWritten);
                }
            });
        }

        @Override
        public void onRequest(final Request request) {
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onRequest(request);
                    } catch (final Exception e) {
                        // A StatusCodeException or any other exception from request handling is
                        // only logged here.
                        logger.log(3, "Server request processing failure", e, request);
                    }
                }
            });
        }

        @Override
        public void onResponse(final Request request, final Response response) {
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onResponse(request, response);
                    } catch (final Exception e) {
                        logger.log(3, "Server response processing failure", e, request, response);
                    }
                }
            });
        }

        @Override
        public void onInterleavedBinaryData(final InterleavedBinaryData data) {
            // The payload is copied before dispatch so the task owns its bytes even if the caller
            // reuses data.buf after this method returns; the copy starts at offset 0.
            final byte[] buf = new byte[data.length];
            System.arraycopy(data.buf, data.offset, buf, 0, buf.length);
            final InterleavedBinaryData ibd = new InterleavedBinaryData(data.channel, buf, 0, buf.length);
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onInterleavedBinaryData(ibd);
                    } catch (final Exception e) {
                        logger.log(3, "Server interleaved binary data processing failure", e, data);
                    }
                }
            });
        }

        @Override
        public void onIOError(final String reason, final Exception e) {
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onIOError(reason, e);
                    } catch (final Exception e) {
                        logger.log(3, "Server I/O error processing failure", e, reason);
                    }
                }
            });
        }

        @Override
        public void onDisconnect(final String reason) {
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onDisconnect(reason);
                    } catch (final Exception e) {
                        logger.log(3, "Disconnection processing failure", e, reason);
                    }
                }
            });
        }
    }

    // private: fields
    private static final IHandler EMPTY_HANDLER = new HandlerAdapter();

    /**
     * Set by connect; also the URI of connection-level requests such as ANNOUNCE, GET_PARAMETER,
     * SET_PARAMETER and OPTIONS.
     */
    private String url = null;
    /**
     * Parsed form of url with port 554 when none is given; its user info supplies credentials
     * where setCredentials left them null.
     */
    private UrlInfo urli = null;
    private String username = null;
    private String password = null;
    private IProtocolLayer protocolLayer = null;
    /**
     * Snapshot saved at disconnect so getInfo keeps answering after protocolLayer is null.
     */
    private ProtocolLayerInfo lastProtocolLayerInfo = null;
    private AtomicReference<State> state = null;
    private Collection<Session> sessions = null;
    private Collection<ITimeListener> timeListeners = null;
    /**
     * Keyed by the sent request; looked up with the request the protocol layer reports alongside
     * the response.
     */
    private Map<Request, ResponseFuture<?>> pendingRequests = null;
    /**
     * Indexed by channel; starts with 8 slots and grows on demand for channels up to 255.
     */
    private IInterleavedBinaryDataHandler[] interleavedBinaryDataHandlers = new IInterleavedBinaryDataHandler[8];
    private IHandler handler = EMPTY_HANDLER;
    /**
     * Null until a 401 response arrives; from then on every request built by createRequest carries
     * an Authorization header.
     */
    private ClientAuthorizationRfc2617 authorization = null;
    private Map<String, Object> configuration = null;
    /**
     * volatile because OPTIONS processing and keep-alive checks run on dispatcher threads while
     * callers may set it.
     */
    private volatile Method keepAliveMethod = Method.GET_PARAMETER;
    private ExecutorService dispatcher = null;
    private ScheduledExecutorService scheduler = null;
    private ILogger logger = null;

    /**
     * @param configuration configuration.
     * @param dispatcher    event dispatcher.
     * @param scheduler     scheduler.
     */
    public RtspConnection(final Map<String, Object> configuration,
                          final ExecutorService dispatcher,
                          final ScheduledExecutorService scheduler) {
        // A null configuration becomes an empty map; connect later replaces it with a checked,
        // read-only copy. The collections are concurrent because dispatcher threads and callers
        // use them at the same time.
        if (configuration == null)
            this.configuration = new HashMap<String, Object>();
        else
            this.configuration = configuration;
        this.dispatcher = dispatcher;
        this.scheduler = scheduler;
        state = new AtomicReference<State>(State.DISCONNECTED);
        sessions = new CopyOnWriteArrayList<Session>();
        timeListeners = new CopyOnWriteArrayList<ITimeListener>();
        pendingRequests = new ConcurrentHashMap<Request, ResponseFuture<?>>(8);
    }

    /**
     * @return event dispatcher.
     */
    public ExecutorService getDispatcher() {
        return dispatcher;
    }

    /**
     * @return scheduler.
     */
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * @param handler event handler.
     */
    public void setHandler(final IHandler handler) {
        // A null handler becomes the no-op adapter, so callbacks never need a null check.
        this.handler = handler == null ? EMPTY_HANDLER : handler;
    }

    /**
     * Sets keep alive method. Does not send the method now.
     *
     * @param method keep alive method.
     */
    public void setKeepAliveMethod(final Method method) {
        // Null turns keep-alive off; a later successful OPTIONS response may replace it with
        // OPTIONS.
        this.keepAliveMethod = method;
    }

    /**
     * @return logger.
     */
    public final ILogger getLogger() {
        // Null until connect reads it from the checked configuration.
        return logger;
    }

    /**
     * @return information.
     */
    public final ProtocolLayerInfo getInfo() {
        // Live info while connected, the saved snapshot after a disconnect, and null before the
        // first connect.
        return protocolLayer == null ? lastProtocolLayerInfo : protocolLayer.getInfo();
    }

    /**
     * @return state.
     */
    public final State getState() {
        return state.get();
    }

    /**
     * @return URL.
     */
    public final String getUrl() {
        return url;
    }

    /**
     * @return URL information.
     */
    public final UrlInfo getUrlInfo() {
        return urli;
    }

    /**
     * @return configuration.
     */
    public Map<String, Object> configuration() {
        // After connect this is the read-only copy from checkConfiguration, so writes to it then
        // throw UnsupportedOperationException.
        return configuration;
    }

    /**
     * Connects to RTSP server.
     *
     * @param url URL.
     * @throws Exception if connection is not made.
     */
    public void connect(final String url,
                        final Map<String, Object> configuration) throws Exception {
        Argument.assertNotNull("url", url);
        // Settings given here replace those from the constructor; either way the result is a
        // read-only copy with defaults filled in.
        this.configuration = checkConfiguration(configuration == null ? this.configuration : configuration);
        this.url = url;
        // Port 554 is used when the URL names none.
        this.urli = UrlInfo.parseUrl(url, 554);
        this.logger = (ILogger) this.configuration.get(Configuration.LOGGER);

        // The real listener is wrapped by the dispatching one, so protocol events reach
        // ProtocolLayerListener on dispatcher threads.
        protocolLayer =
                createProtocolLayer(new DispatchedProtocolLayerListener(new ProtocolLayerListener()));

        // transport layer.
        protocolLayer.connect(new TcpTransportLayer(scheduler,
                                                    configuration,
                                                    urli.host,
                                                    urli.port,
                                                    new TransportLayerInfo()));

        // Reached only if the transport connect returned without throwing; moving from
        // DISCONNECTED to INIT fires onConnect and then onStateChange.
        setConnectionState(State.INIT, "Connection is established");
    }

    /**
     * Sets credentials.
     *
     * @param username user name.
     * @param password password.
     */
    public void setCredentials(final String username, final String password) {
        // Used only once a 401 challenge has created the authorization; each one, when non-null,
        // takes precedence over the matching value in the URL.
        this.username = username;
        this.password = password;
    }

    /**
     * @param presentation presentation.
     * @return session.
     */
    public ISession createSession(final IPresentation presentation) {
        // The session is not tracked yet; it joins the keep-alive list only when a successful
        // SETUP moves it to READY.
        final Session session = new Session(presentation);
        session.setKeepAliveRequestSending(true);
        return session;
    }

    /**
     * Adds time listener.
     *
     * @param listener time listener.
     */
    public void addTimeListener(final ITimeListener listener) {
        // Listeners are called after each data write with a nanosecond timestamp, on a dispatcher
        // thread.
        timeListeners.add(listener);
    }

    // RTSP
    /**
     * Issues the request to the RTSP server.
     *
     * @param presentation presentation.
     * @param headerFields optional header fields.
     * @throws IllegalStateException if state is not {@link State#INIT}.
     */
    public ResponseFuture<StatusCode> announce(final IPresentation presentation,
            final Map<HeaderField, String> headerFields) throws IllegalStateException {
        // Only SdpPresentation bodies can be sent, with Content-Type application/sdp; any other
        // presentation fails with IllegalArgumentException after the state check has passed.
        Argument.assertNotNull("presentation", presentation);
        checkConnectionState(Method.ANNOUNCE);
        final SentRequest request = createRequest(Method.ANNOUNCE, headerFields);
        if (presentation instanceof SdpPresentation) {
            request.headerFields.put(HeaderField.CONTENT_TYPE, "application/sdp");
            request.contentProvider =
                    Codec.createSdpSessionContentProvider(((SdpPresentation) presentation).getSession());
            return sendRequest(request, new AnnounceResponseProcessor());
        } else
            throw new IllegalArgumentException("Presentation 'presentation' is not supported");
    }
    /**
     * Issues the request to the RTSP server.
     *
     * @param uri          URI.
     * @param headerFields optional header fields.
     * @throws IllegalStateException if state is not {@link State#INIT}.
     */
    public ResponseFuture<IPresentation> describe(final String uri,
                                                  final Map<HeaderField, String> headerFields) throws IllegalStateException {
        checkConnectionState(Method.DESCRIBE);
        // The URI may differ from the connection URL; createRequest strips any credentials from it
        // before sending.
        final SentRequest request = createRequest(Method.DESCRIBE, uri, headerFields);
        request.headerFields.put(HeaderField.ACCEPT, "application/sdp");
        return sendRequest(request, new DescribeResponseProcessor());
    }

    /**
     * Issues the request to RTSP server.
     *
     * @param parameters   parameters.
     * @param headerFields optional header fields.
     * @throws IllegalStateException if state is not {@link State#INIT}.
     */
    public ResponseFuture<Map<String, String>> getParameter(final String[] parameters,
            final Map<HeaderField, String> headerFields) throws IllegalStateException {
        checkConnectionState(Method.GET_PARAMETER);
        final SentRequest request = createRequest(Method.GET_PARAMETER, headerFields);
        // The body lists the requested names; no Session header is added, since this is a
        // connection-level request.
        request.contentProvider = Codec.createGetParameterRequestContentProvider(parameters);
        return sendRequest(request, new GetParameterResponseProcessor());
    }

    /**
     * Issues the request to RTSP server.
     *
     * @param headerFields optional header fields.
     */
    public ResponseFuture<String[]> options(final Map<HeaderField, String> headerFields) throws IllegalStateException {
        // No connection-state check is made, unlike the other connection-level requests.
        final SentRequest request = createRequest(Method.OPTIONS, headerFields);
        return sendRequest(request, new OptionsResponseProcessor());
    }

    /**
     * Issues the request to RTSP server.
     *
     * @param parameter    parameter.
     * @param value        value.
     * @param headerFields optional header fields.
     * @throws IllegalStateException if state is not {@link State#INIT}.
     */
    public ResponseFuture<StatusCode> setParameter(final String parameter,
            final String value,
            final Map<HeaderField, String> headerFields) throws IllegalStateException {
        Argument.assertNotNullOrEmpty("parameter", parameter);
        Argument.assertNotNull("value", value);
        checkConnectionState(Method.SET_PARAMETER);
        final SentRequest request = createRequest(Method.SET_PARAMETER, headerFields);
        request.contentProvider = Codec.createSetParameterRequestContentProvider(parameter, value);
        return sendRequest(request, new SetParameterResponseProcessor());
    }

    /**
     * Issues the request to RTSP server.
     *
     * @param request         request.
     * @param contentProvider content provider.
     */
    public ResponseFuture<Response> sendRequest(final Request request,
            final IContentProvider contentProvider) throws IllegalStateException {
        Argument.assertNotNull("request", request);
        // The caller's request is rebuilt as a SentRequest from its fields; no User-Agent,
        // Connection or Authorization header is added here, unlike requests built by
        // createRequest.
        final SentRequest req = new SentRequest(request.method, request.uri, request.version, request.headerFields);
        req.contentProvider = contentProvider;
        return sendRequest(req, new GeneralResponseProcessor());
    }

    /**
     * Sets interleaved binary data handler.
     *
     * @param channel example: RTP data channel - A, RTCP data channel - B.
     * @param handler interleaved binary data handler, <code>null</code> shuts down the channel.
     */
    public void setInterleavedBinaryDataHandler(final int channel,
            final IInterleavedBinaryDataHandler handler) {
        // Channels are limited to 0-255, so a channel always fits in one byte. The callback is
        // attached before the handler is installed, so it can send as soon as it receives data.
        // Growth sizes the array to channel + 16: channel 10 gives 26 slots. A null handler clears
        // the slot, after which data on that channel is dropped.
        Argument.assertInRange("channel", channel, 0, 255);
        if (handler != null)
            handler.setCallback(new InterleavedBinaryDataHandlerCallback(channel));
        if (channel >= interleavedBinaryDataHandlers.length) {
            final IInterleavedBinaryDataHandler[] newInterleavedBinaryDataHandlers = new IInterleavedBinaryDataHandler[channel + 16];
            System.arraycopy(interleavedBinaryDataHandlers,
                             0,
                             newInterleavedBinaryDataHandlers,
                             0,
                             interleavedBinaryDataHandlers.length);
            // The handler is stored in the new array before the array is published, so a reader
            // never sees the larger array without it.
            newInterleavedBinaryDataHandlers[channel] = handler;
            interleavedBinaryDataHandlers = newInterleavedBinaryDataHandlers;
        } else
            interleavedBinaryDataHandlers[channel] = handler;
    }

    /**
     * Closes connection.
     */
    public void close(final String reason) {
        // A no-op before connect or after the protocol layer was dropped on disconnect. The state
        // change fires the handler's onDisconnect with this reason.
        if (protocolLayer == null)
            return;
        protocolLayer.close(reason);
        setConnectionState(State.DISCONNECTED, reason);
    }

    // private
    private IProtocolLayer createProtocolLayer(final IProtocolLayer.IListener listener) {
        // The core layer gets a 65536-byte buffer and sits inside the interceptor layer, which
        // receives the configured interceptor and logger; the listener is attached to the outer
        // layer. It relies on checkConfiguration having filled both entries.
        final ProtocolLayer protocolLayer =
                new ProtocolLayer(new byte[65536]);

        final MessageInterceptorProtocolLayer layer =
                new MessageInterceptorProtocolLayer(protocolLayer,
                                                    (IMessageInterceptor) configuration.get(Configuration.MESSAGE_INTERCEPTOR),
                                                    (ILogger) configuration.get(Configuration.LOGGER));

        layer.setListener(listener);
        return layer;
    }

    private void checkConnectionState(Method method) throws IllegalStateException {
        // Connection-level requests other than OPTIONS and raw requests, plus session SETUP, need
        // the connection in INIT.
        if (state.get() != State.INIT)
            throw new IllegalStateException("Operation '" + method.name + "' is not allowed in the '"
                                            + state + "' state");
    }

    private void setConnectionState(final State state, final String reason) {
        // Setting the current state again fires nothing. onConnect fires only when leaving
        // DISCONNECTED and onDisconnect only when entering it, around onStateChange, whose session
        // argument is null for connection changes.
        if (this.state.get() == state)
            return;

        final State from = this.state.get();
        this.state.set(state);

        // order must be preserved
        if (from == State.DISCONNECTED)
            handler.onConnect();
        handler.onStateChange(null, from, state);
        if (state == State.DISCONNECTED)
            handler.onDisconnect(reason);
    }

    private SentRequest createRequest(final Method method, final Map<HeaderField, String> headerFields) {
        // Connection-level requests target the URL given to connect.
        return createRequest(method, url, headerFields);
    }

    private SentRequest createRequest(final Method method,
                                      final String uri,
                                      final Map<HeaderField, String> headerFields) {
        // The URI is re-parsed with port 554 as default and stripped of user info; that same
        // string is both the request line URI and the URI passed into the Authorization
        // computation.
        final String requestUrl = UrlInfo.parseUrl(uri, 554).getUrlWithoutAuthorization();
        final SentRequest request =
            new SentRequest(method,
                            requestUrl,
                            "RTSP/1.0",
                            headerFields == null ? new ArrayBasedMap() : new ArrayBasedMap(headerFields));
        // The User-Agent always has a value after checkConfiguration. TEARDOWN asks the server to
        // close the connection; every other method asks to keep it.
        request.headerFields.put(HeaderField.USER_AGENT, (String) configuration.get(Configuration.USER_AGENT));
        request.headerFields.put(HeaderField.CONNECTION, method == Method.TEARDOWN ? "close" : "Keep-Alive");
        // Explicit credentials win over those in the connect URL one field at a time: a set
        // username with a null password takes the URL password.
        if (authorization != null)
            request.headerFields.put(HeaderField.AUTHORIZATION,
                                     authorization.getAuthorization(username == null ? urli.username : username,
                                                                    password == null ? urli.password : password,
                                                                    method.name,
                                                                    requestUrl));
        return request;
    }

    private void preProcessResponse(final Session session, final Response response) {
        // Only session futures update the timeout; the new value also reschedules the next
        // keep-alive two seconds before expiry, so a reported 30 seconds puts it 28,000 ms ahead.
        if (session == null)
            return;
        session.setTimeout(Codec.getSessionTimeout(response.headerFields, session.getTimeout()));
    }

    private void postProcessResponse(final Request request, final Response response) {
        // A 401 replaces any previous authorization with one built from the new WWW-Authenticate
        // challenge; the rejected request is not resent here, so the caller has to issue it again
        // to send credentials.
        if (response.code.code == StatusCode.UNAUTHORIZED.code) {
            authorization = new ClientAuthorizationRfc2617();
            authorization.onWwwAuthenticate(response.headerFields.get(HeaderField.WWW_AUTHENTICATE));
        }

        // A Connection header asking to close ends the connection right after processing, before
        // waiters on the future are woken.
        if (Codec.isCloseConnection(response.headerFields.get(HeaderField.CONNECTION)))
            close("Server asked to close the connection");
    }

    private <T> ResponseFuture<T> sendRequest(final SentRequest request, final ResponseFuture<T> processor) {
        // The processor is keyed by the request object, and onResponse looks it up with that same
        // key. It is registered before sending, so a fast response finds it.
        pendingRequests.put(request, processor);
        protocolLayer.sendRequest(request, request.contentProvider);
        return processor;
    }

    private static Map<String, Object> checkConfiguration(final Map<String, Object> configuration) {
        // Copies the input so the caller's map is never changed, and the copy is returned
        // read-only.
        final Map<String, Object> map =
                configuration == null
                ? new HashMap<String, Object>()
                : new HashMap<String, Object>(configuration);

        // checkProperty is given the product name and version, joined by a space, as the
        // User-Agent default.
        PropertyUtils.checkProperty(map, Configuration.USER_AGENT, String.class, getProductName() + " " + getProductVersion());

        final Object logger = map.get(Configuration.LOGGER);
        // A missing logger, or a value of another type, is replaced by a new logger from
        // Loggers.createSoLogger.
        if (logger == null || !(logger instanceof ILogger))
            map.put(Configuration.LOGGER, Loggers.createSoLogger(2, "Logger"));

        final Object messageInterceptor = map.get(Configuration.MESSAGE_INTERCEPTOR);
        // Likewise a missing or mistyped interceptor becomes an EmptyMessageInterceptor, so
        // createProtocolLayer always finds one.
        if (messageInterceptor == null || !(messageInterceptor instanceof IMessageInterceptor))
            map.put(Configuration.MESSAGE_INTERCEPTOR, new EmptyMessageInterceptor());

        return Collections.unmodifiableMap(map);
    }
}
