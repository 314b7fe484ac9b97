/*
 * Models a port-restricted cone NAT. Each send records, under the local endpoint, the packet's
 * remote endpoint and the nanoTime of the send. accept lets a packet in only if its exact source
 * endpoint was recorded for that local endpoint and, when timeout is non-negative, less than
 * timeout nanoseconds ago. A peer is therefore refused until a send to it has happened.
 */
package com.quanoria.uv.net.nat;

import com.quanoria.uv.net.INetworkAddressTranslation;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Like the address-restricted form, but keyed by the peer's address and port, so a reply must come
 * from the exact endpoint that was sent to.
 */
public final class PortRestrictedConeNetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation {

	private final int portDelta;

	private final long timeout;

	private Map<InetSocketAddress, Map<SocketAddress, Long>> acceptedAddresses = new ConcurrentHashMap<InetSocketAddress, Map<SocketAddress, Long>>();

	public PortRestrictedConeNetworkAddressTranslation() {
		// A timeout of -1 makes recorded peers never expire.
		this( -1);
	}

	public PortRestrictedConeNetworkAddressTranslation(final long timeout) {
		this(1000, timeout);
	}

	public PortRestrictedConeNetworkAddressTranslation(final int portDelta, final long timeout) {
		this.portDelta = portDelta;
		this.timeout = timeout;
	}

	@Override
	public boolean accept(final InetSocketAddress src, final DatagramPacket packet) {
		final Map<SocketAddress, Long> accepted = acceptedAddresses.get(src);
		if(accepted == null)
			return false;
		// getSocketAddress includes the port, so the same host on another port is refused.
		final Long timestamp = accepted.get(packet.getSocketAddress());
		if(timestamp == null)
			return false;
		// With timeout 2e9, a reply 1.5 s after the send passes and one 2.5 s after is refused.
		return timeout < 0L ? true : System.nanoTime() - timestamp - timeout < 0L;
	}

	/**
	 * Synchronized so two first sends for the same dst cannot each create an inner map, which
	 * would drop one peer.
	 */
	@Override
	public synchronized void send(final InetSocketAddress dst, final DatagramPacket packet) {
		Map<SocketAddress, Long> accepted = acceptedAddresses.get(dst);
		if(accepted == null)
			acceptedAddresses.put(dst, accepted = new ConcurrentHashMap<SocketAddress, Long>());
		accepted.put(packet.getSocketAddress(), System.nanoTime());
	}

	@Override
	public InetSocketAddress getPublicAddress(final InetSocketAddress address) {
		return new InetSocketAddress(address.getAddress(), Math.min(address.getPort() + portDelta, 65000));
	}

	@Override
	public int getPublicPort(final int port) {
		// For example, 64990 + 1000 is capped to 65000.
		return Math.min(port + portDelta, 65000);
	}

}
