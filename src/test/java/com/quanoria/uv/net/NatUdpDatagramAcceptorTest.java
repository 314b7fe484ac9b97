/*
 * Emulates each kind of NAT around a loopback UDP acceptor and sends real datagrams from three
 * sockets. The test checks which peers reach the attached processor and which fall through to the
 * unknown one. Recorder processors push tagged text onto one shared queue, so the order in which
 * they take datagrams is what gets compared. A second test calls the address translation objects
 * directly to check endpoint tracking and timeouts.
 */
package com.quanoria.uv.net;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.util.Executors;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.net.udp.protocol.AbstractUdpProtocolProcessor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * NAT emulation: which peers get through each kind of NAT acceptor, and detaching through it.
 */
class NatUdpDatagramAcceptorTest {

	private static final InetAddress LO = InetAddress.getLoopbackAddress();

	/** Puts its tag and the text of every datagram it takes on a shared queue. */
	private static final class Recorder extends AbstractUdpProtocolProcessor {
		/**
		 * The tag is put in front of the datagram text, for example "r " + "a1" gives "r a1".
		 */
		final String tag;
		final BlockingQueue<String> received;

		Recorder(final String tag, final BlockingQueue<String> received) {
			this.tag = tag;
			this.received = received;
		}

		@Override
		public String[] getProtocol() {
			return new String[] { "udp" };
		}

		@Override
		public Object isSupported(final DatagramPacket packet) {
			return packet;
		}

		@Override
		public boolean process(final long timestamp, final DatagramPacket packet, final Object id) {
			// The text is decoded as US-ASCII, as send encodes it; returning true marks the
			// datagram as handled.
			received.add(tag+new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.US_ASCII));
			return true;
		}
	}

	@Test
	@Timeout(30)
	void natKindsFilterPeersAndDetachWorks() throws Exception {
		// Peer a is sent to; a2 is the same host on another port; b is another loopback host.
		// "r" marks what the attached processor took, "u" what the NAT dropped to the unknown one.
		final Map<String, List<String>> expected = Map.of(
			"full-cone", List.of("r a0", "r a1", "r a2", "r b"),
			"Address-Restricted-Cone", List.of("u a0", "r a1", "r a2", "u b"),
			"port-restricted-cone", List.of("u a0", "r a1", "u a2", "u b"));
		for (final Map.Entry<String, List<String>> kind : expected.entrySet()) {
			final IUdpDatagramAcceptor acceptor = NetworkAddressTranslationFactory.createNatUdpDatagramAcceptor(new UdpDatagramAcceptor("nat"), kind.getKey(), 10000000000L);
			final int publicPort;
			try (DatagramSocket probe = new DatagramSocket(0, LO)) {
				// The probe socket is closed before use, so this port is only likely to be free;
				// at least 2000 keeps the local port, publicPort - 1000, at 1000 or more. Example:
				// probe 45000 gives local 44000, published 45000.
				publicPort = Math.max(probe.getLocalPort(), 2000);
			}
			final InetSocketAddress local = new InetSocketAddress(LO, publicPort-1000);
			final InetSocketAddress published = new InetSocketAddress(LO, publicPort);
			final BlockingQueue<String> events = new LinkedBlockingQueue<>();
			final Recorder recorder = new Recorder("r ", events);
			acceptor.start(local, Executors.newInvocationThreadExecutor(), null);
			acceptor.setUnknownProtocol(local, new Recorder("u ", events));
			// "w" is attached first and stays attached, so after recorder is detached its
			// datagrams must reach "w".
			acceptor.attachProtocol(local, new Recorder("w ", events), false);
			acceptor.attachProtocol(local, recorder, true);
			try (DatagramSocket a = new DatagramSocket(0, LO);
				 DatagramSocket a2 = new DatagramSocket(0, LO);
				 DatagramSocket b = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
				a.setSoTimeout(5000);
				final List<String> got = new ArrayList<>();
				send(a, "a0", published);
				// a0 arrives before anything was sent to a, so only full-cone lets it through; the
				// restricted kinds pass it to the unknown processor.
				got.add(events.poll(5, TimeUnit.SECONDS));
				// This outbound datagram opens the NAT mapping to a, and its source must be the
				// published port, not the local one.
				recorder.send(new DatagramPacket(new byte[] { 'x' }, 1, a.getLocalSocketAddress()));
				final DatagramPacket reply = new DatagramPacket(new byte[16], 16);
				a.receive(reply);
				assertEquals(published, reply.getSocketAddress(), kind.getKey());
				send(a, "a1", published);
				send(a2, "a2", published);
				send(b, "b", published);
				// After the mapping: a1 passes every kind, a2 (same host, other port) fails only
				// port-restricted, and b (other host) passes only full-cone.
				for (int i = 0; i < 3; i++) {
					got.add(events.poll(5, TimeUnit.SECONDS));
				}
				assertEquals(kind.getValue(), got, kind.getKey());

				// Detached through the NAT acceptor, the recorder no longer sees a's datagrams.
				acceptor.detachProtocol(local, recorder);
				send(a, "d", published);
				// The NAT acceptor must pass the detach on, so a's datagram now goes to "w"
				// instead of the recorder.
				assertEquals("w d", events.poll(5, TimeUnit.SECONDS), kind.getKey());
			} finally {
				// Released in finally so the next kind in the loop can bind its own ports.
				acceptor.release();
			}
		}
	}

	@Test
	@Timeout(20)
	void restrictedKindsTrackEachEndpointWithinTimeout() throws Exception {
		final InetSocketAddress e1 = new InetSocketAddress(LO, 5000);
		final InetSocketAddress e2 = new InetSocketAddress(LO, 5001);
		final DatagramPacket peer = new DatagramPacket(new byte[1], 1, new InetSocketAddress(LO, 7000));
		for (final String kind : new String[] { "address-restricted-cone", "port-restricted-cone" }) {
			final INetworkAddressTranslation nat = NetworkAddressTranslationFactory.newNetworkAddressTranslation(kind, 2000000000L);
			// The public port is the endpoint's port plus 1000.
			assertEquals(new InetSocketAddress(LO, 6000), nat.getPublicAddress(e1), kind);
			nat.send(e1, peer);
			// e1 has sent to the peer, so the peer is let in for e1; e2 has not sent to it, so it
			// is refused.
			assertTrue(nat.accept(e1, peer), kind);
			assertFalse(nat.accept(e2, peer), kind);
			// The sleep outlasts the 2000000000L timeout given above, so e1's entry has expired.
			Thread.sleep(2500);
			assertFalse(nat.accept(e1, peer), kind);

			// -1 disables expiry, so the entry is still valid after the sleep.
			final INetworkAddressTranslation forever = NetworkAddressTranslationFactory.newNetworkAddressTranslation(kind, -1);
			forever.send(e1, peer);
			Thread.sleep(10);
			assertTrue(forever.accept(e1, peer), kind);
		}
		// Full cone accepts the peer with no prior send, and the kind name is matched in upper
		// case too.
		assertTrue(NetworkAddressTranslationFactory.newNetworkAddressTranslation("FULL-CONE", 0).accept(e1, peer));
		// "symmetric" yields the translation that isNoNetworkAddressTranslation reports as no
		// translation.
		assertTrue(NetworkAddressTranslationFactory.isNoNetworkAddressTranslation(NetworkAddressTranslationFactory.newNetworkAddressTranslation("symmetric", 0)));
	}

	private static void send(final DatagramSocket from, final String text, final InetSocketAddress to) throws Exception {
		final byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		from.send(new DatagramPacket(data, data.length, to));
	}
}
