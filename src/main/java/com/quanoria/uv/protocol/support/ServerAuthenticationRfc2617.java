package com.quanoria.uv.protocol.support;

/**
 * HTTP server authentication.
 */
public final class ServerAuthenticationRfc2617 {

}
