/*
 * Base class for UDP transport layers. It keeps the protocol name, the parameter map and a
 * TransportLayerInfo, and counts the packets read and written. Subclasses report each datagram
 * through addReadPacket or addWrittenPacket. Each of these raises the packet counter and adds the
 * datagram length to both the protocol and transport byte totals of the info.
 */
package com.quanoria.uv.protocol.transport;

import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractUdpTransportLayer implements IUdpTransportLayer {

    private final String               protocol;

    private final Map<String, Object>  parameters;

    private final TransportLayerInfo   info;

    /**
     * These are plain counters that change only inside addReadPacket and addWrittenPacket.
     */
    private long                       readPackets  = 0;

    private long                       writtenPackets = 0;

    public AbstractUdpTransportLayer(final String protocol, final Map<String, Object> parameters) {
        this(protocol, parameters, new TransportLayerInfo());
    }

    public AbstractUdpTransportLayer(final String protocol, final Map<String, Object> parameters, final TransportLayerInfo info) {
        this.protocol = protocol;
        // Same null rule as the TCP base: a missing map becomes an empty one, so lookups fall back
        // to their defaults.
        this.parameters = parameters == null ? new HashMap<String, Object>(4) : parameters;
        this.info = info;
    }

    @Override
    public final String getProtocol() {
        return protocol;
    }

    @Override
    public final ITransportLayerInfo getInfo() {
        return info;
    }

    @Override
    public final long getReadPackets() {
        return readPackets;
    }

    @Override
    public final long getWrittenPackets() {
        return writtenPackets;
    }

    @Override
    public final Map<String, Object> parameters() {
        return parameters;
    }

    /**
     * Example: a 512-byte datagram raises readPackets by 1 and both read byte totals by 512. This
     * may trigger a listener notification in the info if a threshold is reached.
     */
    protected final void addReadPacket(final int length) {
        ++readPackets;
        info.addProtocolReadBytes(length);
        info.addTransportReadBytes(length);
    }

    protected final void addWrittenPacket(final int length) {
        ++writtenPackets;
        info.addProtocolWrittenBytes(length);
        info.addTransportWrittenBytes(length);
    }
}
