/*
 * Contract for an address-translation layer: it filters inbound datagrams, records outbound ones,
 * and maps addresses and ports to their public form.
 */
package com.quanoria.uv.net;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public interface INetworkAddressTranslation {

    public boolean accept(final InetSocketAddress src, final DatagramPacket packet);

    public void send(final InetSocketAddress dst, final DatagramPacket packet);

    public InetSocketAddress getPublicAddress(final InetSocketAddress address);

    public int getPublicPort(final int port);

}
