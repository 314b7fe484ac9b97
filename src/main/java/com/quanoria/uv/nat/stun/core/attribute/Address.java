package com.quanoria.uv.nat.stun.core.attribute;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A STUN address attribute value: 4 or 16 address bytes and a port.
 */
public final class Address {

	public final byte[] ip;
	public final int    port;

	public Address(final byte[] ip, final int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @return the address, or null if it is not a resolved internet socket address.
	 */
	public static Address getAddress(final SocketAddress address) {
		if (!(address instanceof InetSocketAddress) || ((InetSocketAddress) address).isUnresolved()) {
			return null;
		}

		final InetSocketAddress isa = (InetSocketAddress) address;
		return new Address(isa.getAddress().getAddress(), isa.getPort());
	}

	/**
	 * @return the socket address, or null for null or a bad address.
	 */
	public static InetSocketAddress getInetSocketAddress(final Address address) {
		if (address == null) {
			return null;
		}

		try {
			return new InetSocketAddress(InetAddress.getByAddress(address.ip), address.port);
		} catch (final UnknownHostException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Address && ((Address) o).port == port && Arrays.equals(((Address) o).ip, ip);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(ip)*31+port;
	}
}
