/*
 * Wraps a JDK MD5 digest behind the library's digest interface, forwarding each update, digest and
 * reset call to it. The public constructor looks the algorithm up, while the private one wraps an
 * existing instance, which lets cloneDigest return an independent copy.
 */
package com.quanoria.crypto.support;

import java.security.NoSuchAlgorithmException;

import com.quanoria.crypto.MessageDigest;

/**
 * MD5 over the JDK's implementation.
 */
public final class MD5 extends BaseMessageDigest {

	private final java.security.MessageDigest md;

	public MD5() {
		try {
			md = java.security.MessageDigest.getInstance("MD5");
		} catch (final NoSuchAlgorithmException e) {
			// A runtime without an MD5 provider surfaces as an unchecked exception instead of a
			// checked one.
			throw new IllegalStateException(e);
		}
	}

	private MD5(final java.security.MessageDigest md) {
		this.md = md;
	}

	@Override
	public String getAlgorithm() {
		return "MD5";
	}

	@Override
	public int getDigestLength() {
		return 16;
	}

	@Override
	public MessageDigest cloneDigest() {
		// The clone carries the data hashed so far.
		try {
			return new MD5((java.security.MessageDigest) md.clone());
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public MessageDigest reset() {
		md.reset();
		return this;
	}

	@Override
	public void update(final byte input) {
		md.update(input);
	}

	@Override
	public void update(final byte[] input, final int off, final int len) {
		md.update(input, off, len);
	}

	@Override
	public byte[] digest() {
		// The JDK digest() also resets the wrapped instance, so the next update starts a new hash.
		return md.digest();
	}
}
