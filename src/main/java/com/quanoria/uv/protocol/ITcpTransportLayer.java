package com.quanoria.uv.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * TCP transport layer.
 *
 */
public interface ITcpTransportLayer
{

    /**
     * Holds string keys only; the private constructor prevents instantiation.
     */
    public static class Parameter
    {

        /**
         * Enables or disables TCP socket configuration.
         */
        public static final String SOCKET_SO_ENABLE_CONFIGURATION = "socketSoEnableConfiguration";

        /**
         * Sets local address and port for connection to bind:
         * <table>
         *     <tr><td>format      </td><td>example</td></tr>
         *     <tr><td><ul><li>host:port</li></ul></td><td><ul><li>localhost:1234</li></ul></td></tr>
         * </table>
         */
        public static final String SOCKET_SO_BIND_ADDRESS = "socketSoBindAddress";

        /**
         * Sets TCP receive buffer size.
         */
        public static final String SOCKET_SO_RCVBUF = "socketSoRcvBuf";

        /**
         * Sets TCP send buffer size.
         */
        public static final String SOCKET_SO_SNDBUF = "socketSoSndBuf";

        /**
         * Sets TCP no-delay option (Nagle algorithm usage).
         */
        public static final String SOCKET_SO_TCP_NO_DELAY = "socketSoTcpNoDelay";

        /**
         * Sets the traffic class.
         */
        public static final String SOCKET_SO_TRAFFIC_CLASS = "socketSoTrafficClass";

        /**
         * Sets I/O operation timeout.
         */
        public static final String IO_TIMEOUT =  "IOTimeout";

        /**
         * Sets I/O inactivity timeout.
         */
        public static final String IO_INACTIVITY_TIMEOUT =  "IOInactivityTimeout";

        /**
         * Sets TCP proxy, like:
         * <table>
         *     <tr><td>format       </td><td>example</td></tr>
         *     <tr><td><ul><li>socks5://proxyhost:proxyport</li></ul></td><td><ul><li>socks5://localhost:1234</li></ul></td></tr>
         *     <tr><td><ul><li>socks5://proxyhost:proxyport;http://proxyhost:proxyport</li></ul></td><td><ul><li>socks5://localhost:5678;http://localhost:1234</li></ul></td></tr>
         * </table>
         */
        public static final String PROXY = "proxy";

        private Parameter()
        {
            // no-op
        }

    }

    interface IListener
    {

        void onConnect(final InetAddress transportAddress);

        /**
         * The count here is an int, while onAfterDataRead reports a long.
         */
        void onBeforeDataRead(final long timestamp, final InputStream is, final int count);

        void onAfterDataRead(final long timestamp, final long count);

        void onBeforeDataWrite(final long timestamp, final OutputStream os);

        void onAfterDataWrite(final long timestamp, final long count);

        /**
         * Called if there is no data to read or write within given timeout.
         * 
         * @param timestamp the timestamp
         * @param timeout the timeout
         * @param direction the inactivity direction
         */
        void onInactivityTimeout(final long timestamp, final int timeout, final String direction);

        void onDisconnect(final String reason);

    }

    ITransportLayerInfo getInfo();

    Map<String, Object> parameters();

    boolean isConnected();

    /**
     * The listener passed here receives connect, data and disconnect events.
     */
    void connect(final IListener listener) throws IOException;

    /**
     * Separate from connect, so a connected layer may not yet be exchanging data.
     */
    void start();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * The reason string is the kind of value that onDisconnect receives.
     */
    void close(final String reason);

}
