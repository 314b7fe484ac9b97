/*
 * Static helpers that parse address strings into socket addresses, resolve host names and raw IP
 * bytes, and list the addresses of active interfaces. The parsing and resolving helpers swallow
 * every exception and return null, so callers must test for null rather than catch.
 */
package com.quanoria.uv.net;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.UrlInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkUtils {

	public static InetSocketAddress createInetSocketAddress(String address, final int defaultPort) {
		if(address == null)
			return null;
		address = address.trim();
		if(address.length() == 0)
			return null;
		try {
			// Prefixing a scheme lets the string go through the URL parser, which also receives
			// defaultPort.
			final UrlInfo urli = UrlInfo.parseUrl("ip://" + address, defaultPort);
			// This constructor resolves a host name, and an out-of-range port throws, which ends
			// in null.
			return new InetSocketAddress(urli.host, urli.port);
		} catch(final Exception e) {
		    // ignored
		}
		return null;
	}

	/**
	 * Null input gives an empty array, not null.
	 */
	public static InetSocketAddress[] createInetSocketAddresses(final String addresses, final int defaultPort) {
		if(addresses == null)
			return new InetSocketAddress[0];
		final List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
		// Blank or unparsable entries are dropped silently, so "a:1, ,b" yields at most two
		// addresses.
		for(final String address : addresses.split(",")) {
			final InetSocketAddress isa = createInetSocketAddress(address, defaultPort);
			if(isa != null)
				list.add(isa);
		}
		return list.toArray(new InetSocketAddress[list.size()]);
	}

	public static InetAddress getInetAddressByName(final String host) {
		try {
			return InetAddress.getByName(host);
		} catch(final Exception e) {
		    // ignored
		}
		return null;
	}

	public static InetAddress getInetAddressByIP(final ByteArray ip) {
		try {
			final byte[] addr = new byte[ip.length];
			// Only the slice from offset for length bytes is used; getByAddress takes 4 or 16
			// bytes, and other lengths throw and return null.
			System.arraycopy(ip.array, ip.offset, addr, 0, ip.length);
			return InetAddress.getByAddress(addr);
		} catch(final Exception e) {
		    // ignored
		}
		return null;
	}

	public static boolean isLocalAddress(final String host) {
		final InetAddress ia = getInetAddressByName(host);
		// A host that fails to resolve counts as local, because the null lookup returns true.
		return ia == null || ia.isLoopbackAddress() || ia.isSiteLocalAddress();
	}

	public static String[] getAddresses() throws Exception {
		final Enumeration<NetworkInterface> nie = NetworkInterface.getNetworkInterfaces();
		final List<String> addresses = new ArrayList<String>();
		while(nie.hasMoreElements()) {
			final NetworkInterface ni = nie.nextElement();
			// Down and loopback interfaces are skipped; every address of the others, IPv4 or IPv6,
			// is included.
			if(ni.isUp() == false || ni.isLoopback())
				continue;
			final Enumeration<InetAddress> ae = ni.getInetAddresses();
			while(ae.hasMoreElements()) {
				final InetAddress ia = ae.nextElement();
				addresses.add(ia.getHostAddress());
			}
		}
		return addresses.toArray(new String[addresses.size()]);
	}

	private NetworkUtils() {
	}

}
