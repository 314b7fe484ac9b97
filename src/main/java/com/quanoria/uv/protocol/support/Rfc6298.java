package com.quanoria.uv.protocol.support;

/**
 * Computing TCP's Retransmission Timer (RFC 6298).
 */
public final class Rfc6298 {
    
    /**
     * Prevents instantiation. The class declares no other members.
     */
    private Rfc6298() {
    }

}
