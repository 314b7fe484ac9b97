/*
 * Translator that keeps the base behavior unchanged: no filtering and no port shift.
 */
package com.quanoria.uv.net.nat;

import com.quanoria.uv.net.INetworkAddressTranslation;

public final class NoNetworkAddressTranslation extends AbstractNetworkAddressTranslation implements INetworkAddressTranslation {

}
