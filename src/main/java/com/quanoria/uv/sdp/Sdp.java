/*
 * Models a session description as mutable objects: a Session holds origin, contact, connection,
 * bandwidth, timing, encryption and attribute data plus a list of Media sections, with Time,
 * Repeat and TimeZoneAdjustment holding the timing values. Callers fill a Session through its
 * public fields and setters, and repeated attribute lines pile up as growing String arrays under
 * one key through the shared static addAttribute. Text output and field-by-field equality are
 * handed to the Codec and Equals support classes, so each equals override here only does the null,
 * identity and type checks itself. Static helpers build npt range values from millisecond counts.
 */
package com.quanoria.uv.sdp;

import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ArrayUtils;
import com.quanoria.uv.sdp.support.Codec;
import com.quanoria.uv.sdp.support.Equals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Session Description Protocol utilities.
 *
 */
public final class Sdp {

    /**
     * Session.
     */
    public static final class Session {

        /**
         * Media.
         */
        public static final class Media {

            /**
             * Media type names that SdpTool.getMediaType returns for track types.
             */
            public static final String AUDIO = "audio";

            public static final String DEFAULT_TRANSPORT = "RTP/AVP";

            public static final String VIDEO = "video";
            /**
             * type, port, transport and formatList are fixed at construction; formatList holds the
             * payload type numbers that SdpTool.getMediaTrackInfos splits on single spaces, and
             * port is kept as text, so getAddress compares it to "0" as a string.
             */
            public final String         type;
            public final String         port;
            public final String         transport;
            public final String         formatList;
            public       String         title                = null;
            public       String         connectionAddress    = null;
            public       String         bandwidthModifier    = null;
            public       int            bandwidth            = 0;
            public       String         encryptionMethod     = null;
            /**
             * The key array is stored by reference by setEncryption, so later changes to the
             * caller's array show through here.
             */
            public       byte[]         encryptionKey        = null;
            /**
             * Maps each attribute name to all of its values in the order they were added;
             * addAttribute is the way to append, since a plain put would replace earlier values.
             */
            public final Map<String,String[]> attributes = new ArrayBasedMap<String,String[]>();

            public Media(final String type, final String port, final String transport, final String formatList) {
                this.type       = type;
                this.port       = port;
                this.transport  = transport;
                this.formatList = formatList;
            }

            public String getAddress() {
                return (this.connectionAddress == null)
                    ? (("0".equals(this.port)) ? null : (":" + this.port))
                    : (this.connectionAddress + ":" + this.port);
            }

            public void setInformation(final String title) {
                this.title = title;
            }

            public void setConnectionAddress(final String address) {
                this.connectionAddress = address;
            }

            public void setBandwidth(final String modifier, final int bandwidth) {
                this.bandwidthModifier = modifier;
                this.bandwidth         = bandwidth;
            }

            public void setEncryption(final String method, final byte[] key) {
                this.encryptionMethod = method;
                this.encryptionKey    = key;
            }

            public void addAttribute(final String attribute, final String value) {
                // Goes through the shared static helper so that media-level and session-level
                // attributes grow in the same way.
                Sdp.addAttribute(this.attributes, attribute, value);
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == null) return false;
                if (obj == this) return true;
                if (!(obj instanceof Media)) return false;

                return Equals.equals(this, (Media)obj);
            }

            @Override
            public int hashCode() {
                // The hash depends on transport alone, so Media objects that differ in other
                // fields share a bucket, and a Media built with a null transport throws
                // NullPointerException here.
                return this.transport.hashCode();
            }
        }

        /**
         * Time.
         */
        public static final class Time {

            public static final class Repeat {
                public final long   interval;
                public final long   duration;
                /**
                 * The offsets array is kept by reference, not copied.
                 */
                public final long[] offsets;

                public Repeat(final long interval, final long duration, final long[] offsets) {
                    this.interval = interval;
                    this.duration = duration;
                    this.offsets  = offsets;
                }

                @Override
                public boolean equals(final Object obj) {
                    if (obj == null) return false;
                    if (obj == this) return true;
                    if (!(obj instanceof Repeat)) return false;
                    return Equals.equals(this, (Repeat)obj);
                }

                @Override
                public int hashCode() {
                    // Sum of interval and duration cut to int; for interval 604800 and duration
                    // 3600 the hash is 608400.
                    return (int)(this.interval + this.duration);
                }
            }

            public final long        start;
            public final long        stop;
            /**
             * Starts empty with room for four entries and grows without limit as addRepeat is
             * called; entries keep their insertion order.
             */
            public final List<Repeat> repeats;

            public Time(final long start, final long stop) {
                this.start   = start;
                this.stop    = stop;
                this.repeats = new ArrayList<Repeat>(4);
            }

            public void addRepeat(final Repeat tr) {
                this.repeats.add(tr);
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == null) return false;
                if (obj == this) return true;
                if (!(obj instanceof Time)) return false;

                return Equals.equals(this, (Time)obj);
            }

            @Override
            public int hashCode() {
                // Sum of start and stop cut to int, so times with the same sum, such as 10 to 20
                // and 15 to 15, share a hash.
                return (int)(this.start + this.stop);
            }
        }

        public static final class TimeZoneAdjustment {
            public final long adjustmentTime;
            public final long offset;

            public TimeZoneAdjustment(final long adjustmentTime, final long offset) {
                this.adjustmentTime = adjustmentTime;
                this.offset         = offset;
            }

            @Override
            public boolean equals(final Object obj) {
                if (obj == null) return false;
                if (obj == this) return true;
                if (!(obj instanceof TimeZoneAdjustment)) return false;

                return Equals.equals(this, (TimeZoneAdjustment)obj);
            }

            @Override
            public int hashCode() {
                // Same summing scheme as Time, with the adjustment time and offset.
                return (int)(this.adjustmentTime + this.offset);
            }
        }
        public int       protocolVersion             = 0;
        /**
         * username, sessionId, version and address form the origin and are written together by
         * setOrigin.
         */
        public String    username                    = null;
        public long      sessionId                   = 0;
        public long      version                     = 0;
        public String    address                     = null;
        public String    name                        = null;
        public String    information                 = null;
        public String    uri                         = null;
        public String    emailAddress                = null;
        public String    emailAddressDescription     = null;
        public String    phoneNumber                 = null;
        public String    phoneNumberDescription      = null;
        public String    connectionAddress           = null;
        public String    bandwidthModifier           = null;
        public int       bandwidth                   = 0;
        /**
         * Timing entries and media sections are kept in the order callers add them.
         */
        public final List<Time> time                = new ArrayList<Time>();
        public final List<TimeZoneAdjustment> timeZoneAdjustments = new ArrayList<TimeZoneAdjustment>();
        public String    encryptionMethod            = null;
        /**
         * Stored by reference by setEncryption, like the media-level key.
         */
        public byte[]    encryptionKey               = null;
        /**
         * Session-level attributes; getControl reads control from here, and SdpTool reads range
         * and scans every value for an ASF configuration.
         */
        public final Map<String,String[]> attributes = new ArrayBasedMap<String,String[]>();
        public final List<Media> media               = new ArrayList<Media>();

        //-----------------------------------------------------------------------------------------
        //
        //  Methods
        //
        //-----------------------------------------------------------------------------------------

        /**
         * Returns control URI or passed in parameter if control attribute not set.
         * Interprets the value of control attribute by checking leading asterisk sign (*).
         *
         * @param   base
         *          the base for the alternative control URI
         * @return  control URI
         */
        public String getControl(final String base) {
            final String[] controls = this.attributes.get(ATTRIBUTE_CONTROL);
            if (controls == null || controls.length == 0) return base;
            final String control = controls[0];
            return "*".equalsIgnoreCase(control) ? base : control;
        }

        /**
         * Extracts URI and parameters from control attribute value.
         *
         * @param   control
         *          the control attribute value
         * @return  URI and parameters, first element corresponds to the uri part and
         *          second to the parameters part
         */
        public String[] getControlAndParameters(final String control) {
            // A null control gives the pair "*", "*".
            if (control == null) return new String[]{"*", "*"};
            final int pndx = control.lastIndexOf('?');
            if (pndx < 0) return new String[]{control, ""};
            // A '/' after the last '?' means that '?' is part of the path, so "a?b/c" is returned
            // whole with empty parameters.
            if (control.indexOf('/', pndx) >= 0) return new String[]{control, ""};
            return new String[]{control.substring(0, pndx), control.substring(pndx)};
        }

        public void setProtocolVersion(final int protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public void setOrigin(final String username, final long sessionId, final long version, final String address) {
            this.username  = username;
            this.sessionId = sessionId;
            this.version   = version;
            this.address   = address;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setInformation(final String information) {
            this.information = information;
        }

        public void setEmailAddress(final String emailAddress, final String emailAddressDescription) {
            this.emailAddress            = emailAddress;
            this.emailAddressDescription = emailAddressDescription;
        }

        public void setPhoneNumber(final String phoneNumber, final String phoneNumberDescription) {
            this.phoneNumber            = phoneNumber;
            this.phoneNumberDescription = phoneNumberDescription;
        }

        public void setConnectionAddress(final String connectionAddress) {
            this.connectionAddress = connectionAddress;
        }

        public void setBandwidth(final String bandwidthModifier, final int bandwidth) {
            this.bandwidthModifier = bandwidthModifier;
            this.bandwidth         = bandwidth;
        }

        public void setEncryption(final String method, final byte[] key) {
            this.encryptionMethod = method;
            this.encryptionKey    = key;
        }

        public void addAttribute(final String attribute, final String value) {
            Sdp.addAttribute(this.attributes, attribute, value);
        }

        public String toString(final int[] options) {
            // The options array is passed through to Codec unchanged; the no-argument toString
            // uses Codec's other entry point.
            return Codec.toString(this, options);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) return false;
            if (obj == this) return true;
            if (!(obj instanceof Session)) return false;

            return Equals.equals(this, (Session)obj);
        }

        @Override
        public int hashCode() {
            // Hashes on username alone and gives 0 when it is null.
            return (this.username == null) ? 0 : this.username.hashCode();
        }

        @Override
        public String toString() {
            return Codec.toString(this);
        }
    }
    /**
     * Attribute names used as keys in the attributes maps of Session and Media.
     */
    public static final String ATTRIBUTE_CLIPRECT   = "cliprect";

    public static final String ATTRIBUTE_CONTROL    = "control";
    public static final String ATTRIBUTE_FMTP       = "fmtp";
    public static final String ATTRIBUTE_FRAMERATE  = "framerate";
    public static final String ATTRIBUTE_FRAMESIZE  = "framesize";
    public static final String ATTRIBUTE_RANGE      = "range";
    public static final String ATTRIBUTE_RTPMAP     = "rtpmap";
    public static final String ATTRIBUTE_TOOL       = "tool";
    public static final String ATTRIBUTE_TYPE       = "type";
    /**
     * Format parameter names looked up in the maps built from fmtp lines.
     */
    public static final String PARAMETER_CONFIG         = "config";
    public static final String PARAMETER_CONFIGURATION  = "configuration";
    /**
     * Used to write "npt=now-" and, in SdpTool, any range value containing it is read as a live
     * start at the current time.
     */
    public static final String NOW                      = "now";

    public static final String NPT = "npt";

    public static final String PROFILE_LEVEL_ID = "profile-level-id";

    public static final String SPROP_PARAMETER_SETS = "sprop-parameter-sets";

    //---------------------------------------------------------------------------------------------
    //
    //  Methods
    //
    //---------------------------------------------------------------------------------------------

    public static void addAttribute(final Map<String, String[]> attributes,
                                    final String attribute, final String value) {
        // The first value for a name gets a one-element array; later values are handed with a new
        // array one longer than the stored one to ArrayUtils.addElement, and the result replaces
        // the old entry. Duplicate values are not checked, so adding the same value twice stores
        // it twice.
        String[] attributeValue = attributes.get(attribute);
        if (attributeValue == null) {
            attributeValue = new String[] { value };
        } else {
            attributeValue = ArrayUtils.addElement(new String[attributeValue.length + 1], attributeValue, value);
        }
        attributes.put(attribute, attributeValue);
    }

    public static String prepareNptRange(final Object start, final Object duration) {
        // For start 1005 and duration 60000 the result is "npt=1.005-60.000".
        return NPT + "=" + prepareNptRangeString(start, duration);
    }

    public static String prepareNptRangeNow() {
        // Produces "npt=now-", an open range starting at the present.
        return NPT + "=" + NOW + "-";
    }

    public static String prepareNptRangeString(final Object start, final Object duration) {
        // A null or non-numeric start gives the fixed text "0.0-" and the duration is then
        // ignored.
        if (start == null || !(start instanceof Number)) return "0.0-";
        final long istart = ((Number)start).longValue();
        // Whole seconds come from integer division and the remainder from millis; start 1005 gives
        // "1.005-".
        final String range = ("" + (istart / 1000)) + "." + millis(istart) + "-";
        // A null or non-numeric duration leaves the range open, such as "1.005-".
        if (duration == null || !(duration instanceof Number)) {
            return range;
        }

        final long iduration = ((Number)duration).longValue();
        // A negative duration also leaves the range open, so -1 can be passed for an unknown
        // length.
        if (iduration < 0) {
            return range;
        }

        // The second number is the duration value itself, not start plus duration; start 1005 and
        // duration 60000 end in "60.000".
        return range + (iduration / 1000) + "." + millis(iduration);
    }

    // fractional seconds as three digits, so 1005 ms becomes "1.005"
    private static String millis(final long value) {
        // The remainder is made positive so a negative input does not produce a minus sign in the
        // fraction.
        final String ms = Long.toString(Math.abs(value % 1000));
        // Left-pads to three digits: 7 gives "007" and 250 gives "250".
        return "000".substring(ms.length()) + ms;
    }
    //---------------------------------------------------------------------------------------------
    //
    //  Constructors
    //
    //---------------------------------------------------------------------------------------------

    private Sdp() {
        // empty
    }
}
