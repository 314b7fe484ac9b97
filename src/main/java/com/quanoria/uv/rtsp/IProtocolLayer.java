/*
 * Declares a layer that carries RTSP requests, responses and interleaved binary data over a TCP
 * transport layer. Outgoing traffic goes through the send methods, and everything received, the
 * timing around each read and write, inactivity, I/O errors and disconnects are reported to the
 * IListener given to setListener. ListenerAdapter lets a listener override only the callbacks it
 * needs.
 */
package com.quanoria.uv.rtsp;

import com.quanoria.io.IContentProvider;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;

import java.io.IOException;

/**
 * RTSP messages and interleaved binary data over a TCP transport layer.
 */
public interface IProtocolLayer {

    void setListener(IListener listener);

    void connect(ITcpTransportLayer transportLayer) throws IOException;

    ITransportLayerInfo getTransportLayerInfo();

    ProtocolLayerInfo getInfo();

    void setReceiveBuffer(byte[] buf);

    /**
     * The content provider writes the body when the layer asks it to; for example, the SDP Codec's
     * getSdpSessionContentProvider writes the session at that moment, so later changes to the
     * session are included.
     */
    void sendRequest(Request request, IContentProvider contentProvider);

    void sendResponse(Response response, IContentProvider contentProvider);

    void sendInterleavedBinaryData(InterleavedBinaryData data);

    void close(String reason);

    public static interface IListener {

        /**
         * The before and after callbacks come in pairs around a read or write, each with its
         * timestamp, and the after call also carries the amount read or written.
         */
        void onBeforeDataRead(long timestamp);

        void onAfterDataRead(long timestamp, long read);

        void onBeforeDataWrite(long timestamp);

        void onAfterDataWrite(long timestamp, long written);

        void onRequest(Request request);

        /**
         * @param sentRequest the request the response answers, or null if none matches.
         */
        void onResponse(Request sentRequest, Response response);

        void onInterleavedBinaryData(InterleavedBinaryData data);

        void onInactivityTimeout(String description);

        void onIOError(String message, Exception cause);

        void onDisconnect(String message);
    }

    /**
     * Every callback has an empty body, so a subclass overrides only what it needs and ignores the
     * rest.
     */
    public static class ListenerAdapter implements IListener {

        public ListenerAdapter() {
        }

        @Override
        public void onBeforeDataRead(final long timestamp) {
        }

        @Override
        public void onAfterDataRead(final long timestamp, final long read) {
        }

        @Override
        public void onBeforeDataWrite(final long timestamp) {
        }

        @Override
        public void onAfterDataWrite(final long timestamp, final long written) {
        }

        @Override
        public void onRequest(final Request request) {
        }

        @Override
        public void onResponse(final Request sentRequest, final Response response) {
        }

        @Override
        public void onInterleavedBinaryData(final InterleavedBinaryData data) {
        }

        @Override
        public void onInactivityTimeout(final String description) {
        }

        @Override
        public void onIOError(final String message, final Exception cause) {
        }

        @Override
        public void onDisconnect(final String message) {
        }
    }
}
