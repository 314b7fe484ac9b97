/*
 * Wraps another RTSP protocol layer so that every request and response passes through an
 * interceptor on its way. Outgoing messages are intercepted in the send methods, and incoming ones
 * in a listener decorator that setListener installs. Messages sent through this layer are tagged
 * CLIENT, and those delivered to the listener are tagged SERVER. All other calls, including
 * interleaved binary data and connection events, go straight to the wrapped layer or listener.
 * When the interceptor throws or returns null, the problem is logged and the original message is
 * used instead.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.io.IContentProvider;
import com.quanoria.logger.ILogger;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.rtsp.IMessageInterceptor;
import com.quanoria.uv.rtsp.IProtocolLayer;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;

import java.io.IOException;

public final class MessageInterceptorProtocolLayer implements IProtocolLayer {
	
	/*
	 * private inner classes
	 */
	
	/**
	 * Decorates {@link com.quanoria.uv.rtsp.IProtocolLayer.IListener <code>IProtocolLayer.IListener</code>}.
	 */
	private final class Listener implements IListener {
		/**
		 * The caller's listener; every callback ends here after any interception.
		 */
		private final IListener listener;
		
		public Listener(final IListener listener) {
			this.listener = listener;
		}

		/*
		 * interface com.quanoria.uv.rtsp.IProtocolLayer.IListener
		 */
		
		public void onBeforeDataRead(final long timestamp) {
			this.listener.onBeforeDataRead(timestamp);
		}
		public void onAfterDataRead(final long timestamp, final long read) {
			this.listener.onAfterDataRead(timestamp, read);
		}
		public void onBeforeDataWrite(final long timestamp) {
			this.listener.onBeforeDataWrite(timestamp);
		}
		public void onAfterDataWrite(final long timestamp, final long written) {
			this.listener.onAfterDataWrite(timestamp, written);
		}
		public void onRequest(final Request request) {
			// The interceptor may replace the incoming request; the listener gets the replacement,
			// or the original if interception failed.
			this.listener.onRequest(MessageInterceptorProtocolLayer.this.processRequest(IMessageInterceptor.Source.SERVER, request));
		}
		public void onResponse(final Request sentRequest, final Response response) {
			// Only the response is intercepted; the sent request it answers is passed on as is.
			this.listener.onResponse(sentRequest, MessageInterceptorProtocolLayer.this.processResponse(IMessageInterceptor.Source.SERVER, response));
		}
		public void onInterleavedBinaryData(final InterleavedBinaryData data) {
			// Binary data bypasses the interceptor, which only handles requests and responses.
			this.listener.onInterleavedBinaryData(data);
		}
		public void onInactivityTimeout(final String description) {
			this.listener.onInactivityTimeout(description);
		}
		public void onIOError(final String message, final Exception cause) {
			this.listener.onIOError(message, cause);
		}
		public void onDisconnect(final String message) {
			this.listener.onDisconnect(message);
		}
	}
	
	/*
	 * private fields
	 */
	
	private final IProtocolLayer layer;
	private final IMessageInterceptor interceptor;
	private final ILogger logger;
	
	/*
	 * public constructor
	 */
	
	public MessageInterceptorProtocolLayer(final IProtocolLayer layer, final IMessageInterceptor interceptor, final ILogger logger) {
		this.layer = layer;
		this.interceptor = interceptor;
		this.logger = logger;
	}

	/*
	 * interface com.quanoria.uv.rtsp.IProtocolLayer
	 */
	
	public void setListener(final IListener listener) {
		// Installs the decorator on the wrapped layer, so incoming messages are intercepted only
		// after this call; the caller's listener is never handed to the inner layer directly.
		this.layer.setListener(new Listener(listener));
	}

	public void connect(final ITcpTransportLayer transportLayer) throws IOException {
		this.layer.connect(transportLayer);
	}
	public ITransportLayerInfo getTransportLayerInfo() {
		return this.layer.getTransportLayerInfo();
	}
	public ProtocolLayerInfo getInfo() {
		return this.layer.getInfo();
	}

	public void setReceiveBuffer(final byte[] buf) {
		this.layer.setReceiveBuffer(buf);
	}
	
	public void sendRequest(final Request request, final IContentProvider contentProvider) {
		// The wrapped layer sends the intercepted request, not the caller's object; the content
		// provider passes through unchanged, so the interceptor cannot alter the body here.
		this.layer.sendRequest(this.processRequest(IMessageInterceptor.Source.CLIENT, request), contentProvider);
	}
	public void sendResponse(final Response response, final IContentProvider contentProvider) {
		this.layer.sendResponse(this.processResponse(IMessageInterceptor.Source.CLIENT, response), contentProvider);
	}
	
	public void sendInterleavedBinaryData(final InterleavedBinaryData data) {
		this.layer.sendInterleavedBinaryData(data);
	}
	
	public void close(final String reason) {
		this.layer.close(reason);
	}
	
	/*
	 * private helpers
	 */
	
	private Request processRequest(final IMessageInterceptor.Source source, final Request request) {
		// Falls back to the original request on a null result or an exception, so interception
		// never drops a message or breaks the send or receive path. For example, an interceptor
		// that throws on a request gets that exception logged, and the unmodified request is still
		// sent or delivered.
		try {
			final Request r = this.interceptor.onRequest(source, request);
			if (r != null)
				return r;
			
			if (r == null)
				this.logger.log(2, "IMessageInterceptor#onRequest() returned null", null, source, request);
		} catch (Exception e) {
			this.logger.log(2, "Exception thrown in IMessageInterceptor#onRequest()", e, source, request);
		}
		
		return request;
	}
	
	private Response processResponse(final IMessageInterceptor.Source source, final Response response) {
		try {
			// Applies the same fallback as processRequest to responses from either source.
			final Response r = this.interceptor.onResponse(source, response);
			if (r != null)
				return r;
			
			if (r == null)
				this.logger.log(2, "IMessageInterceptor#onResponse() returned null", null, source, response);
		} catch (Exception e) {
			this.logger.log(2, "Exception thrown in IMessageInterceptor#onResponse()", e, source, response);
		}
		
		return response;
	}
}
