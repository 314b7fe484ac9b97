/*
 * Immutable pair of a STUN error number and its reason text.
 */
package com.quanoria.uv.nat.stun.core.attribute;

/**
 * A STUN ERROR-CODE attribute value.
 */
public final class ErrorCode {

	/**
	 * Decoding gives the class digit times 100 plus the number, so class 4 and number 1 give 401.
	 */
	public final int    code;
	public final String reason;

	public ErrorCode(final int code, final String reason) {
		this.code = code;
		this.reason = reason;
	}
}
