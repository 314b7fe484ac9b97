/*
 * Parses SDP text into Sdp.Session objects and writes sessions back out as SDP lines. Reading
 * passes each text line to readLine, which checks the one-letter tag=value shape, splits the value
 * into fields and calls the matching IProcessor method; SdpProcessor is the built-in processor
 * that assembles those calls into sessions, media blocks and time entries. Each v= line closes the
 * session in progress and opens a new one, and read calls onStop once more at the end to close the
 * last one. Writing goes the other way, in a line order that readLine and SdpProcessor route back
 * to the same objects. Helpers at the end split and join semicolon-separated format parameters.
 */
package com.quanoria.uv.sdp.support;

import com.quanoria.Value;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IContentProvider;
import com.quanoria.io.IOUtils;
import com.quanoria.logger.ILogger;
import com.quanoria.logger.support.Loggers;
import com.quanoria.util.ByteArrayUtils;
import com.quanoria.uv.sdp.Sdp;
import com.quanoria.uv.sdp.Sdp.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder for the SDP reader, writer and helpers; the private constructor at the end
 * blocks instances.
 */
public final class Codec {

    /**
     * Processor context.
     */
    public static interface IProcessor {

        /**
         * UTF-8
         */
        public String getCharset();
        
        // Will be called for each line
        public void onNewLine(int tag, ByteArray line);
        
        /**
         * Called when a v= line opens a new session, right after onStop for the previous one.
         */
        public void onStart();

        /* Mandatory tags */
        
        // v=
        public void onProtocolVersion(int protocolVersion);
        
        // o=
        public void onOrigin(String username, long sessionId, long version, String address);
        
        // s=
        public void onSessionName(String sessionName);

        /* Optional tags */

        // i=
        public void onInformation(String information);
        
        // u=
        public void onURI(String uri);
        
        // e=
        public void onEmailAddress(String emailAddress, String description);        
        
        // p=
        public void onPhoneNumber(String phoneNumber, String description);        

        // c=
        public void onConnectionInformation(String connectionAddress);
        
        // b=
        public void onBandwidthInformation(String modifier, int kbits);
        
        // t=
        public void onSessionTime(long start, long stop);
        
        // r=
        public void onRepeatTime(long interval, long activeDuration, long[] offsets);
        
        // z=
        public void onTimeZoneAdjustment(long[] adjustmentsAndOffsets);
        
        // k=
        public void onEncryptionKey(String method, ByteArray encryptionKey);
        
        // a=
        public void onAttribute(String attribute, String value);

        // m=
        public void onMedia(String media, String port, String transport, String format);
        
        /**
         * Called before each new session starts and once after the last line, so an implementation
         * must accept a call when no session is open.
         */
        public void onStop();
        
        /**
         * Receives lines not of the form tag=value, lines whose fields fail to split or parse, and
         * tags readLine has no case for; the whole line is passed, tag included.
         */
        public void onUnknownFormat(int tag, ByteArray line, String message);
    }
    
    /**
     * Default processor that builds sessions from the callbacks. It keeps one session, one pending
     * time entry and one current media block open; i=, c=, b=, k= and a= lines go to the media
     * block once an m= line has been seen, and to the session before that. Its handlers
     * dereference the current session, so the content must begin with a v= line.
     */
    private static final class SdpProcessor implements IProcessor {

        // Result
        private final List<Sdp.Session> sessions;
        /**
         * Never null: a null logger given to the constructor is replaced by
         * Loggers.createNullLogger(), so onUnknownFormat can log without a check.
         */
        private final ILogger logger;

        /* Intermediate variables */
        private Session session = null;
        
        /**
         * The t= entry still open for r= lines; it joins session.time when the next t= or z= line
         * arrives or at onStop.
         */
        private Session.Time time = null;
        
        /**
         * The media block being filled; set from its m= line until the next m= line or onStop
         * moves it into session.media.
         */
        private Session.Media media = null;
        
        public SdpProcessor() {
            this(null);
        }
        
        public SdpProcessor(final ILogger logger) {
            this.logger = (logger == null) ? Loggers.createNullLogger() : logger;
            // Holds finished sessions in the order their onStop ran.
            this.sessions = new ArrayList<Sdp.Session>(4);
        }
        
        /**
         * Returns a new array of the sessions completed so far; a session whose onStop has not run
         * is not included.
         */
        public Session[] getSessions() {
            return this.sessions.toArray(new Session[this.sessions.size()]);
        }
        
        @Override
        public String getCharset() {
            return "UTF-8";
        }

        /**
         * Nothing to do per line; sessions are built from the tag callbacks alone.
         */
        @Override
        public void onNewLine(final int tag, final ByteArray line) {
        }
        
        @Override
        public void onStart() {
            // Safe to overwrite because readLine calls onStop first, which has already stored the
            // previous session.
            this.session = new Session();
        }

        @Override
        public void onProtocolVersion(final int protocolVersion) {
            this.session.setProtocolVersion(protocolVersion);
        }

        @Override
        public void onOrigin(final String username, final long sessionId, final long version, final String address) {
            this.session.setOrigin(username, sessionId, version, address);
        }
        
        @Override
        public void onSessionName(final String sessionName) {
            this.session.setName(sessionName);
        }
        
        @Override
        public void onInformation(final String information) {
            // Information before the first m= line describes the session; after it, it describes
            // the current media block.
            if (this.media == null) {
                this.session.setInformation(information);
            } else {
                this.media.setInformation(information);
            }
        }

        @Override
        public void onURI(final String uri) {
            // URI, e-mail and phone lines always go to the session, even after an m= line.
            this.session.uri = uri;
        }        
        
        @Override
        public void onEmailAddress(final String emailAddress, String description) {
            this.session.setEmailAddress(emailAddress, description);
        }

        @Override
        public void onPhoneNumber(final String phoneNumber, final String description) {
            this.session.setPhoneNumber(phoneNumber, description);
        }

        @Override
        public void onConnectionInformation(final String connectionAddress) {
            if (this.media == null) {
                this.session.setConnectionAddress(connectionAddress);
            } else {
                this.media.setConnectionAddress(connectionAddress);
            }
        }

        @Override
        public void onBandwidthInformation(final String modifier, final int kbits) {
            if (this.media == null) {
                this.session.setBandwidth(modifier, kbits);
            } else {
                this.media.setBandwidth(modifier, kbits);
            }
        }
        
        @Override
        public void onSessionTime(final long start, final long stop) {
            // A t= line stays pending so that the r= lines after it can attach. It is moved into
            // the session list when the next t= or z= line arrives or the session ends.
            if (this.time != null) {
                this.session.time.add(this.time);
            }
            this.time = new Session.Time(start, stop);
        }
        
        @Override
        public void onRepeatTime(final long interval, final long activeDuration, final long[] offsets) {
            // Attaches the repeat to the pending t= entry, so an r= line needs a t= line before it
            // in the same session.
            this.time.addRepeat(new Sdp.Session.Time.Repeat(interval, activeDuration, offsets));
        }

        @Override
        public void onTimeZoneAdjustment(final long[] adjustmentsAndOffsets) {
            // Time zone adjustment is always after time settings, so we need to save previous time settings
            if (this.time != null) {
                this.session.time.add(this.time);
                // Clearing time means onStop will not add this entry a second time.
                this.time = null;
            }
            
            // Values come in adjustment/offset pairs; with five values n is 2 and the fifth value
            // is ignored.
            final int n = adjustmentsAndOffsets.length / 2;
            for (int i = 0; i < n; ++i) {
                this.session.timeZoneAdjustments.add(new Sdp.Session.TimeZoneAdjustment(
                    adjustmentsAndOffsets[2 * i + 0],
                    adjustmentsAndOffsets[2 * i + 1]
                ));
            }
        }
        
        @Override
        public void onEncryptionKey(final String method, final ByteArray encryptionKey) {
            // Copies just the key's bytes out of the line buffer into a new array; a k= line
            // without a key keeps null.
            byte[] k = (encryptionKey == null) ? null : Arrays.copyOfRange(encryptionKey.array, encryptionKey.offset, encryptionKey.offset + encryptionKey.length);
            if (this.media == null) {
                this.session.setEncryption(method, k);
            } else {
                this.media.setEncryption(method, k);
            }
        }

        @Override
        public void onAttribute(final String attribute, final String value) {
            if (this.media == null) {
                // Session attributes go through the static Sdp helper into the session's attribute
                // map, media attributes through the media object.
                Sdp.addAttribute(this.session.attributes, attribute, value);
            } else {
                this.media.addAttribute(attribute, value);
            }
        }

        @Override
        public void onMedia(final String media, final String port, final String transport, final String format) {
            if (this.media != null) { // add last parsed media session to media session list
                this.session.media.add(this.media);
                this.media = null;
            }
            this.media = new Session.Media(media, port, transport, format);
        }

        @Override
        public void onStop() {
            // No session is open before the first v= line, so the onStop that readLine sends for
            // that line adds nothing.
            if (this.session == null) {
                return;
            }
            
            if (this.media != null) { // add last parsed media session to media session list
                this.session.media.add(this.media);
                this.media = null;
            }
            if (this.time != null) {
                this.session.time.add(this.time);
                this.time = null;
            }
            this.sessions.add(this.session); // add parsed session session
            
            // Resetting session makes a repeated onStop return early instead of adding the same
            // session twice.
            this.session = null;
        }
        
        @Override
        public void onUnknownFormat(final int tag, final ByteArray line, final String message) {
            // Logs at level 2 with the reason and the raw line text, decoded with the platform
            // default charset.
            this.logger.log(2, "Unknown SDP format", null, message, new String(line.array, line.offset, line.length));
        }
    }
    
    /**
     * Line terminator appended by every write helper.
     */
    public static final byte[] CRLF = IOUtils.CRLF;

    /* Tags */

    public static final int VERSION                  = 'v';
    /**
     * Tag values are the ASCII codes of the SDP line letters, so they compare directly with a
     * line's first byte in readLine's switch.
     */
    public static final int ORIGIN                   = 'o';
    public static final int SESSION_NAME             = 's';
    public static final int INFORMATION              = 'i';
    public static final int URI                      = 'u';
    public static final int EMAIL_ADDRESS            = 'e';
    public static final int PHONE_NUMBER             = 'p';
    public static final int CONNECTION_INFORMATION   = 'c';
    public static final int BANDWIDTH_INFORMATION    = 'b';
    public static final int TIME_ZONE                = 'z';
    public static final int ENCRYPTION_KEY           = 'k';
    public static final int ATTRIBUTE                = 'a';
    public static final int SESSION_TIME             = 't';
    public static final int REPEAT_TIME              = 'r';
    
    public static final int MEDIA                    = 'm';
    
    public static final int LineFeed    = '\n';
    public static final int CarriageReturn = '\r';
    
    public static Session[] read(final ByteArray content) {
        return read(content, (ILogger) null);
    }

    /**
     * Runs a new SdpProcessor over content and returns the sessions it completed.
     */
    public static Session[] read(final ByteArray content, final ILogger logger) {
        final SdpProcessor processor = new SdpProcessor(logger);
        read(content, processor);
        return processor.getSessions();
    }
    
    /**
     * Feeds each text line found by ByteArrayUtils.readTextLines to readLine in order, then calls
     * onStop once more; without that final call the session opened by the last v= line would never
     * reach the processor's result.
     */
    public static void read(final ByteArray content, final IProcessor processor) {
        ByteArrayUtils.readTextLines(content, new ByteArrayUtils.ITextLineProcessor() {            
            @Override
            public boolean onTextLine(final byte[] buf, final int offset, final int length) {
                readLine(new ByteArray(buf, offset, length), processor);
                return true;
            }
        });
        processor.onStop();
    }
    
    /**
     * Turns one line into IProcessor calls: onNewLine comes first for every line, even an invalid
     * one, then the callback for its tag or onUnknownFormat; a v= line also triggers onStop and
     * onStart before onProtocolVersion.
     */
    public static void readLine(final ByteArray line, final IProcessor processor) {
        // The tag is the first byte, or 0 for an empty line, which then fails the '=' check below.
        final int tag = (line.length > 0) ? line.array[line.offset] : 0;
        processor.onNewLine(tag, line);
        
        // Process line content
        
        // First ensure that the line is valid, e.g., has "tag=..." format
        int endx = indexOf(line, '=', 0); // try to find '='
        // The '=' must be the second byte, so only one-letter tags pass: "v=0" gives endx 1, while
        // "xy=1", " v=0" or a line without '=' is rejected.
        if (endx != 1) {
            processor.onUnknownFormat(tag, line, "Wrong line format. = is not found");
            return;
        }
        
        // Get content exclude "tag="
        final ByteArray content = new ByteArray(line.array, line.offset + 2, line.length - 2);
        switch (tag) {
            case ATTRIBUTE: {
                // Splits at the first colon only: "rtpmap:96 H264/90000" gives attribute "rtpmap"
                // and value "96 H264/90000", while a flag such as "recvonly" gives a null value.
                final int ndx = indexOf(content, ':', 0);
                String attribute = null;
                String value = null;
                if (ndx < 0) {
                    attribute = new String(content.array, content.offset, content.length);
                } else {
                    attribute = new String(content.array, content.offset, ndx);
                    value = new String(content.array, content.offset + (ndx + 1), content.length - (ndx + 1));
                }
                processor.onAttribute(attribute, value);
            } break;
                
            case BANDWIDTH_INFORMATION: {
                final int ndx = indexOf(content, ':', 0);
                String modifier = null;
                // For "AS:128" the modifier is "AS" and kbits 128; without a colon the whole
                // content is the modifier and kbits stays -1.
                int value = -1;
                if (ndx < 0) {
                    modifier = new String(content.array, content.offset, content.length);
                } else {
                    modifier = new String(content.array, content.offset, ndx);
                    value = Value.parseDecInt(new String(content.array, content.offset + (ndx + 1), content.length - (ndx + 1)), -1);
                }
                processor.onBandwidthInformation(modifier, value);
            } break;
                
            case ENCRYPTION_KEY: {
                // Same first-colon split; a method with no colon, such as "prompt", is passed with
                // a null key, otherwise the bytes after the colon are passed as the key.
                final int ndx = indexOf(content, ':', 0);
                String method = null;
                ByteArray key = null;
                if (ndx < 0) {
                    method = new String(content.array, content.offset, content.length);
                } else {
                    method = new String(content.array, content.offset, ndx);
                    key = new ByteArray(content.array, content.offset + (ndx + 1), content.length - (ndx + 1));
                }
                processor.onEncryptionKey(method, key);
            } break;
                
            case INFORMATION: {
                // The whole value is kept as text, spaces included.
                final String information = getString(content);
                processor.onInformation(information);
            } break;
                
            case CONNECTION_INFORMATION: {
                // c=<nettype> <addrtype> <connection-address>
                
                // Need to get uni-cast connection address
                // Skip 1st and 2nd lexeme, then 3rd goes
                
                final int ndx1 = indexOf(content, ' ', 0);
                // With fewer than two spaces ndx2 is -1, so the address below becomes the whole
                // content.
                final int ndx2 = indexOf(content, ' ', ndx1 + 1);
                
                final String address = new String(content.array, content.offset + (ndx2 + 1), content.length - (ndx2 + 1));
                final int ndx = address.indexOf('/'); // drop anything following '/' after the address
                processor.onConnectionInformation( (ndx < 0) ? address : address.substring(0, ndx) );
            } break;
                
            case EMAIL_ADDRESS: {
                // e=<address> (<description>)
                
                final int ndx = indexOf(content, ' ', 0); // try to find ' ' after mail address
                if (ndx < 0) { // no space found, better to process as is, ignore description
                    processor.onEmailAddress(new String(content.array, content.offset, content.length), null);
                } else {
                    final String email          = new String(content.array, content.offset              , ndx);
                    // The description is read as wrapped in parentheses after one space: for "x
                    // (Jo)" ndx is 1, the description starts at index 3 and its length is 6 - 4 =
                    // 2, giving "Jo"; a tail too short for that gives null.
                    final int descriptionLength = content.length - (ndx + 3);
                    final String description    = (descriptionLength < 0) ? null : new String(content.array, content.offset + ndx + 2    , descriptionLength);
                    processor.onEmailAddress(email, description);
                }
            } break;
                
            case MEDIA: {
                // m=video 30000 RTP/AVP 31,32                
                // e.g. m=<media> <port>/<number of ports> <proto> <fmt> ...
                
                final int ndx1 = indexOf(content, ' ', 0);
                final int ndx2 = indexOf(content, ' ', ndx1 + 1);
                final int ndx3 = indexOf(content, ' ', ndx2 + 1);
                // A missing space leaves an index at -1 and a later length negative, so the String
                // constructor throws and the catch reports the line instead of calling onMedia.
                try {
                    // For "video 30000 RTP/AVP 31,32", ndx1 is 5, ndx2 11 and ndx3 19, giving
                    // "video", "30000", "RTP/AVP" and "31,32"; the format keeps all text after the
                    // third space, so several formats stay one string.
                    final String media  = new String(content.array, content.offset              , ndx1);
                    final String port   = new String(content.array, content.offset + (ndx1 + 1) , ndx2 - (ndx1 + 1));
                    final String transport    = new String(content.array, content.offset + (ndx2 + 1) , ndx3 - (ndx2 + 1));
                    final String format = new String(content.array, content.offset + (ndx3 + 1) , content.length - (ndx3 + 1));
                    processor.onMedia(media, port, transport, format);
                } catch (final Exception exception) {
                    processor.onUnknownFormat(tag, line, "Failed to process media (" + exception.getMessage() + ")");
                }
            } break;
                
            case ORIGIN: {
                // o=<username> <sess-id> <sess-version> <nettype> <addrtype> <unicast-address>
                
                final int ndx1 = indexOf(content, ' ', 0);
                final int ndx2 = indexOf(content, ' ', ndx1 + 1);
                final int ndx3 = indexOf(content, ' ', ndx2 + 1);
                final int ndx4 = indexOf(content, ' ', ndx3 + 1);
                // ndx3 to ndx5 only skip the nettype and addrtype fields, which are not passed on.
                final int ndx5 = indexOf(content, ' ', ndx4 + 1);
                // Long.parseLong and negative lengths throw on a malformed line, and the catch
                // turns that into onUnknownFormat.
                try {
                    final String username   = new String(content.array, content.offset              , ndx1);
                    final long sessionId    = Long.parseLong(new String(content.array, content.offset + (ndx1 + 1)  , ndx2 - (ndx1 + 1)));
                    final long version      = Long.parseLong(new String(content.array, content.offset + (ndx2 + 1)  , ndx3 - (ndx2 + 1)));
                    // The address is everything after the fifth space: "- 123 1 IN IP4 host" gives
                    // username "-", ids 123 and 1, and "host".
                    final String address    = new String(content.array, content.offset + (ndx5 + 1)  , content.length - (ndx5 + 1));
                    processor.onOrigin(
                        username,
                        sessionId,
                        version,
                        address
                    );
                } catch (final Exception exception) {
                    processor.onUnknownFormat(tag, line, "Failed to process origin (" + exception.getMessage() + ")");
                }
            } break;
  
            case PHONE_NUMBER: {
                final int ndx = indexOf(content, ' ', 0);
                if (ndx < 0) { // no space found, better to process as is, ignore description
                    processor.onPhoneNumber(new String(content.array, content.offset, content.length), null);
                } else {
                    final String phoneNumber    = new String(content.array, content.offset      , ndx);
                    // Unlike e=, the phone description is taken raw: everything after the first
                    // space, parentheses included.
                    final String description    = new String(content.array, content.offset + ndx + 1, content.length - ndx - 1);
                    processor.onPhoneNumber(phoneNumber, description);
                }
            } break;
                
            case REPEAT_TIME: {
                // r=604800 3600 0 90000
                // r=604800 3600 0 90000 145800
                System.out.println("ON REPEAT TIME: " + line);
            } break;
                
            case SESSION_NAME: {
                final String sessionName = getString(content);
                processor.onSessionName(sessionName);
            } break;
                
            case SESSION_TIME: {
                // t=<start-time> <stop-time>
                
                final int ndx = indexOf(content, ' ', 0);
                try {
                    // For "0 0" ndx is 1 and both times are 0; with no space ndx is -1, the String
                    // constructor throws and the catch reports the line.
                    final long start    = Long.parseLong(new String(content.array, content.offset, ndx));
                    final long stop     = Long.parseLong(new String(content.array, content.offset + (ndx + 1), content.length - (ndx + 1)));
                    processor.onSessionTime(start, stop);
                } catch (final Exception exception) {
                    processor.onUnknownFormat(tag, line, "Failed to process session time (" + exception.getMessage() + ")");
                }                
            } break;
                
            case TIME_ZONE: {
                // z=<adjustment time> <offset> <adjustment time> <offset> ...
                System.out.println("ON TIME ZONE: " + line);
            } break;
                
            case URI: {
                final String uri = getString(content);
                processor.onURI(uri);
            } break;
                
            case VERSION: {
                // An empty value holds no version digit and is reported instead of opening a
                // session.
                if (content.length < 1) {
                    processor.onUnknownFormat(tag, line, "Failed to process protocol version");
                    break;
                }
                // Each session starts at a v= line, so the one in progress is closed first; this
                // is how several sessions in one content become separate results.
                processor.onStop();
                processor.onStart();
                // Only the first character is read as a digit: "v=0" gives 0, and "v=12" would
                // give 1.
                processor.onProtocolVersion(content.array[content.offset] - '0');
            } break;
                
            default: {
                // Reports any tag without a case above, naming it as a character.
                processor.onUnknownFormat(tag, line, "Encountered unsupported tag '" + (char) tag + "'");
            }
        }
    }
    
    public static String getString(final ByteArray array) {
        // Decodes with the platform default charset.
        return new String(array.array, array.offset, array.length);
    }
    
    public static byte[] getBytes(final String s) {
        // Null becomes ByteArrayUtils.ZERO so writers such as writeSessionName accept an absent
        // value; other strings are encoded with the platform default charset.
        return (s == null) ? ByteArrayUtils.ZERO : s.getBytes();
    }
    
    public static void write(final OutputStream os, final int tag, final ByteArray content) throws IOException {
        // OutputStream.write(int) writes only the low 8 bits, which hold the one-byte ASCII tag.
        os.write(tag);
        os.write('=');
        os.write(content.array, content.offset, content.length);
        os.write(CRLF);
    }

    public static void write(final OutputStream os, final int tag, final byte[] content) throws IOException {
        os.write(tag);
        os.write('=');
        os.write(content);
        os.write(CRLF);
    }
    
    /**
     * Writes "tag=content1 content2" with one space, the shape used for c=, e=, o=, p= and t=
     * lines.
     */
    public static void write(final OutputStream os, final int tag, final byte[] content1, final byte[] content2) throws IOException {
        os.write(tag);
        os.write('=');
        os.write(content1);
        os.write(' ');
        os.write(content2);
        os.write(CRLF);
    }
    
    /**
     * Writes "tag=key:value", the shape readLine splits at the first colon for a=, b= and k=
     * lines.
     */
    public static void write(final OutputStream os, final int tag, final String key, final byte[] value) throws IOException {
        os.write(tag);
        os.write('=');
        os.write(key.getBytes());
        os.write(':');
        os.write(value);
        os.write(CRLF);
    }
    
    /* Attributes */
    
    public static void writeAttribute(final OutputStream os, final String attribute, final String value) throws IOException {
        // A null name writes nothing; a null value writes a flag line such as "a=recvonly",
        // otherwise a line such as "a=rtpmap:96 H264/90000".
        if (attribute == null) {
            return;
        }
        if (value == null) {
            write(os, ATTRIBUTE, attribute.getBytes());
        } else {
            write(os, ATTRIBUTE, attribute, value.getBytes());
        }
    }
    
    /**
     * Single-valued form: one a= line per map entry, in the map's iteration order.
     */
    public static void writeAttributes2(final OutputStream os, final Map<String, String> attributes) throws IOException {
        if (attributes == null) {
            return;
        }
        
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            writeAttribute(os, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Multi-valued form: each value of a name becomes its own a= line, so a name with two values
     * gives two lines with the same name, in array order.
     */
    public static void writeAttributes(final OutputStream os, final Map<String, String[]> attributes) throws IOException {
        if (attributes == null) {
            return;
        }
        
        for (final Map.Entry<String, String[]> entry : attributes.entrySet()) {
            final String attribute = entry.getKey();
            for (final String value : entry.getValue()) {
                writeAttribute(os, attribute, value);
            }
        }
    }
    
    /**
     * Bandwidth information 
     */
    public static void writeBandwidthInformation(final OutputStream os, final String modifier, final int bandwidth) throws IOException {
        if (modifier == null) {
            return;
        }
        // Produces "b=AS:128"; the bandwidth is written as given, so -1 appears as "-1".
        write(os, BANDWIDTH_INFORMATION, modifier, ("" + bandwidth).getBytes());
    }

    /**
     * Connection data.
     */
    public static void writeConnectionInformation(final OutputStream os, final String address) throws IOException {
        if (address == null) {
            return;
        }
        // Writes the network and address types "IN IP4" before the address, e.g. "c=IN IP4 host";
        // readLine skips those two tokens when reading it back.
        write(os, CONNECTION_INFORMATION, "IN IP4".getBytes(), address.getBytes());
    }
    
    public static void writeEmailAddress(final OutputStream os, final String email, final String description) throws IOException {
        if (email == null) {
            return;
        }
        // The description follows one space exactly as given; readLine strips one leading and one
        // trailing character from it, the parentheses of "e=x (Jo)".
        write(os, EMAIL_ADDRESS, email.getBytes(), getBytes(description));
    }
    
    public static void writeEncryptionKey(final OutputStream os, final String method, final byte[] key) throws IOException {
        if (method == null) {
            return;
        }
        // Mirrors the k= reader: without a key only the method is written, otherwise
        // "k=method:key" with the raw key bytes.
        if (key == null) {
            write(os, ENCRYPTION_KEY, method.getBytes());
        } else {
            write(os, ENCRYPTION_KEY, method, key);
        }
    }
    
    public static void writeInformation(final OutputStream os, final String information) throws IOException {
        if (information == null) {
            return;
        }
        write(os, INFORMATION, getBytes(information));
    }
    
    public static void writeMedia(final OutputStream os, final String media, final String port, final String transport, final String format) throws IOException {
        // The four fields are joined with single spaces, matching the three-space split in
        // readLine.
        write(os, MEDIA, (media + ' ' + port + ' ' + transport + ' ' + format).getBytes());
    }
    
    public static void writeOrigin(final OutputStream os, final String username, final long sessionId, final long version, final String address) throws IOException {
        // Without an address the whole o= line is omitted.
        if (address == null) {
            return;
        }
        
        // Spaces are removed because readLine splits o= fields on spaces, so "my user" becomes
        // "myuser"; a null username becomes "-".
        final String u = (username == null) ? "-" : username.replace(" ", "");
        // Gives "o=- 123 1 IN IP4 host", six space-separated fields in the order readLine expects.
        write(os, ORIGIN, (u + ' ' + sessionId + ' ' + version + " IN IP4").getBytes(), address.getBytes() );
    }

    public static void writePhoneNumber(final OutputStream os, final String phoneNumber, final String description) throws IOException {
        if (phoneNumber == null) {
            return;
        }
        write(os, Codec.PHONE_NUMBER, phoneNumber.getBytes(), getBytes(description));
    }
    
    public static void writeProtocolVersion(final OutputStream os, final int protocolVersion) throws IOException {
        // One ASCII character: version 0 writes "v=0"; only 0 to 9 map to a digit that readLine
        // reads back.
        write(os, VERSION, new byte[] { (byte) ('0' + protocolVersion)});
    }

    /**
     * Writes e.g. "r=604800 3600 0 90000": interval, duration, then each offset after its own
     * space.
     */
    public static void writeRepeatTime(final OutputStream os, final long interval, final long duration, final long[] offsets) throws IOException {
        os.write(REPEAT_TIME);
        os.write('=');
        os.write(("" + interval).getBytes());
        os.write(' ');
        os.write(("" + duration).getBytes());
        for (final long offset : offsets) {
            os.write(' ');
            os.write(("" + offset).getBytes());
        }
        os.write(CRLF);
    }
    
    public static void writeSessionTime(final OutputStream os, final long start, final long stop) throws IOException {
        // Start 0 and stop 0 give "t=0 0".
        write(os, SESSION_TIME, ("" + start).getBytes(), ("" + stop).getBytes());
    }
    
    public static void writeSessionName(final OutputStream os, final String name) throws IOException {
        // Written even when the name is null, by way of getBytes.
        write(os, SESSION_NAME, getBytes(name));
    }
    
    public static void writeURI(final OutputStream os, final String uri) throws IOException {
        if (uri == null) {
            return;
        }
        write(os, URI, uri.getBytes());
    }
    
    /* Composite writes */
    
    public static void writeSession(final OutputStream os, final Session session) throws IOException {
        writeSession(os, session, null);
    }
    
    /**
     * Writes v, o, s, i, u, e, p, c and b, then each t= with its r= lines, z=, k=, the session's
     * a= lines and last the media blocks. Session-level i=, c=, b=, k= and a= lines must come
     * before the first m= line, since SdpProcessor gives such lines after an m= line to that
     * media.
     */
    public static void writeSession(final OutputStream os, final Session session, final int[] media) throws IOException {
        writeProtocolVersion(os, session.protocolVersion);
        writeOrigin(os, session.username, session.sessionId, session.version, session.address);
        writeSessionName(os, session.name);
        writeInformation(os, session.information);
        writeURI(os, session.uri);
        writeEmailAddress(os, session.emailAddress, session.emailAddressDescription);
        writePhoneNumber(os, session.phoneNumber, session.phoneNumberDescription);
        writeConnectionInformation(os, session.connectionAddress);
        writeBandwidthInformation(os, session.bandwidthModifier, session.bandwidth);

        if (session.time != null) {
            for (final Session.Time time : session.time) {
                writeTime(os, time);
            }
        }
        if (session.timeZoneAdjustments != null) {
            for (final Session.TimeZoneAdjustment timeZoneAdjustment : session.timeZoneAdjustments) {
                writeTimeZoneAdjustment(os, timeZoneAdjustment);
            }
        }
        
        writeEncryptionKey(os, session.encryptionMethod, session.encryptionKey);
        writeAttributes(os, session.attributes);
        
        if (session.media != null) {
            // Without a selection every media block is written in list order.
            if (media == null) {
                for (final Session.Media x : session.media) {
                    writeMedia(os, x);
                }
            } else {
                // Otherwise media holds indexes into session.media, written in array order: {1, 0}
                // writes the second block before the first, and a repeated index writes a block
                // twice.
                for (int i = 0; i < media.length; ++i) {
                    writeMedia(os, session.media.get(media[i]));
                }
            }
        }
    }
    
    /**
     * Writes the m= line followed by the media's own i=, c=, b=, k= and a= lines, each skipped
     * when its value is null, so readLine routes them back to this media.
     */
    public static void writeMedia(final OutputStream os, final Session.Media media) throws IOException {
        writeMedia(os, media.type, media.port, media.transport, media.formatList);
        writeInformation(os, media.title);
        writeConnectionInformation(os, media.connectionAddress);
        writeBandwidthInformation(os, media.bandwidthModifier, media.bandwidth);
        writeEncryptionKey(os, media.encryptionMethod, media.encryptionKey);
        writeAttributes(os, media.attributes);
    }
    
    /**
     * The r= lines follow their t= line directly because SdpProcessor attaches each r= to the most
     * recent t=.
     */
    public static void writeTime(final OutputStream os, final Session.Time time) throws IOException {
        writeSessionTime(os, time.start, time.stop);
        if (time.repeats != null) {
            for (final Session.Time.Repeat repeat : time.repeats) {
                writeRepeatTime(os, repeat.interval, repeat.duration, repeat.offsets);
            }
        }
    }
    
    public static void writeTimeZoneAdjustment(final OutputStream os, final Session.TimeZoneAdjustment timeZoneAdjustment) throws IOException {
        // One z= line per adjustment, e.g. "z=2882844526 -3600".
        write(os, TIME_ZONE, ("" + timeZoneAdjustment.adjustmentTime + " " + timeZoneAdjustment.offset).getBytes());
    }
    
    /* Helpers */

    public static int indexOf(final ByteArray array, final int ch, final int fromIndex) {
        // Indexes are relative to the slice, not the backing array; a start at or past the end
        // finds nothing.
        if (fromIndex >= array.length) {
            return -1;
        }
        
        final int from;
        // A negative start searches from the beginning of the slice.
        if (fromIndex < 0) {
            from = 0;
        } else {
            from = fromIndex;
        }
        
        for (int i = from; i < array.length; ++i) {
            // Compares ch with a byte value, so ASCII characters such as '=' and ' ' match their
            // bytes.
            if (ch == array.array[array.offset + i]) {
                return i;
            }
        }
        return -1;
    }
    
    public static IContentProvider getSdpSessionContentProvider(final Session session) {
        // The session is written each time the provider's write is called, not now, so changes
        // made to it before then appear in the output.
        return new IContentProvider() {
            @Override
            public void write(final OutputStream os) throws IOException {
                Codec.writeSession(os, session);
            }            
        };
    }
    
    public static String toString(final Session session) {
        return toString(session, null);
    }
    
    /**
     * Converts the session to its SDP text. 
     */
    public static String toString(final Session session, final int[] media) {
        // 8 KiB is only the starting capacity; the stream grows for larger sessions.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
        try {
            writeSession(baos, session, media);
        } catch (final Exception exception) {
            exception.printStackTrace(); // must not happen
        }
        // Decodes with the platform default charset; after an exception the text written before it
        // is still returned.
        return new String(baos.toByteArray());
    }
    
    /* Format parameters, e.g. "fmtp" */
    
    public static Map<String, String> readFormatParameters(final String parameters) {
        /*
         * *Example*
         * 
         * a=fmtp:96 profile-level-id=420010; packetization-mode=0
         */
        final Map<String, String> fmtp = new LinkedHashMap<String, String>(8);
        // Parsing "profile-level-id=420010; packetization-mode=0" finds ';' at 23 and '=' at 16,
        // giving profile-level-id = 420010; the rest has no ';' and gives packetization-mode = 0.
        // Keys and values are trimmed, and a repeated key keeps its first position with the later
        // value.
        int fromIndex = 0;
        while (true) {
            final int sc = parameters.indexOf(';', fromIndex);

            if (sc < 0) { // no more ';'
                // Last segment: a name without '=' maps to null, and a trailing ';' adds one more,
                // empty, key with a null value.
                final int eq = parameters.indexOf('=', fromIndex);
                if (eq < 0) {
                    fmtp.put(parameters.substring(fromIndex).trim(), null);
                } else {
                    fmtp.put(parameters.substring(fromIndex, eq).trim(), parameters.substring(eq + 1).trim());
                }
                return fmtp;
            }
            
            final int eq = parameters.indexOf('=', fromIndex);
            // The '=' search is not bounded by this segment, so an '=' found after sc belongs to a
            // later one and this segment becomes a name with no value: "a; b=1" maps a to null and
            // b to 1.
            if (eq >= 0 && eq <= sc) {
                fmtp.put(parameters.substring(fromIndex, eq).trim(), parameters.substring(eq + 1, sc).trim());
            } else {
                fmtp.put(parameters.substring(fromIndex, sc).trim(), null);
            }
            fromIndex = sc + 1;
        }
    }
    
    /**
     * Appends entries to buf joined by ';' without spaces, a null value writing the bare key:
     * {a=1, b=null} gives "a=1;b", which readFormatParameters reads back as the same map.
     */
    public static StringBuilder writeFormatParameters(final StringBuilder buf, final Map<String, String> fmtp) {
        boolean first = true;
        for (final Map.Entry<String, String> entry : fmtp.entrySet()) {
            if (first) {
                first = false;
            } else {
                buf.append(";");
            }
            final String value = entry.getValue();
            buf.append(entry.getKey());
            if (value != null) {
                buf.append("=").append(value);
            }
        }
        return buf;
    }

    public static String writeFormatParameters(final int format, final Map<String, String> fmtp) {
        final StringBuilder buf = new StringBuilder();
        // Prefixes the format number and a space, so 96 and {packetization-mode=0} give "96
        // packetization-mode=0", the value of an a=fmtp line.
        buf.append(format).append(" ");
        return writeFormatParameters(buf, fmtp).toString();
    }
    
    private Codec() { }
}
