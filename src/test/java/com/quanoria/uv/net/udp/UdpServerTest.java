/*
 * Starts a UdpServer on a free loopback port with a bad socket option, then with none, to show
 * that a failed start neither marks the server as started nor keeps its port bound.
 */
package com.quanoria.uv.net.udp;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.TestSupport;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * UDP server start and stop on loopback.
 */
class UdpServerTest {

	@Test
	@Timeout(10)
	void startRejectedByAnOptionLeavesThePortFree() throws Exception {
		final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), TestSupport.freeUdpPort(1));
		final UdpServer server = new UdpServer("test");
		final UdpServer.IDatagramHandler handler = new UdpServer.IDatagramHandler() {
			@Override
			public void onDatagramPacket(final long timestamp, final DatagramPacket datagramPacket) {
			}

			@Override
			public void onException(final Exception exception) {
			}
		};
		// A traffic class above 255 is refused after the socket is bound.
		assertThrows(IllegalArgumentException.class, () -> server.start(address, handler, Map.of(UdpServer.Configuration.SO_TRAFFIC_CLASS, 256)));
		// The failed start must leave the server stopped.
		assertFalse(server.isStarted());
		// This bind to the same address can only succeed if the failed attempt closed its socket.
		server.start(address, handler, null);
		try {
			assertTrue(server.isStarted());
		} finally {
			server.stop();
		}
	}
}
