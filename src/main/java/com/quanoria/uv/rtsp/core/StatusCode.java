package com.quanoria.uv.rtsp.core;

/**
 * An RTSP status code with its reason phrase (RFC 2326 section 7.1.1). The parser builds a new
 * instance for every response, so compare codes, not instances.
 */
public final class StatusCode {

	public static final StatusCode OK = new StatusCode(200, "OK");
	public static final StatusCode UNAUTHORIZED = new StatusCode(401, "Unauthorized");
	public static final StatusCode UNSUPPORTED_TRANSPORT = new StatusCode(461, "Unsupported transport");

	public final int code;
	/**
	 * Reason phrase.
	 */
	public final String status;
	public final byte[] codeBytes;
	public final byte[] statusBytes;

	public StatusCode(final int code, final String status) {
		this.code = code;
		this.status = status;
		this.codeBytes = Integer.toString(code).getBytes();
		this.statusBytes = status.getBytes();
	}

	@Override
	public String toString() {
		return code + " " + status;
	}
}
