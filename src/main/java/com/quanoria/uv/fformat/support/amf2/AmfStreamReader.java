/*
 * Decodes the same AMF value layout as AmfReader, but from a raw InputStream, using DataReader for
 * multi-byte integers, strings and lengths. read takes the type marker and readValue dispatches on
 * it, and container readers call back into read for each element. Objects, arrays, record sets,
 * typed objects and XML strings are registered in the shared ReferenceTable before or after
 * reading, so reference markers resolve to them. Single-byte reads use InputStream.read, which
 * returns -1 at end of stream instead of throwing.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quanoria.uv.fformat.support.io.DataReader;

public final class AmfStreamReader {
    public static Object read(final InputStream in, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // read() gives 0 to 255, so markers are never negative; at end of stream the -1 falls to
        // the default case and becomes UnknownType(-1).
        final int dataType = in.read();
        return readValue(in, dataType, refs, converter);
    }

    public static Object readValue(final InputStream in, int dataType, final ReferenceTable refs, final Converter converter)
    throws IOException {
        Object result = null;
        switch (dataType) {
            case 4:  // movie clip
            case 5:  // null
            case 13: { // unsupported
                result = null;
                break;
            }
            case 6: { // undefined
                result = AmfUndefined.INSTANCE;
                break;
            }
            case 1: { // boolean
                result = readBoolean(in);
                break;
            }
            case 0: { // number
                result = readNumber(in);
                break;
            }
            case 11: { // date
                result = readDate(in);
                break;
            }
            case 2: { // string
                result = readString(in);
                break;
            }
            case 12: { // long string
                result = readLongString(in);
                break;
            }
            case 8: { // ECMA array
                final Map array = new HashMap(16);
                // Registered before its entries are read, so a nested reference can point back to
                // this same map.
                refs.add(0, array);
                result = readEcmaArray(in, array, refs, converter);
                break;
            }
            case 3: { // object
                final Map object = new HashMap(16);
                refs.add(0, object);
                result = readProperties(in, object, refs, converter);
                break;
            }
            case 10: { // strict array
                final List collection = new ArrayList(16);
                refs.add(0, collection);
                result = readStrictArray(in, collection, refs, converter);
                break;
            }
            case 14: { // record set
                final RecordSet rs  = new RecordSet();
                refs.add(0, rs);
                result = readObject(in, rs, refs, converter);
                break;
            }
            case 7: { // reference
                result = readReference(in, refs);
                // The index is looked up immediately, so the caller receives the earlier object
                // itself.
                result = ((Reference)result).resolve();
                break;
            }
            case 15: { // XML document
                result = readString(in);
                // XML text is registered after reading, since it holds no nested values.
                refs.add(0, result);
                break;
            }
            case 16: { // typed object
                final ClassObject cls = new ClassObject();
                final int index = refs.add(0, cls);
                readTypedObject(in, cls, refs, converter);
                // readTypedObject fills cls in place, so cls is the unconverted value, and the
                // reserved slot is then overwritten with whatever is returned here.
                result = (converter == null) ? cls : converter.toObject(cls);
                refs.put(0, index, result);
                break;
            }
            case 17: { // AMF3 value
                // AMF3 payloads go to a separate stream decoder that shares the same refs and
                // converter.
                result = com.quanoria.uv.fformat.support.amf.AmfStreamDecoder.read(in, refs, converter);
                break;
            }
            default: {
                // Only the marker is kept; no payload bytes are consumed.
                result = new UnknownType(dataType);
                break;
            }
        }
        return result;
    }

    public static Boolean readBoolean(final InputStream in) throws IOException {
        // At end of stream read() returns -1, which gives false, as any byte other than 0x01 does.
        return (in.read() == 0x01) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Number readNumber(final InputStream in) throws IOException {
        // The eight bytes are read as a long and reinterpreted as a double; whole values in int
        // range become Integer, so 42.0 gives 42 while 2.5 and 5e9 stay Double.
        final double v = Double.longBitsToDouble(DataReader.readLong(in));

        // check, if we can use integers instead of floats
        return (v == Math.round(v) && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) ? (Number)(int)v : (Number)v;
    }

    public static Date readDate(final InputStream in) throws IOException {
        final long time = (long)Double.longBitsToDouble(DataReader.readLong(in));
        // Skips the two-byte time zone that follows the millisecond value.
        in.skip(2); // read time zone
        return new Date(time);
    }

    public static String readString(final InputStream in) throws IOException {
        // An unsigned 16-bit length from 0 to 65535; zero returns an empty string without calling
        // DataReader, and non-IO failures are wrapped in IOException.
        final int length = DataReader.readUnsignedShort(in);
        try {
            return length == 0 ? "" : DataReader.readString(in, length);
        }
        catch (final Exception e) { throw (e instanceof IOException) ? (IOException)e : new IOException(e); }
    }

    public static String readLongString(final InputStream in) throws IOException {
        // Signed 32-bit length prefix; otherwise read as in readString.
        final int length = DataReader.readInt(in);
        try {
            return length == 0 ? "" : DataReader.readString(in, length);
        }
        catch (final Exception e) { throw (e instanceof IOException) ? (IOException)e : new IOException(e); }
    }

    public static Object[] readArray(final InputStream in, final ReferenceTable refs, final Converter converter) throws IOException {
        final int length = DataReader.readInt(in);
        if (length < 0)
            throw new IOException("Invalid array length: " + length);
        // Capacity is capped at 16 so a large declared count allocates nothing up front; negative
        // counts were rejected above.
        final List result = new ArrayList(Math.min(length, 16));
        for(int i = 0; i < length; ++i)
            result.add(read(in, refs, converter));
        return result.toArray();
    }

    public static List readStrictArray(final InputStream in, final List result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // A negative count reads no elements and returns the list unchanged.
        final int length = DataReader.readInt(in);
        for(int i = 0; i < length; ++i)
            result.add(read(in, refs, converter));
        return result;
    }

    public static Map readEcmaArray(final InputStream in, final Map result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The size field is discarded; the empty-key terminator ends the entries instead.
        DataReader.readInt(in); // read array size
        return readProperties(in, result, refs, converter);
    }

    public static Map readProperties(final InputStream in, final Map result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // Pairs are read until an empty key appears; a repeated key replaces the earlier value.
        while (true) {
            final String key = readString(in);
            if (key.length() == 0) {
                // Consumes the end-marker byte after the empty key; at end of stream read()
                // returns -1 rather than throwing.
                in.read();
                break;
            }
            result.put(key, read(in, refs, converter));
        }
        return result;
    }

    public static RecordSet readObject(final InputStream in, final RecordSet result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The properties are read into a temporary map and passed with the record set to
        // RecordSet.readServerInfo, whose return value is the result.
        return RecordSet.readServerInfo(result, readProperties(in, new HashMap(), refs, converter));
    }

    public static ClassObject readTypedObject(final InputStream in, final ClassObject result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The class name is read first, then the properties go into the object's own map.
        result.className = readString(in);
        readProperties(in, result.properties, refs, converter);
        return result;
    }

    public static Reference readReference(final InputStream in, final ReferenceTable refs) throws IOException {
        // The index is read as unsigned, from 0 to 65535, and resolved later by readValue.
        return new Reference(DataReader.readUnsignedShort(in), refs);
    }

    /*
     * private
     */

    private AmfStreamReader() {}
}
