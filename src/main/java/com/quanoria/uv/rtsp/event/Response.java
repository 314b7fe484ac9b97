package com.quanoria.uv.rtsp.event;

import com.quanoria.util.ArrayBasedMap;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.support.Codec;

import java.util.Map;

/**
 * An RTSP response: status code and header fields. Subclasses add the content.
 */
public class Response {
	public final StatusCode code;
	public final Map<HeaderField, String> headerFields;

	/**
	 * Uses an empty header map that callers may fill.
	 */
	public Response(final StatusCode code) {
		this(code, new ArrayBasedMap<HeaderField, String>());
	}

	public Response(final StatusCode code, final Map<HeaderField, String> headerFields) {
		this.code = code;
		this.headerFields = headerFields;
	}

	/**
	 * Override if you need content.
	 */
	public byte[] getContent() {
		return new byte[0];
	}

	@Override
	public String toString() {
		return Codec.toString("RTSP/1.0", "" + code.code, code.status, headerFields);
	}
}
