/*
 * Full-cone translator: all inbound datagrams are accepted as in the base class, and only the
 * public port changes, shifted by portDelta (1000 by default) and capped at 65000, so 5060 becomes
 * 6060.
 */
package com.quanoria.uv.net.nat;

import com.quanoria.uv.net.INetworkAddressTranslation;

import java.net.InetSocketAddress;

public final class FullConeNetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation {

	private final int portDelta;

	public FullConeNetworkAddressTranslation() {
		this(1000);
	}

	public FullConeNetworkAddressTranslation(final int portDelta) {
		this.portDelta = portDelta;
	}

	@Override
	public InetSocketAddress getPublicAddress(final InetSocketAddress address) {
		return new InetSocketAddress(address.getAddress(), Math.min(address.getPort() + portDelta, 65000));
	}

	@Override
	public int getPublicPort(final int port) {
		return Math.min(port + portDelta, 65000);
	}

}
