/*
 * Base class for TCP transport layers. It holds a parameter map and a TransportLayerInfo, and
 * exposes both through the interface getters. It gives subclasses typed parameter lookups and
 * helpers that wrap socket streams in the info's byte-counting protocol streams. Each lookup goes
 * through TransportLayerUtils, which returns the default when a key is absent or holds a value of
 * another type. configureSocket has to run before the socket connects, because it may bind the
 * socket to a local address.
 */
package com.quanoria.uv.protocol.transport;

import com.quanoria.uv.protocol.ITcpTransportLayer;
import com.quanoria.uv.protocol.ITransportLayerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTcpTransportLayer implements ITcpTransportLayer {

    private final Map<String, Object>  parameters;

    private final TransportLayerInfo info;

    public AbstractTcpTransportLayer(final Map<String, Object> parameters) {
        this(parameters, new TransportLayerInfo());
    }

    public AbstractTcpTransportLayer(final Map<String, Object> parameters, final TransportLayerInfo info) {
        // A null map is replaced by an empty one, so parameters() never returns null and every
        // lookup simply yields its default; a map that is passed in is kept as the same instance.
        this.parameters = parameters == null ? new HashMap<String, Object>(4) : parameters;
        this.info = info;
    }

    @Override
    public final ITransportLayerInfo getInfo() {
        return info;
    }

    @Override
    public final Map<String, Object> parameters() {
        return parameters;
    }

    protected final InputStream createProtocolInputStream(final InputStream is) {
        // info.new binds the wrapper to this layer's info, so every byte read through it is added
        // to both the protocol and transport read totals of that info.
        return info.new ProtocolInputStream(is);
    }

    protected final OutputStream createProtocolOutputStream(final OutputStream os) {
        return info.new ProtocolOutputStream(os);
    }

    protected final void configureSocket(final Socket socket) throws IOException {
        // Unless the flag holds an actual Boolean true, no socket option is touched and the
        // platform defaults stay in effect.
        if (!getParameterValue("socketSoEnableConfiguration", false)) {
            return;
        }
        socket.setTcpNoDelay(getParameterValue("socketSoTcpNoDelay", false));
        socket.setReceiveBufferSize(getParameterValue("socketSoRcvBuf", 8192));
        socket.setSendBufferSize(getParameterValue("socketSoSndBuf", 8192));
        socket.setTrafficClass(getParameterValue("socketSoTrafficClass", 0));
        final SocketAddress bindAddress = getSocketBindAddress();
        if (bindAddress == null) {
            return;
        }
        // Address reuse is set before bind, because the option only takes effect when it is set
        // before binding.
        socket.setReuseAddress(true);
        socket.bind(bindAddress);
    }

    /*
     * Parameters helpers.
     */

    protected final int getIOTimeout() {
        // Example: no "IOTimeout" entry, or a Long value, yields 100; TcpTransportLayer uses this
        // as its polling period in milliseconds.
        return TransportLayerUtils.getInteger(parameters().get("IOTimeout"), 100);
    }

    protected final int getIOInactivityTimeout() {
        // The value is in seconds, because TcpTransportLayer multiplies it by 1000; the default of
        // -1 gives a negative timeout, which turns the inactivity check off.
        return TransportLayerUtils.getInteger(parameters().get("IOInactivityTimeout"), -1);
    }

    protected final Proxy getProxy() {
        return TransportLayerUtils.getProxy(parameters().get("proxy"));
    }

    protected final SocketAddress getSocketBindAddress() {
        return TransportLayerUtils.getSocketAddress(parameters().get("socketSoBindAddress"));
    }

    /**
     * The overload is chosen by the type of the default, so the same key read through the other
     * overload falls back to its default.
     */
    protected final boolean getParameterValue(final String parameter, final boolean def) {
        return TransportLayerUtils.getBoolean(parameters().get(parameter), def);
    }

    protected final int getParameterValue(final String parameter, final int def) {
        return TransportLayerUtils.getInteger(parameters().get(parameter), def);
    }
}
