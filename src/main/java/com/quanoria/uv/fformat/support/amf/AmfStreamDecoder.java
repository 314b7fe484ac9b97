/*
 * Decodes AMF3 from a raw InputStream with the same marker dispatch and reference bookkeeping as
 * the DataInput decoder. read pulls one byte, readMarked routes it, and composites recurse through
 * read. Strings, traits and other values go to tables 2, 3 and 1 in input order so that
 * back-references resolve. Fixed-size fields come through DataReader, and externalizable content
 * is read straight from the same stream.
 */
package com.quanoria.uv.fformat.support.amf;

import com.quanoria.uv.fformat.support.amf2.AmfUndefined;
import com.quanoria.uv.fformat.support.amf2.ClassObject;
import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.ReferenceTable;
import com.quanoria.uv.fformat.support.amf2.UnknownType;
import com.quanoria.uv.fformat.support.io.ByteArray;
import com.quanoria.uv.fformat.support.io.DataReader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * AMF3 decoder reading from an input stream.
 */
public final class AmfStreamDecoder {

    private static final String DYNAMIC_KEY = "__dynamic__";

    public static Object read(final InputStream in, final ReferenceTable refs, final Converter converter)
            throws IOException {
        // in.read() returns 0 to 255, or -1 at end of stream; -1 falls to the default case and
        // yields UnknownType(-1) rather than throwing.
        return readMarked(in, in.read(), refs, converter);
    }

    public static Object readMarked(final InputStream in, final int marker, final ReferenceTable refs,
            final Converter converter) throws IOException {
        switch (marker) {
            case 0: // undefined
                return AmfUndefined.INSTANCE;
            case 1: // null
                return null;
            case 2: // false
                return Boolean.FALSE;
            case 3: // true
                return Boolean.TRUE;
            case 4: // integer
                return readInteger(in);
            case 5: // number
                return readNumber(in);
            case 6: // string
                return readString(in, refs);
            case 8: // date
                return readDate(in, refs);
            case 9: // array
                return readArrayOrMap(in, refs, converter);
            case 10: // object
                return readObject(in, refs, converter);
            case 7: // XML document
                return readXmlDocument(in, refs);
            case 11: // XML
                return readString(in, refs); // FF - XML document is just a
                                             // String
            case 12: // byte array
                return readByteArray(in, refs);
            default:
                return new UnknownType(marker);
        }
    }

    public static Number readNumber(final InputStream in) throws IOException {
        // The 64-bit value from DataReader.readLong is reinterpreted as IEEE 754 double bits;
        // integral results in int range come back as Integer, e.g. 7.0 gives 7 while 7.25 stays
        // Double.
        final double nb = Double.longBitsToDouble(DataReader.readLong(in));
        if (nb == Math.round(nb) && nb >= Integer.MIN_VALUE && nb <= Integer.MAX_VALUE) {
            return (int) nb;
        }
        return nb;
    }

    public static Integer readInteger(final InputStream in) throws IOException {
        int i = 0;
        int b = in.read() & 0xff;
        int integer = 0;
        // Example: bytes 81 00 run the loop once, giving 1, then 1 << 7 | 0 = 128; any byte below
        // 0x80 ends the value early.
        while ((b & 0x80) != 0 && i < 3) {
            integer <<= 7;
            integer |= (b & 0x7F);
            b = in.read() & 0xff;
            i++;
        }
        if (i < 3) {
            integer <<= 7;
            integer |= b;
        } else {
            // After three continuation bytes the accumulator holds 21 bits and this byte adds 8,
            // making 29; FF FF FF FF gives 0x1FFFFFFF, which sign-extends to -1.
            integer <<= 8;
            integer |= b;
            // sign-extend the 29-bit value
            if ((integer & 0x10000000) != 0) {
                integer |= 0xE0000000;
            }
        }
        return Integer.valueOf(integer);
    }

    /**
     * Reads AMF3 string from AMF3 data input.
     */
    public static String readString(final InputStream in, final ReferenceTable refs) throws IOException {
        final int x = readInteger(in);
        if (x == 0x01) {
            return "";
        } else if ((x & 0x01) == 0) {
            // Even header: a back-reference, e.g. 0x02 gives string-table index 1; the
            // empty-string header is never stored, so it does not shift these indices.
            return (String) refs.get(2, x >> 1);
        } else {
            final String s = DataReader.readUtf(in, x >> 1);
            refs.add(2, s);
            return s;
        }
    }

    /**
     * Reads an AMF3 XMLDocument: like a string, but kept in the object reference table.
     */
    private static Object readXmlDocument(final InputStream in, final ReferenceTable refs) throws IOException {
        final int x = readInteger(in);
        if ((x & 0x01) == 0) {
            return refs.get(1, x >> 1);
        }
        // The XML text goes into the object table, not the string table, so it shares index
        // numbering with dates, arrays and objects.
        final String s = DataReader.readUtf(in, x >> 1);
        refs.add(1, s);
        return s;
    }

    public static Date readDate(final InputStream in, final ReferenceTable refs) throws IOException {
        final int x = readInteger(in);
        if ((x & 0x01) == 0) {
            return (Date) refs.get(1, x >> 1);
        }
        final Date date = new Date((long) Double.longBitsToDouble(DataReader.readLong(in)));
        refs.add(1, date);
        return date;
    }

    /**
     * Reads array or map object from AMF3 data input instance.
     */
    public static Object readArrayOrMap(final InputStream in, final ReferenceTable refs, final Converter converter)
            throws IOException {
        final int x = readInteger(in);
        if ((x & 0x01) == 0) {
            return refs.get(1, x >> 1);
        }

        // Example: header 0x05 followed by an empty key is a list of two items; header 0x01
        // followed by key "a" is a map read as pairs until an empty key, with no dense part.
        final int size = x >> 1;
        String key = readString(in, refs);
        if ("".equals(key)) {
            final List<Object> array = new LinkedList<Object>();
            refs.add(1, array);
            for (int i = 0; i < size; i++) {
                array.add(read(in, refs, converter));
            }
            return array;
        } else {
            final Map<String, Object> map = new HashMap<String, Object>();
            // The map enters the object table before its values, so a nested value can refer back
            // to it; the HashMap does not keep input order.
            refs.add(1, map);
            do {
                final Object value = read(in, refs, converter);
                map.put(key, value);
                key = readString(in, refs);
            } while (!key.equals(""));
            for (int i = 0; i < size; i++) {
                map.put(String.valueOf(i), read(in, refs, converter));
            }
            return map;
        }
    }

    public static ByteArray readByteArray(final InputStream in, final ReferenceTable refs) throws IOException {
        final int x = readInteger(in);
        if ((x & 0x01) == 0) {
            return (ByteArray) refs.get(1, x >> 1);
        }
        // The byte count is the header's upper bits, so header 0x09 reads 4 bytes.
        final byte[] buf = DataReader.readFully(in, new byte[x >> 1]);
        final ByteArray array = new ByteArray(buf);
        refs.add(1, array);
        return array;
    }

    /**
     * Reads object from AMF3 data input.
     * 
     * @param in
     *            is data input
     * @return object
     */
    public static Object readObject(final InputStream in, final ReferenceTable refs, final Converter converter)
            throws IOException {
        final int x = readInteger(in);
        if ((x & 0x01) == 0) {
            return refs.get(1, x >> 1);
        }

        // A second bit of 0 means the traits were sent earlier, e.g. x = 0x05 gives y = 2 and
        // traits entry 1.
        final int y = x >> 1;
        if ((y & 0x01) == 0) {
            final ClassObject cls = (ClassObject) refs.get(3, y >> 1);
            return readTypedObject(in, cls, refs, converter);
        }

        final int ny = y >> 1;
        if ((ny & 0x01) == 0) {
            // Example: x = 0x23 gives y = 17 and ny = 8, so the traits are not externalizable; k =
            // 4 then means not dynamic, with two sealed names.
            final int k = ny >> 1;
            final boolean dynamic = (k & 0x01) != 0;
            final int sealedCount = k >> 1;
            final String className = readString(in, refs); // can be an empty
                                                           // string
            final Map<String, Object> properties = new LinkedHashMap<String, Object>();
            for (int i = 0; i < sealedCount; i++) {
                properties.put(readString(in, refs), "<>");
            }
            if (dynamic) {
                properties.put(DYNAMIC_KEY, "<>");
            }
            final ClassObject cls = new ClassObject(className, properties);
            refs.add(3, cls);
            return readTypedObject(in, cls, refs, converter);
        } else {
            final String alias = readString(in, refs);
            refs.add(3, alias); // externalizable traits: the alias (a trait reference to them is not read)
            // When the converter yields null, null is still added to the object table and
            // returned, and no content is read.
            final Externalizable externalizable = converter.newExternalizable(alias);
            refs.add(1, externalizable); // before its content, which may refer to it
            if (externalizable != null) {
                try {
                    // AmfObjectInput reads the content from the same stream with the same
                    // reference tables, so the numbering continues across it; a
                    // ClassNotFoundException keeps only its message in the IOException.
                    externalizable.readExternal(new AmfObjectInput(in, refs, converter));
                } catch (final ClassNotFoundException e) {
                    throw new IOException(e.getMessage());
                }
            }
            return externalizable;
        }
    }

    public static Object readTypedObject(final InputStream in, final ClassObject cls, final ReferenceTable refs,
            final Converter converter) throws IOException {
        final ClassObject object = new ClassObject(cls.className);
        // The raw ClassObject is registered first and its index kept; references read inside its
        // own properties find this unconverted entry.
        final int index = refs.add(1, object);

        final boolean dynamic = cls.properties.containsKey(DYNAMIC_KEY);

        final Map<String, Object> properties = new LinkedHashMap<String, Object>();
        // Sealed values follow in trait order with no names in the stream; the dynamic marker key
        // is skipped because no value is sent for it.
        for (final String key : cls.properties.keySet()) {
            if (AmfStreamDecoder.DYNAMIC_KEY.equals(key)) {
                continue;
            }
            final Object value = read(in, refs, converter);
            properties.put(key, value);
        }
        if (dynamic) {
            // Dynamic members are name/value pairs ended by an empty name; a dynamic name equal to
            // a sealed one overwrites that sealed value.
            for (;;) {
                final String key = readString(in, refs);
                if ("".equals(key)) {
                    break;
                }
                final Object value = read(in, refs, converter);
                properties.put(key, value);
            }
        }

        object.properties = properties;
        final Object result = (converter == null) ? object : converter.toObject(object);
        refs.put(1, index, result); // later references get the converted object
        return result;
    }

    private AmfStreamDecoder() {
    }

}
