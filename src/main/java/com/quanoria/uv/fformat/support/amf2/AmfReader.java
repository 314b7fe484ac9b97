/*
 * Decodes AMF values from a DataInput into Java objects: numbers, booleans, strings, dates, maps,
 * lists and this package's helper types. read takes the one-byte type marker and readValue
 * dispatches on it, while the container readers call back into read for each element. Objects,
 * ECMA arrays, strict arrays, record sets, typed objects and XML strings are each registered in
 * the shared ReferenceTable, so later reference markers resolve to them. An optional Converter may
 * replace typed objects.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.quanoria.uv.fformat.support.amf.AmfDataInputDecoder;
import com.quanoria.uv.fformat.support.io.DataReader;

public final class AmfReader {
    public static Object read(final DataInput in, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The marker is a signed byte, so markers above 127 reach readValue as negative codes and
        // become UnknownType.
        final byte dataType = in.readByte();
        return readValue(in, dataType, refs, converter);
    }

    public static Object readValue(
            final DataInput in, int dataType, final ReferenceTable refs, final Converter converter)
    throws IOException {
        Object result = null;
        switch (dataType) {
            // Nothing further is read from the input for these markers.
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
                // The container is registered before its contents are read, so a reference inside
                // it can resolve back to the container itself.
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
                final RecordSet recordSet = new RecordSet();
                refs.add(0, recordSet);
                result = readObject(in, recordSet, refs, converter);
                break;
            }
            case 7: { // reference
                result = readReference(in, refs);
                // The two-byte index is resolved at once, so callers get the earlier object rather
                // than a Reference.
                result = ((Reference)result).resolve();
                break;
            }
            case 15: { // XML document
                result = readString(in);
                // Unlike containers, XML text is registered only after it has been read.
                refs.add(0, result);
                break;
            }
            case 16: { // typed object
                final ClassObject cls = new ClassObject();
                // The slot index is kept so the entry can be swapped for the converter's result;
                // with no converter, the ClassObject stays there.
                final int index = refs.add(0, cls);
                result = readTypedObject(in, cls, refs, converter);
                result = (converter == null) ? result : converter.toObject((ClassObject)result);
                refs.put(0, index, result);
                break;
            }
            case 17: { // AMF3 value
                result = AmfDataInputDecoder.read(in, refs, converter);
                break;
            }
            default: {
                // The marker is kept in an UnknownType, and no payload bytes are consumed.
                result = new UnknownType(dataType);
                break;
            }
        }
        return result;
    }

    public static Boolean readBoolean(final DataInput in) throws IOException {
        // Any byte other than 0x01 gives false.
        return (in.readByte() == 0x01) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static Number readNumber(final DataInput in) throws IOException {
        // Whole values within int range come back as Integer and others as Double: 3.0 gives 3,
        // 3.5 stays 3.5, and 3e10 stays a Double because it exceeds Integer.MAX_VALUE.
        final double v = in.readDouble();

        // check, if we can use integers instead of floats
        return (v == Math.round(v) && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) ? (Number)(int)v : (Number)v;
    }

    public static Date readDate(final DataInput in) throws IOException {
        // The date is a double of milliseconds since the epoch, truncated to long; the two-byte
        // time zone after it is read and discarded.
        final long time = (long)in.readDouble();
        in.readShort(); // read time zone
        return new Date(time);
    }

    public static String readString(final DataInput in) throws IOException {
        // The length is an unsigned 16-bit prefix from 0 to 65535; zero returns an empty string
        // without calling DataReader, and non-IO failures are wrapped in IOException.
        final int length = in.readUnsignedShort();
        try {
            return length == 0 ? "" : DataReader.readString(in, length);
        }
        catch (final Exception e) { throw (e instanceof IOException) ? (IOException)e : new IOException(e); }
    }

    public static String readLongString(final DataInput in) throws IOException {
        // Long strings use a signed 32-bit length prefix and are otherwise read as in readString.
        final int length = in.readInt();
        try {
            return length == 0 ? "" : DataReader.readString(in, length);
        }
        catch (final Exception e) { throw (e instanceof IOException) ? (IOException)e : new IOException(e); }
    }

    public static Object[] readArray(DataInput in, final ReferenceTable refs, final Converter converter) throws IOException {
        final int length = in.readInt();
        if (length < 0)
            throw new IOException("Invalid array length: " + length);
        // Initial capacity is capped at 16 so a large declared length allocates nothing up front;
        // the check above rejects negative counts.
        final List result = new ArrayList(Math.min(length, 16));
        for(int i = 0; i < length; ++i)
            result.add(read(in, refs, converter));
        return result.toArray();
    }

    public static List readStrictArray(final DataInput in, final List result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // A negative count runs the loop zero times and returns the list unchanged.
        final int length = in.readInt();
        for(int i = 0; i < length; ++i)
            result.add(read(in, refs, converter));
        return result;
    }

    public static Map readEcmaArray(final DataInput in, final Map result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The declared size is discarded, and entries are read until the empty-key terminator
        // instead.
        in.readInt(); // read array size
        return readProperties(in, result, refs, converter);
    }

    public static Map readProperties(final DataInput in, final Map result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // Pairs are read until an empty key appears; a repeated key replaces the earlier value in
        // the map.
        while (true) {
            final String key = readString(in);
            if (key.length() == 0) {
                // Consumes the end-marker byte that follows the empty key.
                in.readByte();
                break;
            }
            result.put(key, read(in, refs, converter));
        }
        return result;
    }

    public static RecordSet readObject(final DataInput in, final RecordSet result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // Properties are read into a temporary map, which is passed with the record set to
        // RecordSet.readServerInfo, whose return value becomes the result.
        return RecordSet.readServerInfo(result, readProperties(in, new HashMap(), refs, converter));
    }

    public static ClassObject readTypedObject(final DataInput in, final ClassObject result, final ReferenceTable refs, final Converter converter)
    throws IOException {
        // The class name comes before the properties, which go into the object's own properties
        // map.
        result.className = readString(in);
        readProperties(in, result.properties, refs, converter);
        return result;
    }

    public static Reference readReference(final DataInput in, final ReferenceTable refs) throws IOException {
        // The index is unsigned, from 0 to 65535; readValue resolves it against refs.
        return new Reference((in.readUnsignedShort()) & 0xFFFF, refs);
    }

    /*
     * private
     */

    private AmfReader() {}
}
