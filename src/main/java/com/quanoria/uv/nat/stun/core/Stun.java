package com.quanoria.uv.nat.stun.core;

import com.quanoria.uv.nat.stun.core.attribute.Address;

import java.security.SecureRandom;
import java.util.Random;

public final class Stun {

	private Stun() {
	}

	public static final int DEFAULT_PORT = 3478;
	public static final int DEFAULT_PORT_TLS = 5349;

	public static final int MAGIC_COOKIE = 0x2112A442;

	public static final int RECOMMENDED_MAX_MESSAGE_SIZE = 548;

	public static final int MAX_TRANSACTIONS = 10;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Self-inverse: applying it twice with the same transaction ID restores the address. Codec
	 * calls it both when reading and when writing XOR_MAPPED_ADDRESS.
	 */
	public static Address xor(Address address, TransactionID tid) {
		final int mc = Stun.MAGIC_COOKIE;
		// IPv4 is XORed with the cookie, IPv6 with the cookie followed by the 96-bit transaction ID.
		final int[] key = { mc, (int) tid.high, (int) (tid.low >> 32), (int) tid.low };
		final byte[] ip = address.ip.clone();
		final int port = address.port;

		// The port is XORed with the upper 16 bits of the cookie, 0x2112. For example, port 0x0D96
		// becomes 0x2C84.
		final int xvalue = port ^ (mc >> 16);
		final int nip = ip.length / 4;
		for (int i = 0; i < nip; i++) {
			for (int k = 0; k < 4; k++) {
				ip[4 * i + k] ^= (key[i] >> 8 * (3 - k)) & 0xff;
			}
		}

		return new Address(ip, xvalue);
	}

	public static TransactionID generateTransactionID() {
		return generateTransactionID(RANDOM);
	}

	public static TransactionID generateTransactionID(Random random) {
		// The upper 32 bits hold the cookie and the lower 32 bits are random, which is how
		// readTransactionID sees the cookie on the wire.
		long high = 0x2112A442L << 32;
		high += random.nextLong() & 0xffffffffL;
		long low = random.nextLong();
		return new TransactionID(high, low);
	}

}
