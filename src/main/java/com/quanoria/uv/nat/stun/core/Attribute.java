/*
 * Pairs a STUN attribute type code with its decoded value. The constants are the type codes that
 * Codec switches on when reading and writing. Two attributes are equal when their types match and
 * their values are equal, or when both values are null.
 */
package com.quanoria.uv.nat.stun.core;

public final class Attribute {

	public static final int MAPPED_ADDRESS = 0x0001;
	public static final int RESPONSE_ADDRESS = 0x0002;
	public static final int CHANGE_REQUEST = 0x0003;
	public static final int SOURCE_ADDRESS = 0x0004;
	public static final int CHANGED_ADDRESS = 0x0005;
	public static final int USERNAME = 0x0006;
	public static final int MESSAGE_INTEGRITY = 0x0008;
	public static final int ERROR_CODE = 0x0009;
	public static final int UNKNOWN_ATTRIBUTES = 0x000a;
	public static final int REALM = 0x0014;
	public static final int NONCE = 0x0015;
	public static final int XOR_MAPPED_ADDRESS = 0x0020;
	public static final int SOFTWARE = 0x8022;
	public static final int ALTERNATE_SERVER = 0x8023;
	public static final int FINGERPRINT = 0x8028;
	public static final int RESPONSE_ORIGIN = 0x802b;
	public static final int OTHER_ADDRESS = 0x802c;

	public final int type;
	public final Object value;

	public Attribute(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute attr = (Attribute) o;
		if (this.type != attr.type) {
			return false;
		}
		return (this.value == null) ? (attr.value == null) : this.value.equals(attr.value);
	}

	@Override
	public int hashCode() {
		// Hashing only the type stays consistent with equals, because equal attributes always
		// share a type; array values such as a byte[] compare by identity through Object.equals.
		return this.type;
	}

}
