package com.quanoria.uv.net.udp.protocol;

import java.net.DatagramPacket;

/**
 * STUN protocol (RFC5389) support (actually just basement).
 *
 */
public class StunProtocolProcessor extends AbstractUdpProtocolProcessor
{

    private static final String[] PROTOCOLS = { "stun" };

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
        // Offset-relative reads, because the data array may hold other packets before this one.
        final byte[] buf = packet.getData();
        final int offset = packet.getOffset();
        if (packet.getLength() < 20)
            return null;

         /*
       All STUN messages MUST start with a 20-byte header followed by zero
       or more Attributes.  The STUN header contains a STUN message type,
       magic cookie, transaction ID, and message length.

        0                   1                   2                   3
        0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
       +.+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+.
       |0 0|     STUN Message Type     |         Message Length        |
       +.+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+.
       |                         Magic Cookie                          |
       +.+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+.
       |                                                               |
       |                     Transaction ID (96 bits)                  |
       |                                                               |
       +.+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+.

            Figure 2: Format of STUN Message Header

    The most significant 2 bits of every STUN message MUST be zeroes.  This can be used to differentiate STUN packets from other
    protocols when STUN is multiplexed with other protocols on the same
    port.

    The message type defines the message class (request, success
    response, failure response, or indication) and the message method
    (the primary function) of the STUN message.  Although there are four
    message classes, there are only two types of transactions in STUN:
    request/response transactions (which consist of a request message and
    a response message) and indication transactions (which consist of a
    single indication message).  Response classes are split into error
    and success responses to aid in quickly processing the STUN message.

    0                 1
    2  3  4 5 6 7 8 9 0 1 2 3 4 5
   +--+--+-+-+-+-+-+-+-+-+-+-+-+-+
   |M |M |M|M|M|C|M|M|M|C|M|M|M|M|
   |11|10|9|8|7|1|6|5|4|0|3|2|1|0|
   +--+--+-+-+-+-+-+-+-+-+-+-+-+-+

   Figure 3: Format of STUN Message Type Field

   Here the bits in the message type field are shown as most significant
   (M11) through least significant (M0).  M11 through M0 represent a 12-
   bit encoding of the method.  C1 and C0 represent a 2-bit encoding of
   the class.  A class of 0b00 is a request, a class of 0b01 is an
   indication, a class of 0b10 is a success response, and a class of
   0b11 is an error response.  This specification defines a single
   method, Binding.  The method and class are orthogonal, so that for
   each method, a request, success response, error response, and
   indication are possible for that method.
        */

        // The most significant 2 bits of every STUN message MUST be zeroes.
        // This can be used to differentiate STUN packets from other protocols when STUN is multiplexed with other protocols on the same port.
        if ((buf[offset + 0] & 0xC0) != 0x00)
            return null;

        // The message length is a multiple of 4, so its last 2 bits are zeroes
        if ((buf[offset + 3] & 0x03) != 0x00)
            return null;

        /*
   The magic cookie field MUST contain the fixed value 0x2112A442 in
   network byte order.  In RFC 3489 [RFC3489], this field was part of
   the transaction ID; placing the magic cookie in this location allows
   a server to detect if the client will understand certain attributes
   that were added in this revised specification.  In addition, it aids
   in distinguishing STUN packets from packets of other protocols when
   STUN is multiplexed with those other protocols on the same port.

   The transaction ID is a 96-bit identifier, used to uniquely identify
   STUN transactions.  For request/response transactions, the
   transaction ID is chosen by the STUN client for the request and
   echoed by the server in the response.  For indications, it is chosen
   by the agent sending the indication.  It primarily serves to
   correlate requests with responses, though it also plays a small role
   in helping to prevent certain types of attacks.
         */

        return buf[offset + 4] == 0x21 &&
               buf[offset + 5] == 0x12 &&
               buf[offset + 6] == (byte) 0xA4 &&
               buf[offset + 7] == 0x42 ? packet : null;
    }

}
