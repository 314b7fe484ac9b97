/*
 * Encodes Java values as AMF0. writeValue chooses a one-byte marker from the runtime class, and
 * containers call it again for each element and property value; refType false writes the body
 * without a marker. Complex values share one numbering under kind 4 in the ReferenceTable. A value
 * found there becomes a 16-bit reference with marker 7, and a new one is added before its body is
 * written. A null table turns references off.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class AmfEncoder {

    /**
     * Nested elements and property values all pass through this overload, so each is written with
     * its marker.
     */
    public static final boolean writeValue(final DataOutput output, final Object value, final ReferenceTable refTabl,
            final Converter converter)
        throws IOException
    {
        return writeValue(output, value, true, refTabl, converter);
    }

    public static final boolean writeValue(final DataOutput output, final Object value, boolean refType,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        if (value == null) {
            if (refType) output.write(5);
        } else if (value instanceof Boolean) {
            if (refType) output.write(1);
            writeBoolean(output, (Boolean) value);
        } else if (value instanceof Number) {
            if (refType) output.write(0);
            writeNumber(output, (Number) value);
        } else if (value instanceof String) {
            // writeUTF has a 16-bit length, so strings over 65535 encoded bytes go as long
            // strings: marker 12, a 4-byte length, then the UTF-8 bytes. A string of 70000 ASCII
            // characters takes this path.
            if (utfLength((String) value) > 65535) {
                final byte[] bytes = ((String) value).getBytes("UTF-8");
                if (refType) output.write(12);
                output.writeInt(bytes.length);
                output.write(bytes);
            } else {
                if (refType) output.write(2);
                writeString(output, (String) value);
            }
        } else if (value instanceof Date) {
            if (refType) output.write(11);
            // The date is written as milliseconds in a double, followed by a timezone short that
            // is always 0.
            writeDate(output, ((Date) value).getTime(), (short)0);
        } else if (value instanceof AmfUndefined) {
            if (refType) output.write(6);
        } else if (value instanceof Reference) {
            if (refType) output.write(7);
            writeReference(output, (Reference) value);
        } else {
            // Only values reaching this branch are numbered; numbers, booleans, strings and dates
            // never enter the table.
            final int index = refTabl == null ? -1 : refTabl.indexOf(4, value);

            if (index >= 0) {
                if (refType) output.write(7);
                writeReference(output, new Reference(index));
                return true;
            }

            if (refTabl != null) refTabl.add(4, value);

            if (value instanceof Collection) {
                if (refType) output.write(10);
                writeCollection(output, (Collection) value, refTabl, converter);
            } else if (value instanceof Map) {
                if (refType) output.write(3);
                writeObject(output, (Map) value, refTabl, converter);
            } else if (value instanceof Object[]) {
                if (refType) output.write(10);
                writeArray(output, (Object[]) value, refTabl, converter);
            } else if (value instanceof ClassObject) {
                if (refType) output.write(16);
                writeClassObject(output, (ClassObject) value, refTabl, converter);
            } else if (value instanceof Document) {
                if (refType) output.write(15);
                writeXml(output, (Document) value);
            } else if (converter != null) {
                final ClassObject classObject = converter.toClassObject(value);
                if (refType) output.write(16);
                writeClassObject(output, classObject, refTabl, converter);
            } else {
                throw new IOException("Unsupported type: " + value.getClass().getName());
            }
        }

        return true;
    }

    public static final void writeBoolean(final DataOutput bbuf, final Boolean boole)
            throws IOException
    {
        bbuf.write(boole ? 1 : 0);
    }

    public static final void writeNumber(final DataOutput bbuf, final Number number) throws IOException
    {
        bbuf.writeDouble(number.doubleValue());
    }

    public static final void writeDate(final DataOutput bbuf, final long time,
            final short timezoneOffset)
        throws IOException
    {
        bbuf.writeDouble(time);
        bbuf.writeShort(timezoneOffset);
    }

    public static final void writeString(final DataOutput bbuf, final String utf) throws IOException
    {
        bbuf.writeUTF(utf);
    }

    public static final void writeArray(final DataOutput bbuf, final Object[] array,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        bbuf.writeInt(array.length);
        for (final Object object : array) writeValue(bbuf, object, refTabl, converter);
    }

    public static final void writeCollection(final DataOutput bbuf, final Collection collec,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        bbuf.writeInt(collec.size());
        for (final Object object : collec) writeValue(bbuf, object, refTabl, converter);
    }

    public static final void writeObject(final DataOutput bbuf, final Map<String, Object> map,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        // Keys are written bare with writeUTF and values with their markers; the end bytes read as
        // an empty key followed by 9.
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            writeString(bbuf, entry.getKey());
            writeValue(bbuf, entry.getValue(), refTabl, converter);
        }

        bbuf.write(0); // 0x00 0x00 0x09 = object end marker
        bbuf.write(0);
        bbuf.write(9);
    }

    public static final void writeEcmaArray(final DataOutput bbuf, final Map<String, Object> map,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        // This method writes its own marker 8, so callers write none. The count covers only the
        // map's entries, not the extra length entry.
        bbuf.write(8);
        bbuf.writeInt(map.size());

        final Set<Map.Entry<String, Object>> entrySet = map.entrySet();
        for (final Map.Entry<String, Object> entry : entrySet) {
            writeString(bbuf, entry.getKey());
            writeValue(bbuf, entry.getValue(), refTabl, converter);
        }
        // A non-empty map gets one more entry, "length", set to the entry count plus one, so two
        // entries add length 3, written as the number 3.0.
        if (entrySet.size() > 0) {
            writeString(bbuf, "length");
            writeValue(bbuf, entrySet.size() + 1, refTabl, converter);
        }

        bbuf.write(0); // 0x00 0x00 0x09 = array end marker
        bbuf.write(0);
        bbuf.write(9);
    }

    public static final void writeClassObject(final DataOutput bbuf, final ClassObject object,
            final ReferenceTable refTabl, final Converter converter)
        throws IOException
    {
        // The class name goes as a bare string, followed by the same property list and end marker
        // as an anonymous object.
        writeString(bbuf, object.className);
        writeObject(bbuf, object.properties, refTabl, converter);
    }

    public static final void writeReference(final DataOutput bbuf, final Reference reference)
            throws IOException
    {
        // writeShort keeps only the low 16 bits of the index.
        bbuf.writeShort(reference.index);
    }

    public static final void writeXml(final DataOutput output, final Document xml) throws IOException
    {
        final StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(writer));
        } catch (final TransformerException e) {
            throw new IOException(e);
        }
        writeString(output, writer.toString());
    }

    /**
     * Counts bytes as writeUTF encodes them: 1 for U+0001..U+007F, 2 up to U+07FF including
     * U+0000, and 3 above that, so "aé" gives 3.
     */
    private static int utfLength(final String s)
    {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            n += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
        }
        return n;
    }

    private AmfEncoder() { }

}
