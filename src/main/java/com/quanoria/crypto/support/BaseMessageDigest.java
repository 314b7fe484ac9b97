package com.quanoria.crypto.support;

import com.quanoria.crypto.MessageDigest;

/**
 * Base of the digests, with a chaining update helper.
 */
public abstract class BaseMessageDigest implements MessageDigest {

	public static MessageDigest update(final MessageDigest digest, final byte[] input) {
		digest.update(input, 0, input.length);
		return digest;
	}
}
