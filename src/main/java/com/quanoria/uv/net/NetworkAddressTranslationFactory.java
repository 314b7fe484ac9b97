/*
 * Builds address translators from a mode string and can wrap an acceptor with one. The string is
 * matched case-insensitively against the three constants. Any other value, including null, yields
 * the single shared no-translation instance. The timeout reaches only the two restricted-cone
 * variants, and full cone ignores it.
 */
package com.quanoria.uv.net;

import com.quanoria.uv.net.nat.AddressRestrictedConeNetworkAddressTranslation;
import com.quanoria.uv.net.nat.FullConeNetworkAddressTranslation;
import com.quanoria.uv.net.nat.NoNetworkAddressTranslation;
import com.quanoria.uv.net.nat.PortRestrictedConeNetworkAddressTranslation;
import com.quanoria.uv.net.udp.NatUdpDatagramAcceptor;

public final class NetworkAddressTranslationFactory {

	public static final String FULL_CONE = "full-cone";

	public static final String ADDRESS_RESTRICTED_CONE = "address-restricted-cone";

	public static final String PORT_RESTRICTED_CONE = "port-restricted-cone";

	private static final INetworkAddressTranslation NULL_NAT = new NoNetworkAddressTranslation();

	public static boolean isNoNetworkAddressTranslation(final INetworkAddressTranslation nat) {
		// Identity works because the no-translation factory method and the fallback branch both
		// return NULL_NAT; a separately constructed NoNetworkAddressTranslation would give false
		// here.
		return nat == NULL_NAT;
	}

	public static INetworkAddressTranslation newNoNetworkAddressTranslation() {
		return NULL_NAT;
	}

	public static INetworkAddressTranslation newNetworkAddressTranslation(final String nat, final long timeout) {
		if(FULL_CONE.equalsIgnoreCase(nat))
			return new FullConeNetworkAddressTranslation();
		else if(ADDRESS_RESTRICTED_CONE.equalsIgnoreCase(nat))
			return new AddressRestrictedConeNetworkAddressTranslation(timeout);
		else if(PORT_RESTRICTED_CONE.equalsIgnoreCase(nat))
			return new PortRestrictedConeNetworkAddressTranslation(timeout);
		else
			return NULL_NAT;
	}

	/**
	 * Example: "FULL-CONE" wraps the acceptor with a full-cone translator whatever the timeout is.
	 */
	public static IUdpDatagramAcceptor createNatUdpDatagramAcceptor(final IUdpDatagramAcceptor acceptor, final String nat, final long timeout) {
		return new NatUdpDatagramAcceptor(acceptor, newNetworkAddressTranslation(nat, timeout));
	}

	private NetworkAddressTranslationFactory() {
	}

}
