/*
 * Reads an SDP text holding phone, time and key lines at session and media level, and expects the
 * single session it yields to print back as the identical text.
 */
package com.quanoria.uv.sdp.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.sdp.Sdp;

import org.junit.jupiter.api.Test;

/**
 * SDP text read into a session and written back.
 */
class SdpCodecTest {

	@Test
	void readAndWriteKeepsPhoneTimeAndKeyLines() {
		final String sdp = "v=0\r\n"
			+ "o=- 1 1 IN IP4 127.0.0.1\r\n"
			+ "s=Session\r\n"
			+ "p=+15551234 (Desk)\r\n"
			+ "c=IN IP4 127.0.0.1\r\n"
			+ "t=0 0\r\n"
			+ "k=clear:secret\r\n"
			+ "a=tool:test\r\n"
			+ "m=video 0 RTP/AVP 96\r\n"
			+ "k=prompt\r\n"
			+ "a=rtpmap:96 H264/90000\r\n";
		final Sdp.Session[] sessions = Codec.read(new ByteArray(sdp.getBytes()));
		assertEquals(1, sessions.length);
		// The parenthesized part of the p= line is kept on its own.
		assertEquals("(Desk)", sessions[0].phoneNumberDescription);
		assertEquals(sdp, sessions[0].toString());
	}
}
