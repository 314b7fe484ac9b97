package com.quanoria.uv.protocol.support;

import com.quanoria.Value;
import com.quanoria.util.ArrayBasedMap;
import com.quanoria.util.ArrayUtils;
import com.quanoria.util.StringUtils;

import java.util.Map;

/**
 * "Every HTTP/1.1 message might contain a set of header fields. This section
 * defines the syntax and semantics of all standard HTTP/1.1 header fields."
 */
public class Codec {

    /**
     * An empty string as bytes.
     */
    public static final byte[] EMPTY = new byte[0];
    
    /**
     * ": ".
     */
    public static final byte[] COLON_AND_SPACE = new byte[] { (byte)':', (byte)' ' };
    
    /**
     * Checks for the presence of <code>Connection: close</code>.
     * 
     * @param  connection <code>"Connection"</code> header field
     * @return <code>true</code>  - if the presence of the field is found, <code>false</code> - otherwise
     */
    public static boolean isCloseConnection(final String connection) {
        // Only the whole value matches, ignoring case. Null gives false.
        return "close".equalsIgnoreCase(connection);
    }
    
    /**
     * Gets first values of the specified field.
     * 
     * @param  fields    header fields
     * @param  field     a field name
     * @return field value or <code>null</code> if <code>field</code> is <code>null</code> 
     *                   or the specified field was not found in the specified map.
     */
    public static <T> String getFieldValue(final Map<T, String[]> fields, final T field) {
        // A null field name returns null without consulting the map.
        if (field == null)
            return null;
        
        final String[] value = fields.get(field);
        if (value == null)
            return null;
        
        // A field stored with an empty array counts as absent.
        return value.length == 0 ? null : value[0];
    }
    
    /**
     * Stores the given value for the specified field.
     * 
     * @param fields header fields
     * @param field a field name
     * @param value a field value
     */
    public static <T> void putFieldValue(final Map<T, String[]> fields, final T field, final String value) {
        // A field seen for the first time holds a one-element array.
        final String[] pvalue = fields.put(field, new String[] { value });
        if (pvalue == null)
            return;
        
        if (ArrayUtils.findEqual(pvalue, value) >= 0) {
            fields.put(field, pvalue);
            return;
        }
        
        // Otherwise the stored array is one element longer than the earlier values, so it can hold
        // them together with the new value.
        fields.put(field, ArrayUtils.addElement(new String[pvalue.length + 1], pvalue, value));
    }
    
    /**
     * Parses comma-separated properties.
     * 
     * @param props properties to be parsed
     * @return parsed properties
     */
    public static Map<String, String> parseCommaSeparatedProperties(final String props) {
        // Splits on commas outside double quotes. Keys are trimmed; values are trimmed and
        // unquoted. For example, realm="a,b", qop=auth gives realm -> a,b and qop -> auth.
        final Map<String, String> properties = new ArrayBasedMap<String, String>();
        int fc = 0; // field start

        boolean skip = false;
        for (int i = 0, n = props.length(); i < n; ++i) {
            switch (props.charAt(i)) {
                case '"':
                    // Each quote character toggles quoting. A backslash before a quote does not
                    // stop the toggle.
                    skip = !skip;
                break;
                case ',':
                    if (skip)
                        continue;
                    
                    final int ndx = props.indexOf('=', fc);
                    if (ndx < 0 || ndx > i) {
                        properties.put(props.substring(fc, i), null);
                    } else {
                        properties.put(props.substring(fc, ndx).trim(), StringUtils.unquote(props.substring(ndx + 1, i).trim()));
                    }
                    // The next part starts just after this comma.
                    fc = i + 1;
                break;
            }
        }
        
        // The text after the last unquoted comma is stored the same way. An empty input yields one
        // key, the empty string, mapped to null.
        final int ndx = props.indexOf('=', fc);
        if (ndx < 0) {
            properties.put(props.substring(fc), null);
        } else {
            properties.put(props.substring(fc, ndx).trim(), StringUtils.unquote(props.substring(ndx + 1).trim()));
        }
        
        return properties;
    }
    
    /**
     * Composes a <code>String</code> that represents the specified message and header fields.
     * 
     * @param  status1 first status line element
     * @param  status2 second status line element
     * @param  status3 third status line element
     * @param  headerFields header fields
     * @return a <code>String</code> that represents the specified message and header fields
     */
    public static <T> String toString(
        final String status1, final String status2, final String status3,
        final Map<T, String> headerFields
    ) {
        // Writes the status line, then one "name: value" line per entry, each ended with CRLF. No
        // blank line is appended after the headers.
        final StringBuilder buf = new StringBuilder(512);
        
        buf.append(status1).append(" ").append(status2).append(" ").append(status3).append("\r\n");
        
        for (final Map.Entry<T, String> field : headerFields.entrySet()) {
            buf.append(field.getKey().toString()).append(": ").append(field.getValue()).append("\r\n");
        }
        
        return buf.toString();
    }
    
    /**
     * Composes a <code>String</code> that represents the specified message and header fields.
     * 
     * @param  status1 first status line element
     * @param  status2 second status line element
     * @param  status3 third status line element
     * @param  headerFields header fields
     * @return a <code>String</code> that represents the specified message and header fields
     */
    public static <T> String toString2(
        final String status1, final String status2, final String status3,
        final Map<T, String[]> headerFields
    ) {
        final StringBuilder buf = new StringBuilder(512);
        
        buf.append(status1).append(" ").append(status2).append(" ").append(status3).append("\r\n");
        
        // A multi-valued field repeats its header line once per value. A field with an empty array
        // writes nothing.
        for (final Map.Entry<T, String[]> field : headerFields.entrySet()) {
            final String header = field.getKey().toString();
            
            for (final String value : field.getValue()) {
                buf.append(header).append(": ").append(value).append("\r\n");
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Parses an <code>int</code> from the specified string.
     * 
     * @param  s   value to be parsed
     * @param  def default value
     * @return parsed value
     */
    protected static final int parseInt(final String s, final int def) {
        return Value.parseDecInt(s, def);
    }
    
    /**
     * Parses an <code>int</code> from the specified string.
     * 
     * @param  s   value to be parsed
     * @param  def default value
     * @return parsed value
     */
    protected static final int parseInt(final String[] s, final int def) {
        // A null or empty array gives def. Only the first element is parsed.
        if ((s == null) || (s.length == 0))
            return def;
        return parseInt(s[0], def);
    }
    
}
