/*
 * TCP transport layer. It either connects to a host and port, plain or as an SSLSocket over a
 * given SSLEngine, or it takes over an already connected socket. Its streams are wrapped in
 * counting protocol streams, with a buffered output on top. connect() must come before start():
 * connect builds the streams and, when a listener is given, a TcpDataListener task, and start()
 * schedules that task at a fixed rate on the given scheduler. Each tick lets the listener read any
 * available input and then write, and works out the bytes moved from the info's transport totals.
 * With a task present, close() only sets a flag, and the next tick performs the shutdown.
 */
package com.quanoria.uv.protocol.transport;

import com.quanoria.io.BufferedOutputStream;
import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

public final class TcpTransportLayer extends AbstractTcpTransportLayer implements ITcpTransportLayer {

    /**
     * This poll task reads and changes the enclosing layer's fields (socket, streams, closed,
     * inactivityNotifications) directly; each connect() with a listener replaces the layer's task
     * with a new one.
     */
    private final class TcpDataListener implements Runnable {

        private final ITcpTransportLayer.IListener listener;

        /**
         * These are snapshots of the info's transport totals at the previous tick; the difference
         * to the current total is what the listener moved during the current tick.
         */
        private long                               readBytes              = 0;
        private long                               writtenBytes           = 0;

        private long                               lastReadTimestamp      = 0;
        private long                               lastWrittenTimestamp   = 0;

        public TcpDataListener(final ITcpTransportLayer.IListener listener, final InetAddress address) {
            this.listener = listener;
            // Clearing the layer's flag means a task created after an earlier close is not torn
            // down on its first tick.
            closed = false; // It can restart
            this.listener.onConnect(address);
            // Both timestamps start at connect time, so inactivity is measured from the moment of
            // connection until the first read or write.
            lastWrittenTimestamp = lastReadTimestamp = TransportLayerUtils.currentTimeMillis();
        }

        @Override
        public void run() {
            final long ctime = TransportLayerUtils.currentTimeMillis();
            //
            // Close connection. We will notify listener about disconnection
            // for the last time and then close connection
            //
            if (closed) {
                // Cancelling the future stops later runs, and the fields are cleared below, so the
                // closing branch runs once per task.
                if (future != null) {
                    future.cancel(true);
                    future = null;
                }

                // Last check prior to close connection
                write(ctime);
                // Close connection
                TransportLayerUtils.closeSocket(socket, is, os);
                is = null;
                os = null;
                // With socket null, isConnected() reports false, and a later connect() opens a new
                // socket and builds fresh streams.
                socket = null;
                scheduler = null;
                task = null;
                // The listener is notified last, after streams and socket are closed, and receives
                // the reason that was given to close().
                listener.onDisconnect(reason);
            } else {
                int available = 0;
                try {
                    // A failing available() is treated as zero bytes, so a broken stream looks
                    // idle instead of ending the task with an exception.
                    available = is.available();
                } catch (final Exception e) {}

                if (0 == available) {
                    if (inactivityTimeout > 0) {
                        // Inactivity is measured from the latest read or write.
                        final long elapsed = ctime - Math.max(lastReadTimestamp, lastWrittenTimestamp);
                        if (elapsed < 0) { // Clock went backwards
                            lastReadTimestamp = ctime;
                            lastWrittenTimestamp = ctime;
                            inactivityNotifications = 0;
                        } else if (elapsed > (1 + inactivityNotifications) * inactivityTimeout) {
                            listener.onInactivityTimeout(ctime, ++inactivityNotifications, TransportLayerUtils
                                    .getInactivityTimeoutExceptionDescription(inactivityTimeout));
                        }
                    }
                } else { // Something to read
                    // The listener reads from is itself. The counting stream adds those bytes to
                    // the info, so the change in the transport read total is what it consumed.
                    // Example: a total of 1000 before and 1400 after gives 400.
                    listener.onBeforeDataRead(ctime, is, available);
                    final long readBytes = getInfo().getTransportReadBytes();
                    listener.onAfterDataRead(ctime, readBytes - this.readBytes);
                    this.readBytes = readBytes;
                    lastReadTimestamp = ctime;
                    inactivityNotifications = 0;
                }
                // A write pass runs on every tick, whether or not there was input, so the listener
                // can send data without first receiving any.
                write(ctime);
            }
        }

        private void write(final long ctime) {
            listener.onBeforeDataWrite(ctime, os);
            final long writtenBytes = getInfo().getTransportWrittenBytes();
            // written is the growth of the info's transport written total across the listener's
            // onBeforeDataWrite call.
            final long written = writtenBytes - this.writtenBytes;
            listener.onAfterDataWrite(ctime, written);
            this.writtenBytes = writtenBytes;
            // Only actual writes refresh the activity timestamp
            if (written > 0) {
                lastWrittenTimestamp = ctime;
                inactivityNotifications = 0;
            }
        }
    }

    private String                             serverHost              = null;
    private int                                serverPort              = 0;

    /**
     * Milliseconds, set by connect() from the seconds-valued IOInactivityTimeout parameter; a
     * value of zero or less disables the check.
     */
    private int                                inactivityTimeout       = -1;

    private SSLEngine                          sslEngine               = null;

    private Socket                             socket                  = null;

    private InputStream                        is                      = null;
    private OutputStream                       os                      = null;

    private Runnable                           task                    = null;
    private ScheduledExecutorService           scheduler               = null;
    private ScheduledFuture<?>                 future                  = null;

    /**
     * Number of inactivity notifications since the last activity; it also sets the next threshold,
     * which is (count + 1) × timeout.
     */
    private int                                inactivityNotifications = 0;

    /**
     * Volatile, so a close() called on another thread is seen by the task on its next tick.
     */
    private volatile boolean                   closed                  = false;
    private String                             reason                  = null;

    public TcpTransportLayer(final ScheduledExecutorService scheduler, final Map<String, Object> parameters, final String host, final int port, final TransportLayerInfo transportLayerInfo) {
        super(parameters, transportLayerInfo);
        this.scheduler = scheduler;
        serverHost = host;
        serverPort = port;
    }

    public TcpTransportLayer(final ScheduledExecutorService scheduler, final Map<String, Object> parameters, final SSLEngine sslEngine, final String host, final int port, final TransportLayerInfo transportLayerInfo) {
        this(scheduler, parameters, host, port, transportLayerInfo);
        this.sslEngine = sslEngine;
    }

    /**
     * For an already connected socket: the server host and port come from the socket's local side,
     * and connect() uses the given input stream in place of the socket's own.
     */
    public TcpTransportLayer(final ScheduledExecutorService scheduler, final Map<String, Object> parameters, final Socket socket, final InputStream is) {
        this(scheduler, parameters, socket.getLocalAddress().getHostName(), socket.getLocalPort(), new TransportLayerInfo());
        this.socket = socket;
        this.is = is;
    }

    /*
     * Host and port getters.
     */

    public final String getClientHost() {
        return socket.getInetAddress().getHostName();
    }

    public final int getClientPort() {
        return socket.getPort();
    }

    public final String getServerHost() {
        return serverHost;
    }

    public final int getServerPort() {
        return serverPort;
    }

    /*
     * Connection specific.
     */

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    @Override
    public void connect(final ITcpTransportLayer.IListener listener) throws IOException {
        // A socket that already exists (as in the accepted-socket constructor) is used as it is; a
        // new socket is configured before connect, so a bind address can still apply.
        if (socket == null) {
            try {
                // Without a proxy parameter, getProxy returns Proxy.NO_PROXY, which means a direct
                // connection.
                socket = sslEngine == null ? new Socket(getProxy()) : new SSLSocket(sslEngine, (TransportLayerInfo) getInfo());
                configureSocket(socket);
                socket.connect(new InetSocketAddress(serverHost, serverPort));
            } catch (final Exception e) {
                // On any failure, the partly created socket is closed and cleared, so
                // isConnected() stays false; the cause's message is carried into the IOException
                // text.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (final IOException ignore) {}
                    socket = null;
                }
                throw new IOException(TransportLayerUtils.getConnectionFailureExceptionDescription(serverHost, serverPort, e));
            }
        }

        // Example: IOInactivityTimeout of 30 gives 30000 ms; the default of -1 gives -1000, which
        // fails the "> 0" check in the task.
        inactivityTimeout = getIOInactivityTimeout() * 1000;
        //
        // S => P stream.
        //
        is = createProtocolInputStream(is == null ? socket.getInputStream() : is);
        //
        // P => S stream, buffered with the socket's send buffer size.
        //
        os = new BufferedOutputStream(createProtocolOutputStream(os == null ? socket.getOutputStream() : os), socket.getSendBufferSize());

        // Without a listener no task is created, so start() schedules nothing, close() closes at
        // once, and the caller drives I/O through getInputStream and getOutputStream.
        if (listener != null) {
            task = new TcpDataListener(listener, socket.getInetAddress());
        }
    }

    @Override
    public void start() {
        if (task != null) {
            // The first run starts at once and then repeats every IOTimeout ms (100 by default); a
            // fixed-rate task never runs concurrently with itself, so a slow tick delays the ticks
            // that follow.
            future = scheduler.scheduleAtFixedRate(task, 0, getIOTimeout(), TimeUnit.MILLISECONDS);
        }
    }

    /*
     * Data I/O.
     */

    @Override
    public InputStream getInputStream() throws IOException {
        return is;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return os;
    }

    @Override
    public void close(final String reason) {
        // With no scheduled task, the socket and streams are closed right away, and the reason is
        // not used.
        if (task == null) {
            TransportLayerUtils.closeSocket(socket, is, os);
            socket = null;
        } else {
           // Closing is deferred to the task's next tick, so it happens on the task's own thread
           // after one final write pass.
           closed = true;
           this.reason = reason;
        }
    }
}
