/*
 * Holds the Basic and Digest scheme names and H, which resets the given digest, feeds it a
 * string's bytes and returns the result as lowercase hex.
 */
package com.quanoria.uv.protocol.support;

import com.quanoria.crypto.support.BaseMessageDigest;

/**
 * HTTP authentication (RFC 2617).
 */
public final class Rfc2617 {
    
    public static final String SCHEME_BASIC  = "Basic";

    public static final String SCHEME_DIGEST = "Digest";
    

    public static String H(final BaseMessageDigest digest, final String v) {
        return toString(
            BaseMessageDigest.update(digest.reset(), v.getBytes()).digest()
        );
    }
    
    private static String toString(final byte[] digest) {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0, n = digest.length; i < n; ++i) {
            final String hex = Integer.toHexString(0xff & digest[i]);
            // Each byte becomes exactly two digits, 0x0a giving 0a, so an MD5 digest yields 32
            // characters.
            buf.append(hex.length() < 2 ? "0" + hex : hex);
        }
        
        return buf.toString();
    }
    
    private Rfc2617() {
    }

}
