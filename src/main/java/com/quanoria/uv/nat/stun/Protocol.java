/*
 * Scheme names for plain STUN and its secure form: STUNS evaluates to "stuns".
 */
package com.quanoria.uv.nat.stun;

public final class Protocol {

	private Protocol() {
	}

	public static final String STUN = "stun";

	public static final String STUNS = STUN + 's';

}
