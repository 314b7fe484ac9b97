/*
 * Builds ProtocolLayerInfo statistics from a transport's byte counters and packet counts, and
 * holds shared message texts for stream failures and for a close requested by the server. Both
 * factories read their numbers from an ITransportLayerInfo; the UDP variant fetches that info and
 * the packet counts from the transport layer itself.
 */
package com.quanoria.uv.protocol.support;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.protocol.ITransportLayerInfo;
import com.quanoria.uv.protocol.IUdpTransportLayer;

public final class ProtocolLayerUtils {

    public static final String IS_IO_EXCEPTION              = "Failed to read bytes from the transport input stream";

    public static final String OS_IO_EXCEPTION              = "Failed to write bytes to the transport output stream";
    
    public static final String CLOSE_REASON_CLOSED_BY_SERVER = "Closed because of header 'Connection: close'";
    
    public static ProtocolLayerInfo createProtocolLayerInfo(final ITransportLayerInfo info, final long readPackets, final long writtenPackets) {
        // A zero transport read count selects the four-argument constructor, so transport byte
        // counts are left out rather than passed as zeros.
        if (info.getTransportReadBytes() == 0) {
            return new ProtocolLayerInfo(
                info.getProtocolReadBytes(),
                info.getProtocolWrittenBytes(),
                readPackets,
                writtenPackets
            );
        }
        
        return new ProtocolLayerInfo(
            info.getProtocolReadBytes(),
            info.getProtocolWrittenBytes(),
            readPackets,
            writtenPackets,
            info.getTransportReadBytes(),
            info.getTransportWrittenBytes()
        );
    }
    
    public static ProtocolLayerInfo createProtocolLayerInfo(final IUdpTransportLayer udpTransportLayer) {
        final ITransportLayerInfo info = udpTransportLayer.getInfo();
        
        // Here the transport byte counts, not the protocol counts, fill the first two arguments.
        return new ProtocolLayerInfo(
            info.getTransportReadBytes(),
            info.getTransportWrittenBytes(),
            udpTransportLayer.getReadPackets(),
            udpTransportLayer.getWrittenPackets()
        );
    }
    
    private ProtocolLayerUtils() {
    }

}
