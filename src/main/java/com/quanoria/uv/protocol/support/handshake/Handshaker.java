package com.quanoria.uv.protocol.support.handshake;

import java.io.IOException;
import java.security.SecureRandom;

public class Handshaker {

    /**
     * One generator is shared by all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generates an array of random bytes of the specified size.
     * 
     * @param n the number of random bytes to be generated
     * @return array filled with random bytes.
     */
    public static byte[] generateRandomBytes(final int n) {
        final byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);

        return generateRandomBytes(n, 0);
    }

    /**
     * Generates an array of the specified size; elements before the specified
     * index stay zero, the rest are random.
     * 
     * @param n      the size of the array
     * @param offset a zero based index where random bytes start
     * @return array filled with random bytes.
     */
    public static byte[] generateRandomBytes(final int n, final int offset) {
        final byte[] bytes = new byte[n];
        final SecureRandom random = RANDOM;

        // Indexes before offset stay zero. An offset at or beyond n returns an array of zeros.
        for (int i = offset; i < n; i++) {
            bytes[i] = (byte)random.nextInt(0x100);
        }

        return bytes;
    }
    
    /**
     * The method that is supposed to be called when handshaking had been failed.
     * 
     * @param e the root of the exception
     * @throws IOException the handshake phase failure
     */
    public static void throwHandshakeException(final Exception e) throws IOException {
        // Only the message of e is kept; e itself is not attached as the cause.
        throw new IOException("Handshake phase failure: " + e.getMessage());
    }

}
