/*
 * Stateless static helpers for the transport layers: a monotonic millisecond clock, quiet closing
 * of sockets and streams, typed parameter lookup with defaults, and error message text.
 */
package com.quanoria.uv.protocol.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Do not put any state here!
 */
public final class TransportLayerUtils {

    public static long currentTimeMillis() {
        // Based on nanoTime, so the values only ever increase within the JVM and have no link to
        // wall-clock time; only differences between them mean anything.
        return System.nanoTime() / 1000000L;
    }

    /*
     * Connection specific helpers.
     */

    public static void closeSocket(final Socket socket, final InputStream is, final OutputStream os) {
        // Each resource is closed on its own: nulls are skipped and exceptions are swallowed, so
        // one failure does not stop the rest. The streams are closed before the socket.
        if (is != null) {
            try {
                is.close();
            } catch (final Exception e) {}
        }
        if (os != null) {
            try {
                os.close();
            } catch (final Exception e) {}
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (final Exception e) {}
        }
    }

    /*
     * Parameters helpers.
     */

    public static boolean getBoolean(final Object o, final boolean def) {
        // The type must match exactly: the String "true" or a Long yields the default instead of
        // being converted.
        return o == null ? def : o instanceof Boolean ? (Boolean) o : def;
    }

    public static int getInteger(final Object o, final int def) {
        return o == null ? def : o instanceof Integer ? (Integer) o : def;
    }

    public static Proxy getProxy(final Object o) {
        return o == null ? Proxy.NO_PROXY : o instanceof Proxy ? (Proxy) o : Proxy.NO_PROXY;
    }

    public static SocketAddress getSocketAddress(final Object o) {
        // A value of any other type counts as absent, and configureSocket then skips the bind.
        return o == null ? null : o instanceof SocketAddress ? (SocketAddress) o : null;
    }

    public static SSLContext getSSLContext(final Object o) {
        return o == null ? null : o instanceof SSLContext ? (SSLContext) o : null;
    }

    /*
     * Exceptions.
     */

    public static String getConnectionFailureExceptionDescription(final String host, final int port, final Exception e) {
        // Example: host "localhost", port 8080 and an exception with message "refused" give
        // "Failed to connect to the 'localhost:8080' (refused)!".
        return "Failed to connect to the '" + host + ":" + port + "'" + (e == null ? "" : " (" + e.getMessage() + ")") + "!";
    }

    public static String getInactivityTimeoutExceptionDescription(final int timeout) {
        return "Inactivity timeout (" + timeout + "ms) is expired!";
    }

    private TransportLayerUtils() {
        // Not instantiable
    }
}
