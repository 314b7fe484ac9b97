/*
 * Returns each request and response unchanged, so it acts as an interceptor that alters no message
 * from either source.
 */
package com.quanoria.uv.rtsp.support;

import com.quanoria.uv.rtsp.IMessageInterceptor;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;

public final class EmptyMessageInterceptor implements IMessageInterceptor {

	/*
	 * interface com.quanoria.uv.rtsp.IMessageInterceptor
	 */
	
	public Request onRequest(final Source source, final Request request) {
		return request;
	}

	public Response onResponse(final Source source, final Response response) {
		return response;
	}
}
