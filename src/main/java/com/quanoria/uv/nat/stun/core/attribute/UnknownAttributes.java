package com.quanoria.uv.nat.stun.core.attribute;

/**
 * UNKNOWN-ATTRIBUTES (0x000A) attribute value.
 * 
 * The attribute contains a list of 16 bit values, each of which represents
 * an attribute type that was not understood by the server.
 */
public final class UnknownAttributes {

	/**
	 * Codec fills one entry for every two bytes of the attribute value.
	 */
	public final int[] types;

	public UnknownAttributes(int[] types) {
		this.types = types;
	}

}
