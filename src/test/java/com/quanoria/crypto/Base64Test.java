package com.quanoria.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.io.ByteArray;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Base64 against the RFC 4648 section 10 test vectors.
 */
class Base64Test {

	@Test
	@Timeout(10)
	void encodesAndDecodesRfc4648Vectors() {
		final String[][] vectors = { { "f", "Zg==" }, { "fo", "Zm8=" }, { "foo", "Zm9v" }, { "foob", "Zm9vYg==" },
			{ "fooba", "Zm9vYmE=" }, { "foobar", "Zm9vYmFy" } };
		assertEquals("", Base64.encode(""));
		for (final String[] v : vectors) {
			final byte[] raw = v[0].getBytes(StandardCharsets.US_ASCII);
			assertEquals(v[1], Base64.encode(v[0]), v[0]);
			assertEquals(v[1], Base64.encode(raw), v[0]);
			assertArrayEquals(raw, Base64.decode(v[1]), v[1]);
		}
		// A slice encodes only its own bytes.
		assertEquals("Zm9vYmE=", Base64.encode(new ByteArray("xfoobax".getBytes(StandardCharsets.US_ASCII), 1, 5)));
	}

	@Test
	@Timeout(10)
	void decodesTheEmptyEncoding() {
		// RFC 4648 section 10: BASE64("") = "", which encode gives for empty input.
		assertArrayEquals(new byte[0], Base64.decode(Base64.encode(new byte[0])));
	}
}
