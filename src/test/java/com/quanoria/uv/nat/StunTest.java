/*
 * Runs STUN on loopback at two levels. First, a client behind an emulated port-restricted NAT asks
 * a local server for its public address. Then the codec is exercised directly: pending requests
 * are matched to responses by transaction id, an RFC 5769 IPv6 XOR-MAPPED-ADDRESS is decoded and
 * encoded again, and ERROR-CODE and UNKNOWN-ATTRIBUTES attributes are parsed with their padding.
 * roundTrip encodes a message and decodes it back, as if it had crossed the wire.
 */
package com.quanoria.uv.nat;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.TestSupport;
import com.quanoria.util.Executors;
import com.quanoria.uv.nat.stun.core.Attribute;
import com.quanoria.uv.nat.stun.core.Method;
import com.quanoria.uv.nat.stun.core.Stun;
import com.quanoria.uv.nat.stun.core.attribute.Address;
import com.quanoria.uv.nat.stun.core.attribute.ErrorCode;
import com.quanoria.uv.nat.stun.core.attribute.UnknownAttributes;
import com.quanoria.uv.nat.stun.event.Message;
import com.quanoria.uv.nat.stun.support.Codec;
import com.quanoria.uv.nat.stun.support.PendingRequests;
import com.quanoria.uv.net.NetworkAddressTranslationFactory;
import com.quanoria.uv.net.NetworkUtils;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * STUN public address discovery on loopback, joined as StunServerUdpDatagramAcceptor.main does.
 */
class StunTest {

	@Test
	@Timeout(20)
	void clientBehindNatDiscoversItsShiftedPublicPort() throws Exception {
		final InetSocketAddress serverAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), TestSupport.freeUdpPort(1));
		final int clientPort = TestSupport.freeUdpPort(1000);

		final StunServerUdpDatagramAcceptor server = new StunServerUdpDatagramAcceptor(new UdpDatagramAcceptor("test"));
		server.setServer(new StunServerUdpDatagramAcceptor.StunServer());
		server.start(serverAddress, Executors.newInvocationThreadExecutor(), null);

		// The client's acceptor is wrapped in a port-restricted-cone NAT, so the server sees the
		// translated source port, not clientPort.
		final StunClientUdpDatagramAcceptor client = new StunClientUdpDatagramAcceptor(
			NetworkAddressTranslationFactory.createNatUdpDatagramAcceptor(new UdpDatagramAcceptor("test"), "port-restricted-cone", 1000000000L));
		client.setPublicServers(NetworkUtils.createInetSocketAddresses("127.0.0.1:"+serverAddress.getPort(), 3478));
		final CompletableFuture<InetSocketAddress[]> discovered = new CompletableFuture<>();
		client.setListener(new StunClientUdpDatagramAcceptor.ListenerAdapter() {
			@Override
			public void onDiscoveredPublicAddress(final InetSocketAddress localAddress, final InetSocketAddress publicAddress) {
				discovered.complete(new InetSocketAddress[] { localAddress, publicAddress });
			}
		});
		try {
			assertTrue(client.start(clientPort, 1, Executors.newInvocationThreadExecutor(), null));
			// The test drives the client's timers itself, calling onTime every 100 ms until the
			// listener fires; the method timeout ends the loop if discovery never happens.
			while (!discovered.isDone()) {
				Thread.sleep(100);
				client.onTime(System.nanoTime());
			}
			final InetSocketAddress[] result = discovered.get(1, TimeUnit.SECONDS);
			assertEquals(clientPort, result[0].getPort());
			// The server reports the NAT's mapping, which is clientPort shifted by 1000, and the
			// client's NAT agrees with that.
			assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), clientPort+1000), result[1]);
			assertEquals(clientPort+1000, client.getNetworkAddressTranslation().getPublicPort(clientPort));
		} finally {
			// Both stops run even when an assertion fails, so the bound ports are freed for later
			// tests.
			client.stop(new InetSocketAddress(clientPort));
			server.stop(serverAddress);
		}
	}

	@Test
	@Timeout(10)
	void responsesMatchPendingRequestsByTransactionId() throws Exception {
		final PendingRequests pending = new PendingRequests();
		// Each request gets a fresh transaction id, so only one of the two can match a given
		// response.
		final Message request = new Message(Message.REQUEST, Method.BINDING, Stun.generateTransactionID(), null);
		final Message other = new Message(Message.REQUEST, Method.BINDING, Stun.generateTransactionID(), null);
		pending.add(request);
		pending.add(other);

		// The server reads the request off the wire and answers with the sender's address.
		final InetSocketAddress from = new InetSocketAddress(InetAddress.getLoopbackAddress(), 40000);
		final Message received = roundTrip(request);
		assertFalse(Message.isResponse(received));
		final Message response = roundTrip(Message.createSuccessResponse(received, from));
		assertTrue(Message.isResponse(response));
		assertEquals(Method.BINDING, response.method);
		// The success response carries the sender's address twice, plain and XOR-mapped, in that
		// order, and both decode back to the same address.
		assertEquals(new Attribute(Attribute.MAPPED_ADDRESS, Address.getAddress(from)), response.attributes[0]);
		assertEquals(new Attribute(Attribute.XOR_MAPPED_ADDRESS, Address.getAddress(from)), response.attributes[1]);

		// Only the request with the same transaction id is taken, and only once.
		assertSame(request, pending.remove(response).message);
		assertNull(pending.remove(response));
		final Message stranger = new Message(Message.REQUEST, Method.BINDING, Stun.generateTransactionID(), null);
		// A response to a transaction that was never added matches nothing and leaves the pending
		// set unchanged.
		assertNull(pending.remove(roundTrip(Message.createSuccessResponse(stranger, from))));
		// Only the other request is still pending.
		assertEquals(1, pending.size());
	}

	private static Message roundTrip(final Message message) throws Exception {
		// guessMessageLength only sizes the buffer; the length that writeMessage returns limits
		// what readMessage parses.
		final byte[] buf = new byte[Codec.guessMessageLength(message)];
		final int length = Codec.writeMessage(buf, 0, message);
		return Codec.readMessage(new DatagramPacket(buf, 0, length));
	}

	@Test
	@Timeout(10)
	void ipv6XorMappedAddressIsXoredWithCookieAndTransactionId() throws Exception {
		// RFC 5769 2.3: 2001:db8:1234:5678:11:2233:4455:6677 port 32853 under transaction id b7e7a701 bc34d686 fa87dfae.
		final byte[] attribute = HexFormat.of().parseHex("00200014" + "0002a147" + "0113a9faa5d3f179bc25f4b5bed2b9d9");
		final ByteBuffer wire = ByteBuffer.allocate(20+attribute.length);
		// The 20-byte STUN header is type, body length, magic cookie and 12-byte transaction id,
		// with the attribute bytes following it.
		wire.putShort((short) 0x0101).putShort((short) attribute.length).putInt(Stun.MAGIC_COOKIE).put(HexFormat.of().parseHex("b7e7a701bc34d686fa87dfae")).put(attribute);
		final Message response = Codec.readMessage(new DatagramPacket(wire.array(), 0, wire.position()));
		final InetSocketAddress mapped = new InetSocketAddress(InetAddress.getByName("2001:db8:1234:5678:11:2233:4455:6677"), 32853);
		// Decoding undoes the XOR with the cookie and transaction id, so the attribute equals the
		// plain address.
		assertEquals(new Attribute(Attribute.XOR_MAPPED_ADDRESS, Address.getAddress(mapped)), response.attributes[0]);

		final byte[] buf = new byte[Codec.guessMessageLength(response)];
		final int length = Codec.writeMessage(buf, 0, response);
		// Encoding again must apply the same XOR and give back the attribute bytes byte for byte.
		assertArrayEquals(attribute, Arrays.copyOfRange(buf, 20, length));
	}

	@Test
	@Timeout(10)
	void errorResponseCarriesErrorCodeAndUnknownAttributes() throws Exception {
		// RFC 5389 15.6: ERROR-CODE 420 is class 4 in the third value byte and number 20 in the fourth.
		final byte[] reason = "Unknown Attribute".getBytes(StandardCharsets.UTF_8);
		// 48 bytes = 20 header + 4 attribute header + 4 code bytes + 17 reason bytes + 3 padding
		// bytes; the 28 written as body length is everything after the header.
		final ByteBuffer wire = ByteBuffer.allocate(48);
		wire.putShort((short) Codec.getMessageType(Message.ERROR_RESPONSE, Method.BINDING)).putShort((short) 28).putInt(Stun.MAGIC_COOKIE).put(new byte[12]);
		// The reason is 17 bytes, so three zero bytes pad the value to a multiple of four.
		wire.putShort((short) Attribute.ERROR_CODE).putShort((short) (4+reason.length)).put(new byte[] { 0, 0, 4, 20 }).put(reason).put(new byte[3]);
		final ErrorCode error = (ErrorCode) Codec.readMessage(new DatagramPacket(wire.array(), 0, wire.position())).attributes[0].value;
		assertEquals(420, error.code);
		assertEquals("Unknown Attribute", error.reason);

		// RFC 5389 15.9: an odd number of types is padded to 4 bytes, so the next attribute still parses.
		final Message response = roundTrip(new Message(Message.ERROR_RESPONSE, Method.BINDING, Stun.generateTransactionID(), new Attribute[] {
			new Attribute(Attribute.UNKNOWN_ATTRIBUTES, new int[] { 0x0022 }),
			new Attribute(Attribute.SOFTWARE, "quanoria") }));
		// A single two-byte type is padded to four bytes; without that, SOFTWARE would be read
		// from the wrong offset.
		assertArrayEquals(new int[] { 0x0022 }, ((UnknownAttributes) response.attributes[0].value).types);
		assertEquals(new Attribute(Attribute.SOFTWARE, "quanoria"), response.attributes[1]);
	}
}
