/*
 * Holds an RTCP BYE: the sender ssrc kept by RtcpPacket, the list of ssrcs that are leaving, and
 * an optional reason. The shorter constructors list only the sender and use a null or given
 * reason.
 */
package com.quanoria.uv.rtp.event;

import com.quanoria.uv.rtp.support.Equals;

public final class Bye extends RtcpPacket {

    public final int[] ssrcs;

    public final String reason;

    public Bye(final int ssrc) {
        this(ssrc, new int[]{ssrc}, null);
    }

    public Bye(final int ssrc, final String reason) {
        this(ssrc, new int[]{ssrc}, reason);
    }

    public Bye(final int ssrc, final int[] ssrcs, final String reason) {
        super(ssrc);
        // The array is stored as passed, so the caller's later changes to it show through this
        // object.
        this.ssrcs = ssrcs;
        this.reason = reason;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof Bye)) {
            return false;
        }
        return Equals.equals(this, (Bye) o);
    }
}
