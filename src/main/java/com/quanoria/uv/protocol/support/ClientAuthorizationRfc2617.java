package com.quanoria.uv.protocol.support;

import com.quanoria.crypto.Base64;
import com.quanoria.crypto.support.BaseMessageDigest;
import com.quanoria.crypto.support.MD5;
import com.quanoria.util.StringUtils;

import java.util.Map;

/**
 * HTTP client authorization.
 * 
 * "Authentication is the mechanism whereby systems may securely
 * identify their users. Authorization limits the access of
 * authenticated users to system capabilities that have been
 * specifically allocated to them."
 */
public final class ClientAuthorizationRfc2617 {
    
    private BaseMessageDigest digest = new MD5();

    /**
     * Counts the Digest authorizations produced since creation. It is sent as nc, so the first
     * value is 00000001.
     */
    private int rc = 0;

    private String cnonce = "";

    private String scheme = null;
    
    private Map<String, String> properties = null;
    
    /**
     * Sets client nonce value.
     * 
     * @param nonce client nonce
     */
    public void setClientNonce(final String nonce) {
        this.cnonce = nonce;
    }
    
    /**
     * Processes the "WWW-Authenticate" header returned by a server. 
     * 
     * @param www_authenticate "WWW-Authenticate" string
     * @return <code>true</code> if invocation was successful, <code>false</code> - otherwise
     */
    public boolean onWwwAuthenticate(final String www_authenticate) {
        if (www_authenticate == null)
            return false;
        
        // The scheme is the text before the first space. A value with no space is rejected and
        // leaves the previous scheme and properties in place.
        final int sndx = www_authenticate.indexOf(' ');
        if (sndx < 0)
            return false;
        this.scheme = www_authenticate.substring(0, sndx);
        
        // Parameters end at the first ';' after the scheme, if there is one. For example, Digest
        // realm="r",nonce="n" yields realm and nonce.
        final int scndx = www_authenticate.indexOf(';', sndx);
        this.properties =
            Codec.parseCommaSeparatedProperties(
                scndx < 0
                    ? www_authenticate.substring(sndx + 1)
                    : www_authenticate.substring(sndx + 1, scndx)
            );
        
        return true;
    }

    /**
     * Provides "Authorization" header value.
     * 
     * @param username username of user being authenticated
     * @param password password of the user
     * @param method HTTP request method
     * @param digestURI digest URI
     * @return "Authorization" header value or <code>null</code>
     */
    public String getAuthorization(
        final String username,
        final String password,
        final String method,
        final String digestURI
    ) {
        // Basic needs no server parameters. The credentials are the Base64 form of
        // "username:password".
        if (Rfc2617.SCHEME_BASIC.equalsIgnoreCase(this.scheme)) {
            return Rfc2617.SCHEME_BASIC + " " + Base64.encode(username + ":" + password);
        }
        // Any other scheme, including none received yet, yields null. Digest also needs
        // onWwwAuthenticate to have succeeded, because properties is read below.
        if (!Rfc2617.SCHEME_DIGEST.equalsIgnoreCase(this.scheme)) {
            return null;
        }
        
        // The counter is incremented before use so that nc starts at 1 and rises on every call.
        this.rc++;
        
        final String realm = this.properties.get("realm");
        final String nonce = this.properties.get("nonce");
        final String opaque = this.properties.get("opaque");
        
        final String a1 = username + ":" + realm + ":" + password;
        final String a2 = method + ":" + digestURI;
        
        String ha1 = this.digest(a1);
        final String algorithm = this.properties.get("algorithm");
        // For MD5-sess, HA1 is hashed again with the server nonce and the client nonce. Set cnonce
        // before this call.
        if ("MD5-sess".equals(algorithm)) { // see Section 3.2.2.2 in RFC 2617
            ha1 = this.digest(ha1 + ":" + nonce + ":" + this.cnonce);
        }
        
        // Any qop offered by the server is answered as "auth". Without qop, the shorter response
        // form without nc and cnonce is used.
        final String sqop = this.properties.get("qop") == null ? null : "auth";
    
        String ha2 = "auth-int".equals(sqop) ? a2 + this.digest("") : this.digest(a2);
        
        String nc = this.getString(this.rc);
        
        String response = sqop == null
                        ? this.digest(ha1 + ":" + nonce + ":" + ha2)
                        : this.digest(ha1 + ":" + nonce + ":" + nc + ":" + this.cnonce + ":" + sqop + ":" + ha2);

        return
            Rfc2617.SCHEME_DIGEST + " " +
            "username=" + StringUtils.quote(username) + "," +
            "realm=" + StringUtils.quote(realm) + "," +
            "nonce=" + StringUtils.quote(nonce) + "," +
            "uri=" + StringUtils.quote(digestURI) + "," +
            (!"MD5-sess".equals(algorithm) ? "" : "algorithm=" + StringUtils.quote("MD5-sess") + ",") +
            (sqop == null ? "" : "qop=" + sqop + ",nc=" + nc + ",cnonce=" + StringUtils.quote(this.cnonce) + ",") +
            "response=" + StringUtils.quote(response) + "," +
            "opaque=" + StringUtils.quote(opaque);
    }

    /**
     * Returns the lowercase hex digest of v, computed with this instance's digest.
     */
    private String digest(final String v) {
        return Rfc2617.H(this.digest, v);
    }
    
    // zero-padded to 8 characters
    private String getString(final int rc) {
        final String sv = Integer.toString(rc);
        
        // For example, 42 becomes "00000042". Values of more than eight digits make substring
        // throw.
        return "00000000".substring(sv.length()) + sv;
    }

}
