/*
 * Base translator that acts as no translation: every inbound datagram is accepted, sends are not
 * recorded, and addresses and ports are returned unchanged. Subclasses override what they change.
 */
package com.quanoria.uv.net.nat;

import com.quanoria.uv.net.INetworkAddressTranslation;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class AbstractNetworkAddressTranslation implements INetworkAddressTranslation {


	@Override
	public boolean accept(final InetSocketAddress src, final DatagramPacket packet) {
		return true;
	}

	@Override
	public void send(final InetSocketAddress dst, final DatagramPacket packet) {
	}

	@Override
	public InetSocketAddress getPublicAddress(final InetSocketAddress address) {
		return address;
	}

	@Override
	public int getPublicPort(final int port) {
		return port;
	}

}
