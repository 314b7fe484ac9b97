/*
 * Models an address-restricted cone. send records, under the socket address given as dst, the time
 * it last sent to each remote IP taken from the packet. accept looks up the map under src and
 * passes a packet only if that IP was sent to before, whatever its port. A non-negative timeout
 * also requires that the last send be at most timeout nanoseconds old. Public ports are the port
 * plus portDelta, capped at 65000.
 */
package com.quanoria.uv.net.nat;

import com.quanoria.uv.net.INetworkAddressTranslation;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AddressRestrictedConeNetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation {

	private final int portDelta;

	private final long timeout;

	private final Map<InetSocketAddress, Map<InetAddress, Long>> acceptedAddresses = new ConcurrentHashMap<InetSocketAddress, Map<InetAddress, Long>>();

	public AddressRestrictedConeNetworkAddressTranslation() {
		// A timeout of -1 means records never expire.
		this( -1);
	}

	public AddressRestrictedConeNetworkAddressTranslation(final long timeout) {
		this(1000, timeout);
	}

	public AddressRestrictedConeNetworkAddressTranslation(final int portDelta, final long timeout) {
		this.portDelta = portDelta;
		this.timeout = timeout;
	}

	@Override
	public boolean accept(final InetSocketAddress src, final DatagramPacket packet) {
		final Map<InetAddress, Long> accepted = acceptedAddresses.get(src);
		if(accepted == null)
			return false;
		final Long timestamp = accepted.get(packet.getAddress());
		if(timestamp == null)
			return false;
		// Example: timeout 5e9 and a send 2e9 ns ago give 2e9 - 5e9 < 0, so the packet is
		// accepted; the subtraction form stays correct across nanoTime wraparound.
		return timeout < 0L ? true : System.nanoTime() - timestamp - timeout < 0L;
	}

	@Override
	public synchronized void send(final InetSocketAddress dst, final DatagramPacket packet) {
		Map<InetAddress, Long> accepted = acceptedAddresses.get(dst);
		if(accepted == null)
			acceptedAddresses.put(dst, accepted = new ConcurrentHashMap<InetAddress, Long>());
		accepted.put(packet.getAddress(), System.nanoTime());
	}

	@Override
	public InetSocketAddress getPublicAddress(final InetSocketAddress address) {
		// With portDelta 1000, port 64500 gives min(65500, 65000) = 65000.
		return new InetSocketAddress(address.getAddress(), Math.min(address.getPort() + portDelta, 65000));
	}

	@Override
	public int getPublicPort(final int port) {
		return Math.min(port + portDelta, 65000);
	}

}
