package com.quanoria.uv.net.udp.protocol;

import java.net.DatagramPacket;

/**
 * RTCP protocol support (actually just basement).
 *
 */
public class RtcpProtocolProcessor extends AbstractUdpProtocolProcessor
{

    private static final String[] PROTOCOLS = { "rtcp" };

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
        final byte[] data = packet.getData();
        final int offset = packet.getOffset();
        if (packet.getLength() < 2) return null; // Too short to hold the version and packet type

        // The version bits are shared with RTP, so the packet type in the second byte is what
        // separates RTCP here.
        final int firstByte  = data[offset] & 0xFF;
        final int secondByte = data[offset + 1] & 0xFF;

        // Version (V): 2 bits
        // This field identifies the version of RTP. The version defined by this specification is two (2)
        final int version = firstByte >> 6 & 0x3;
        // For example, a first byte of 0x80 gives 0x80 >> 6 = 2.
        if (version != 2) return null; // Only version 2 is supported

        // Packet type (PT): 8 bits

        // Sender Report             = 200
        // Receiver Report           = 201
        // Source Description packet = 202
        // Bye packet                = 203
        // Application-defined packet= 204

        switch (secondByte)
        {
            // Reports start compound packets; SDES, BYE and APP are accepted on their own too, as
            // the RTP protocol layers send BYE and APP alone. Every other type returns null. An RTP
            // packet with the marker bit set and payload type 72 to 76 has the same second byte.
            case 200:
                return packet;
            case 201:
                return packet;
            case 202:
            case 203:
            case 204:
                return packet;
        }

        // A null result means not supported; otherwise the packet itself is returned.
        return null;
    }

    /*
    0                   1                   2                   3
              0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    header   |V=2|P|    RC   |        PT     |             length            |
             +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+

    header   |                        SSRC of sender                         |
             +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    sender   |              NTP timestamp, most significant word             |
    info     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |              NTP timestamp, least significant word            |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                         RTP timestamp                         |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |                     sender's packet count                     |
             +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
             |                      sender's octet count                     |
             +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    1st SSRC |                    SSRC_1 (SSRC of first source)              |
    report   +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    block    | fraction lost |      cumulative number of packets lost        |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |          extended highest sequence number received            |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |          interarrival jitter                                  |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |         last SR (LSR)                                         |
             +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
             |     delay since last SR (DLSR)                                |
             +=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
    2nd SSRC | ...                                                           |
  */

}
