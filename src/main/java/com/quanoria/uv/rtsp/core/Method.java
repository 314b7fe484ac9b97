/*
 * Defines the eleven RTSP methods as constants. The constructor is private, so these are the only
 * instances, and bytes keeps each name encoded for writing the request line.
 */
package com.quanoria.uv.rtsp.core;

/**
 * RTSP methods (RFC 2326 section 10). Instances are compared with ==.
 */
public final class Method {

	public static final Method ANNOUNCE = new Method("ANNOUNCE");
	public static final Method DESCRIBE = new Method("DESCRIBE");
	public static final Method GET_PARAMETER = new Method("GET_PARAMETER");
	public static final Method OPTIONS = new Method("OPTIONS");
	public static final Method PAUSE = new Method("PAUSE");
	public static final Method PLAY = new Method("PLAY");
	public static final Method RECORD = new Method("RECORD");
	public static final Method REDIRECT = new Method("REDIRECT");
	public static final Method SETUP = new Method("SETUP");
	public static final Method SET_PARAMETER = new Method("SET_PARAMETER");
	public static final Method TEARDOWN = new Method("TEARDOWN");

	public final String name;
	/**
	 * Name as written on the request line.
	 */
	public final byte[] bytes;

	private Method(final String name) {
		this.name = name;
		// Uses the platform default charset.
		this.bytes = name.getBytes();
	}

	@Override
	public String toString() {
		// Returns the method name as written on the request line.
		return name;
	}
}
