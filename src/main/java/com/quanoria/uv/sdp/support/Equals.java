/*
 * Compares parsed SDP sessions field by field and returns false at the first field that differs.
 * Session equality reaches time, time-zone adjustment, media and attribute comparisons through the
 * overloads here and those of the inherited base class. Byte-array keys go to Arrays.equals, and
 * attribute maps go to equals_.
 */
package com.quanoria.uv.sdp.support;

import com.quanoria.uv.sdp.Sdp;

import java.util.Arrays;
import java.util.Map;

public final class Equals extends com.quanoria.util.Equals
{
    /**
     * Two media descriptions match only when every field listed below matches. The order of the
     * checks only decides how early a mismatch returns, not the result.
     */
    public static boolean equals(Sdp.Session.Media m1, Sdp.Session.Media m2)
    {
        if (!equals(m1.type, m2.type)) return false;
        if (!equals(m1.port, m2.port)) return false;
        if (!equals(m1.transport, m2.transport)) return false;
        if (!equals(m1.formatList, m2.formatList)) return false;

        if (!equals(m1.title, m2.title)) return false;

        if (!equals(m1.connectionAddress, m2.connectionAddress)) return false;
        if (!equals(m1.bandwidthModifier, m2.bandwidthModifier)) return false;
        // Bandwidth is compared directly with != rather than through an equals overload.
        if (m1.bandwidth != m2.bandwidth) return false;

        if (!equals(m1.encryptionMethod, m2.encryptionMethod)) return false;
        // Arrays.equals compares keys element by element and treats two null keys as equal.
        if (!Arrays.equals(m1.encryptionKey, m2.encryptionKey)) return false;
        if (!equals_(m1.attributes, m2.attributes)) return false;

        return true;
    }

    public static boolean equals(Sdp.Session.Time.Repeat r1, Sdp.Session.Time.Repeat r2)
    {
        if (r1.interval != r2.interval) return false;
        if (r1.duration != r2.duration) return false;
        // Offsets must match in count and order, so the same offsets listed in another order
        // compare unequal.
        if (!Arrays.equals(r1.offsets, r2.offsets)) return false;

        return true;
    }

    public static boolean equals(Sdp.Session.Time t1, Sdp.Session.Time t2)
    {
        if (t1.start != t2.start) return false;
        if (t1.stop != t2.stop) return false;
        // The repeat entries are compared through a further equals overload, chosen by their
        // declared type.
        if (!equals(t1.repeats, t2.repeats)) return false;

        return true;
    }

    public static boolean equals(Sdp.Session.TimeZoneAdjustment t1, Sdp.Session.TimeZoneAdjustment t2)
    {
        if (t1.adjustmentTime != t2.adjustmentTime) return false;
        if (t1.offset != t2.offset) return false;

        return true;
    }

    public static boolean equals(Sdp.Session s1, Sdp.Session s2)
    {
        if (s1.protocolVersion != s2.protocolVersion) return false;
        if (!equals(s1.username, s2.username)) return false;
        if (s1.sessionId != s2.sessionId) return false;
        if (s1.version != s2.version) return false;
        if (!equals(s1.address, s2.address)) return false;

        if (!equals(s1.name, s2.name)) return false;
        if (!equals(s1.information, s2.information)) return false;
        if (!equals(s1.uri, s2.uri)) return false;
        if (!equals(s1.emailAddress, s2.emailAddress)) return false;
        if (!equals(s1.emailAddressDescription, s2.emailAddressDescription)) return false;
        if (!equals(s1.phoneNumber, s2.phoneNumber)) return false;
        if (!equals(s1.phoneNumberDescription, s2.phoneNumberDescription)) return false;

        if (!equals(s1.connectionAddress, s2.connectionAddress)) return false;
        if (!equals(s1.bandwidthModifier, s2.bandwidthModifier)) return false;
        if (s1.bandwidth != s2.bandwidth) return false;
        if (!equals(s1.time, s2.time)) return false;
        if (!equals(s1.timeZoneAdjustments, s2.timeZoneAdjustments)) return false;
        if (!equals(s1.encryptionMethod, s2.encryptionMethod)) return false;
        if (!Arrays.equals(s1.encryptionKey, s2.encryptionKey)) return false;
        if (!equals_(s1.attributes, s2.attributes)) return false;
        if (!equals(s1.media, s2.media)) return false;

        return true;
    }

    /**
     * Sizes are checked first so that walking only map1's entries is enough. With equal sizes, a
     * map2 that holds a key absent from map1 must lack one of map1's keys, and the lookup of that
     * key finds no entry.
     */
    public static boolean equals_(Map<String, String[]> map1, Map<String, String[]> map2)
    {
        if (map1.size() != map2.size()) return false;

        for (Map.Entry<String, String[]> entry : map1.entrySet()) {
            // Map.equals would compare the String[] values by identity, so each value pair goes
            // through the array overload instead.
            if (!equals(entry.getValue(), map2.get(entry.getKey()))) return false;
        }

        return true;
    }

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
    private Equals()
    {
    }
}
