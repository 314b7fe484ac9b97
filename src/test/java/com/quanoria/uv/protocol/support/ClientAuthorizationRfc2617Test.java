/*
 * Feeds WWW-Authenticate challenges from RFC 2617's examples to ClientAuthorizationRfc2617 and
 * compares the Authorization headers it builds. A second case checks that an empty element in a
 * challenge does not break parsing.
 */
package com.quanoria.uv.protocol.support;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Authorization headers for RFC 2617's own examples (sections 2 and 3.5).
 */
class ClientAuthorizationRfc2617Test {

	@Test
	@Timeout(10)
	void basicAndDigestMatchTheRfcExamples() {
		final ClientAuthorizationRfc2617 basic = new ClientAuthorizationRfc2617();
		assertTrue(basic.onWwwAuthenticate("Basic realm=\"WallyWorld\""));
		// Basic is the Base64 of "user:password", with no use of the method or URI.
		assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", basic.getAuthorization("Aladdin", "open sesame", "GET", "/"));

		final ClientAuthorizationRfc2617 digest = new ClientAuthorizationRfc2617();
		// A fixed client nonce makes the digest response repeatable, so it can be compared with
		// the RFC's value.
		digest.setClientNonce("0a4f113b");
		assertTrue(digest.onWwwAuthenticate("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
			+"nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
		// The client picks qop=auth from "auth,auth-int", sends nc=00000001 for the first request,
		// and sends opaque back unchanged.
		assertEquals("Digest username=\"Mufasa\",realm=\"testrealm@host.com\",nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\","
			+"uri=\"/dir/index.html\",qop=auth,nc=00000001,cnonce=\"0a4f113b\",response=\"6629fae49393a05397450978507c4ef1\","
			+"opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
			digest.getAuthorization("Mufasa", "Circle Of Life", "GET", "/dir/index.html"));
	}

	@Test
	@Timeout(10)
	void digestChallengeWithEmptyListElement() {
		// RFC 7230 section 7: a recipient must accept empty list elements, as in "a,,b".
		final ClientAuthorizationRfc2617 digest = new ClientAuthorizationRfc2617();
		// The ",," must be skipped so that nonce is still found after it.
		assertTrue(digest.onWwwAuthenticate("Digest realm=\"testrealm@host.com\",, nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\""));
		// contains is used because no client nonce is set here, so the response hash is not known
		// in advance.
		assertTrue(digest.getAuthorization("Mufasa", "Circle Of Life", "GET", "/dir/index.html")
			.contains(",realm=\"testrealm@host.com\",nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\","));
	}
}
