/*
 * Checks the RTSP layer from text upward: MessageHeaderProcessor parsing and Codec's header
 * getters, ProtocolLayer matching responses to requests by CSeq across split and interleaved
 * reads, ResponseFuture waiting, and the Transport header helpers. The two ProtocolLayer tests
 * replace the TCP transport with a proxy that only records the listener passed to connect. They
 * then call that listener's write and read hooks by hand, so every byte the layer sends or
 * receives passes through the test. Each test builds its own objects and shares no state with the
 * others.
 */
package com.quanoria.uv.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.client.rtsp.support.RtspUtils;
import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.rtp.RtpUdpSessionManager;
import com.quanoria.uv.rtsp.core.HeaderField;
import com.quanoria.uv.rtsp.core.Method;
import com.quanoria.uv.rtsp.core.StatusCode;
import com.quanoria.uv.rtsp.event.InterleavedBinaryData;
import com.quanoria.uv.rtsp.event.Request;
import com.quanoria.uv.rtsp.event.Response;
import com.quanoria.uv.rtsp.support.Codec;
import com.quanoria.uv.rtsp.support.ProtocolLayer;
import com.quanoria.uv.rtsp.support.ReceivedResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Rules the RTSP client rests on: header parsing, CSeq matching and framing, response waiting and
 * the reading of a server's Transport reply.
 */
@Timeout(20)
class RtspRulesTest {

	/**
	 * Feeds the message to a header processor line by line. get returns a Request or Response once
	 * the empty line ending the header has been seen, and null before that.
	 */
	private static Object parse(final String message) {
		final Codec.MessageHeaderProcessor processor = new Codec.MessageHeaderProcessor();
		final byte[] bytes = message.getBytes();
		ByteArrayUtils.readTextLines(bytes, 0, bytes.length, processor);
		return processor.get();
	}

	@Test
	void headerParsing() {
		// Header names come in several cases, with and without a space after the colon, and the
		// Session value carries a timeout parameter after a semicolon.
		final Response response = (Response)parse("RTSP/1.0 454 Session Not Found\r\ncseq: 7\r\nCONTENT-LENGTH:12\r\n"
			+ "Session:  47112344;timeout=30\r\nPublic: OPTIONS, DESCRIBE,SETUP\r\nX-Vendor-Info: a:b \r\n\r\n");
		assertEquals(454, response.code.code);
		assertEquals("Session Not Found", response.code.status);
		// Names match whatever their case, through the predefined fields.
		assertEquals(7, Codec.getSequenceNumber(response.headerFields));
		assertEquals(12, Codec.getContentLength(response.headerFields));
		// Only the part before the semicolon is the session id.
		assertEquals("47112344", Codec.getSession(response.headerFields, null));
		assertEquals(30, Codec.getSessionTimeout(response.headerFields, 60));
		// Public is split on commas whether or not a space follows.
		assertArrayEquals(new String[] {"OPTIONS", "DESCRIBE", "SETUP"}, Codec.getOptions(response));
		// An unknown name is found again by an equal name in another case.
		assertEquals("a:b", RtspUtils.getHeaderValue(response.headerFields, "x-vendor-info"));

		final Response bare = (Response)parse("RTSP/1.0 200 OK\r\nSession: 99\r\n\r\n");
		assertEquals("99", Codec.getSession(bare.headerFields, null));
		assertEquals(60, Codec.getSessionTimeout(bare.headerFields, 60), "no timeout= keeps the default");
		assertEquals(-1, Codec.getSequenceNumber(bare.headerFields));
		assertSame(Codec.ALL_OPTIONS, Codec.getOptions(bare), "no Public and no body: all methods");
		// A Content-Base header wins over the request URL given as the first argument.
		assertEquals("rtsp://h/base/", Codec.getContentBase("rtsp://h/x", ((Response)parse("RTSP/1.0 200 OK\r\nContent-Base: rtsp://h/base/\r\n\r\n")).headerFields));

		// Every listed method name must parse back to the very same Method constant, with the URI
		// taken from the request line.
		for (final Method method : new Method[] {Method.ANNOUNCE, Method.DESCRIBE, Method.GET_PARAMETER, Method.OPTIONS, Method.PAUSE,
			Method.PLAY, Method.RECORD, Method.REDIRECT, Method.SETUP, Method.SET_PARAMETER, Method.TEARDOWN}) {
			final Request request = (Request)parse(method.name + " rtsp://h/a RTSP/1.0\r\nCSeq: 1\r\n\r\n");
			assertSame(method, request.method);
			assertEquals("rtsp://h/a", request.uri);
		}
		assertNull(parse("RTSP/1.0 200 OK\r\nCSeq: 1\r\n"), "header not complete yet");
	}

	/**
	 * A stand-in transport: the test drives the protocol layer's reads and writes itself.
	 */
	@Test
	void cseqMatchingAndFraming() throws Exception {
		// One-slot array, so the proxy's lambda can store the listener passed to connect; locals a
		// lambda captures must stay effectively final.
		final ITcpTransportLayer.IListener[] transport = new ITcpTransportLayer.IListener[1];
		// Every call on the proxy returns null. Only connect does anything, and it keeps its first
		// argument.
		final ITcpTransportLayer tcp = (ITcpTransportLayer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITcpTransportLayer.class}, (proxy, m, args) -> {
			if (m.getName().equals("connect"))
				transport[0] = (ITcpTransportLayer.IListener)args[0];
			return null;
		});
		final List<String> events = new CopyOnWriteArrayList<>();
		// A 256-byte receive buffer, the same size the last test overflows.
		final ProtocolLayer layer = new ProtocolLayer(new byte[256]);
		layer.setListener(new IProtocolLayer.ListenerAdapter() {
			@Override
			public void onResponse(final Request sent, final Response response) {
				// Only a ReceivedResponse carries body bytes; other responses are logged without a
				// body.
				final String body = response instanceof ReceivedResponse ? " " + new String(response.getContent()) : "";
				// Each event names the request the layer matched, with its CSeq, or none when it
				// matched no request.
				events.add((sent == null ? "none" : sent.method.name + " " + sent.headerFields.get(HeaderField.CSEQ)) + " -> " + response.code.code + body);
			}

			@Override
			public void onInterleavedBinaryData(final InterleavedBinaryData data) {
				events.add("$" + data.channel + " " + new String(data.buf, data.offset, data.length));
			}
		});
		layer.connect(tcp);
		// Three requests are queued before any write; the write below shows CSeq numbered 1, 2 and
		// 3 in send order.
		for (final Method method : new Method[] {Method.OPTIONS, Method.DESCRIBE, Method.SETUP})
			layer.sendRequest(new Request(method, "rtsp://h/a"), null);
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The write hook drains the queued requests into the stream; only the start of the output
		// is checked.
		transport[0].onBeforeDataWrite(0, os);
		assertTrue(os.toString().startsWith("OPTIONS rtsp://h/a RTSP/1.0\r\nCSeq: 1\r\n\r\nDESCRIBE rtsp://h/a RTSP/1.0\r\nCSeq: 2\r\n"), os.toString());

		// Each string is one read. The first answers CSeq 2 before CSeq 1. The fourth ends in the
		// middle of a header name, so the layer must hold those bytes and finish the 461 response
		// with the fifth read. The interleaved frame is $, channel 0, a two-byte length of 2 and
		// the payload xy.
		final String[] reads = {
			"RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Length: 3\r\n\r\nsdp",  // out of order, with a body
			"$\0\0\2xy",                                                   // interleaved frame in between
			"RTSP/1.0 200 OK\r\nCSeq: 9\r\n\r\n",                          // answers nothing sent
			"RTSP/1.0 404 Not Found\r\ncseq: 1\r\n\r\nRTSP/1.0 461 Unsupported transport\r\nCSe", // one and a half
			"q: 3\r\n\r\n",
		};
		for (final String read : reads) {
			final byte[] bytes = read.getBytes();
			transport[0].onBeforeDataRead(0, new ByteArrayInputStream(bytes), bytes.length);
		}
		// Without CSeq, a response answers the only request outstanding.
		layer.sendRequest(new Request(Method.TEARDOWN, "rtsp://h/a"), null);
		// The write makes TEARDOWN sent and outstanding, as CSeq 4, before its reply arrives.
		transport[0].onBeforeDataWrite(0, new ByteArrayOutputStream());
		final byte[] last = "RTSP/1.0 200 OK\r\n\r\n".getBytes();
		// This reply has no CSeq line.
		transport[0].onBeforeDataRead(0, new ByteArrayInputStream(last), last.length);

		// Events follow arrival order, not send order. The CSeq 9 reply matches nothing and is
		// reported with no request.
		assertEquals(List.of("DESCRIBE 2 -> 200 sdp", "$0 xy", "none -> 200", "OPTIONS 1 -> 404", "SETUP 3 -> 461", "TEARDOWN 4 -> 200"), events);
	}

	@Test
	void responseFutureWaitsOnlyUntilTheResponse() throws Exception {
		// Null arguments suffice, because the connection only serves as the outer instance of the
		// futures below.
		final RtspConnection connection = new RtspConnection(null, null, null);
		final Request request = new Request(Method.OPTIONS, "rtsp://h/a");

		final RtspConnection.ResponseFuture<StatusCode> ok = connection.new ResponseFuture<StatusCode>() {
			@Override
			protected StatusCode processResponse(final Response response) throws RtspExecutionException {
				return checkOkStatus(response);
			}
		};
		// The response arrives before get is called.
		ok.onResponse(request, new Response(StatusCode.OK));
		final long start = System.nanoTime();
		assertEquals(200, ok.get(5, TimeUnit.SECONDS).code);
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1), "a response already in returns at once");

		final RtspConnection.ResponseFuture<StatusCode> failed = connection.new ResponseFuture<StatusCode>() {
			@Override
			protected StatusCode processResponse(final Response response) throws RtspExecutionException {
				return checkOkStatus(response);
			}
		};
		// Another thread answers 200 ms later, so get must already be waiting when the 454
		// arrives.
		new Thread(() -> {
			com.quanoria.Thread.sleep(200);
			failed.onResponse(request, new Response(new StatusCode(454, "Session Not Found")));
		}).start();
		// checkOkStatus rejects the 454 and get rethrows that rejection. The cast below shows the
		// thrown exception is itself the RtspExecutionException, and that it holds the response.
		final ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(5, TimeUnit.SECONDS));
		assertEquals(454, ((RtspExecutionException)e).response.code.code);

		final RtspConnection.ResponseFuture<StatusCode> none = connection.new ResponseFuture<StatusCode>() {
			@Override
			protected StatusCode processResponse(final Response response) {
				return response.code;
			}
		};
		// No response ever comes, so get must give up at its 100 ms limit.
		assertThrows(TimeoutException.class, () -> none.get(100, TimeUnit.MILLISECONDS));
	}

	/**
	 * A play session reads the first transport of the server's reply to pick its receiver.
	 */
	@Test
	void transportReplyParsing() {
		// The reply lists a UDP transport and then, after a comma, a TCP one; only the first is
		// returned.
		final String udp = RtspUtils.getTransport("RTP/AVP;unicast;client_port=5000-5001;server_port=6970-6971;ssrc=47BAC5D1;mode=\"PLAY\",RTP/AVP/TCP;interleaved=0-1");
		assertEquals("RTP/AVP;unicast;client_port=5000-5001;server_port=6970-6971;ssrc=47BAC5D1;mode=\"PLAY\"", udp);
		assertTrue(RtpUdpSessionManager.isRtpSession(udp));
		assertFalse(RtpUdpSessionManager.isMulticastTransport(udp));
		final Map<String, String> parameters = RtpUdpSessionManager.parseTransport(udp);
		// The ssrc parameter is read as hex into an int.
		assertEquals(0x47BAC5D1, RtpUdpSessionManager.getTransportSsrc(parameters, 0));
		// The first port of the server_port range 6970-6971 is used, together with the host given.
		assertEquals(new InetSocketAddress("127.0.0.1", 6970), RtpUdpSessionManager.getAddress("127.0.0.1", parameters.get("server_port"), 0));

		final String multicast = "RTP/AVP;multicast;destination=224.2.0.1;port=5004-5005;ttl=16";
		assertTrue(RtpUdpSessionManager.isMulticastTransport(RtspUtils.getTransport(multicast)));
		// The destination parameter gives the host and the first port of port=5004-5005 gives the
		// port; no fallback host is passed.
		assertEquals(new InetSocketAddress("224.2.0.1", 5004), RtpUdpSessionManager.getMulticastAddress(RtpUdpSessionManager.parseTransport(multicast), null, 0));
		// A transport that is not RTP/AVP is not an RTP session.
		assertFalse(RtpUdpSessionManager.isRtpSession("MP2T/H2221/UDP;unicast;client_port=5000"));

		// What setup() asks for: port 0 is interleaved TCP, a UDP port asks for a port pair.
		assertEquals("RTP/AVP/TCP;unicast;interleaved=0-1", RtpUdpSessionManager.createTransport("RTP/AVP", null, 0));
		// 5000 asks for the pair 5000-5001 as client ports.
		assertEquals("RTP/AVP;unicast;client_port=5000-5001", RtpUdpSessionManager.createTransport("RTP/AVP", null, 5000));
	}

	/**
	 * A response whose body or header cannot fit in the receive buffer (here a 256-byte one) ends
	 * in an I/O error instead of a read that never returns.
	 */
	@Test
	void responseLargerThanTheReceiveBufferIsAnError() throws Exception {
		// content, then a header alone, longer than the 256-byte buffer
		for (final String response : new String[] {
				"RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Type: application/sdp\r\nContent-Length: 300\r\n\r\n" + "a".repeat(300),
				"RTSP/1.0 200 OK\r\nCSeq: 1\r\nServer: " + "a".repeat(300) + "\r\n\r\n" }) {
			// The same recording proxy as in cseqMatchingAndFraming, built once for each response.
			final ITcpTransportLayer.IListener[] transport = new ITcpTransportLayer.IListener[1];
			final ITcpTransportLayer tcp = (ITcpTransportLayer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITcpTransportLayer.class}, (proxy, m, args) -> {
				if (m.getName().equals("connect"))
					transport[0] = (ITcpTransportLayer.IListener)args[0];
				return null;
			});
			final List<String> errors = new CopyOnWriteArrayList<>();
			// Both responses below are over 256 bytes, one in its body and one in a single header
			// line.
			final ProtocolLayer layer = new ProtocolLayer(new byte[256]);
			layer.setListener(new IProtocolLayer.ListenerAdapter() {
				@Override
				public void onIOError(final String message, final Exception cause) {
					errors.add(message);
				}
			});
			layer.connect(tcp);
			layer.sendRequest(new Request(Method.DESCRIBE, "rtsp://h/a"), null);
			transport[0].onBeforeDataWrite(0, new ByteArrayOutputStream());

			final byte[] bytes = response.getBytes();
			// The read runs on a daemon thread. A read that never returns then fails the assertion
			// below after 5 seconds instead of hanging the test.
			final Thread reader = new Thread(() -> transport[0].onBeforeDataRead(0, new ByteArrayInputStream(bytes), bytes.length));
			reader.setDaemon(true);
			reader.start();
			reader.join(5000);
			assertFalse(reader.isAlive(), "the read returns");
			// The overflow is reported exactly once, through onIOError.
			assertEquals(1, errors.size());
		}
	}
}
