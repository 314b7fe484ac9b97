package com.quanoria.uv.net.udp.protocol;

import java.net.DatagramPacket;

/**
 * RTP protocol support (actually just basement).
 *
 */
public class RtpProtocolProcessor extends AbstractUdpProtocolProcessor
{

    private static final String[] PROTOCOLS = { "rtp" };

    /**
     * {@inheritDoc}.
     */
    @Override
    public final String[] getProtocol()
    {
        return PROTOCOLS;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Object isSupported(final DatagramPacket packet)
    {
        final byte[] buf = packet.getData();
        final int offset = packet.getOffset();

        // Version (V) (2 bits)
        // This field identifies the version of RTP. The version defined by this specification is two (2).
        if ((buf[offset] & 0xC0) != 0x80)
            return null;

        return packet;
    }

}
