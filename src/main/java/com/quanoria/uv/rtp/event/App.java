/*
 * Holds an RTCP APP packet: the SSRC passed to RtcpPacket plus subtype, name and data.
 * Codec.readRtcpPacket builds these and Codec.writeApp writes them. Equality goes through Equals
 * once identity, null and type are ruled out.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.rtp.support.Equals;

/**
 * RTCP APP packet (RFC 3550 6.7, PT 204): a 5-bit subtype, a 4-character name and
 * application-dependent data.
 */
public final class App extends RtcpPacket {

    public final int subtype;

    public final String name;

    public final ByteArray data;

    public App(final int ssrc, final int subtype, final String name, final ByteArray data) {
        super(ssrc);
        this.subtype = subtype;
        this.name = name;
        this.data = data;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof App)) {
            return false;
        }
        return Equals.equals(this, (App) o);
    }
}
