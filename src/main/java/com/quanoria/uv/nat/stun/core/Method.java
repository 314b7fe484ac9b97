/*
 * Holds STUN method codes for Codec.getMessageType; BINDING is the only one.
 */
package com.quanoria.uv.nat.stun.core;

public final class Method {

	private Method() {
	}

	public static final int BINDING = 0x001;

}
