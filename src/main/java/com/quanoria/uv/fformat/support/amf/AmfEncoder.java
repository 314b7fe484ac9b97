/*
 * Encodes Java values as AMF3. writeValue picks a type marker from the runtime class and hands the
 * value to a writer for its kind; the container writers call writeValue again for every element,
 * property and map value. One ReferenceTable is shared across the whole call tree. Strings are
 * numbered under kind 6. Dates, arrays, collections, maps, byte arrays and objects share one
 * numbering under kind 5, and traits are numbered under kind 7, keyed by Java class. A value
 * already in its table is written as its index shifted left one bit; a new value is added first,
 * then written inline with the low bit set.
 */
package com.quanoria.uv.fformat.support.amf;

import com.quanoria.uv.fformat.support.amf2.AmfUndefined;
import com.quanoria.uv.fformat.support.amf2.ClassObject;
import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.ReferenceTable;
import com.quanoria.uv.fformat.support.io.ByteArray;
import com.quanoria.uv.fformat.support.io.DataReader;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * AMF3 encoder.
 * 
 */
public final class AmfEncoder {

	/**
	 * Byte 17 goes first, and the value that follows always carries its own marker.
	 */
	public static boolean writeTopLevel(DataOutput out, Object obj, final ReferenceTable refs, final Converter converter) throws IOException {
		out.write(17); // top level marker
		return writeValue(out, obj, true, refs, converter);
	}

	/**
	 * Writes a value, preceded by its type marker if requested.
	 * 
	 * @param out
	 * @param obj
	 * @param writeMarker
	 * @param refs
	 * @param converter
	 * @return
	 * @throws IOException
	 */
	public static boolean writeValue(DataOutput out, Object obj, final boolean writeMarker, final ReferenceTable refs,
			final Converter converter) throws IOException {
		if (obj == null) {
			if (writeMarker) {
				out.write(1);
			}
			return true;
		}

		// The integral boxes are tested before the general Number case, and every class not
		// matched by any test falls through to writeObject at the end.
		if (obj instanceof Boolean) {
			out.write(obj.equals(Boolean.TRUE) ? 3 : 2);
		} else if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Short) || (obj instanceof Byte)) {
			final Number integer = (Number) obj;
			final long si = integer.longValue();

			// Values in -268435456..268435455 fit a U29 and go as integers with marker 4, so 300
			// becomes 04 82 2C. Larger values such as 0x10000000 go as 8-byte doubles with marker
			// 5.
			if ((si > 0x0FFFFFFF) || (si < -0x10000000)) {
				// outside the 29-bit signed range of AMF3 integers
				if (writeMarker) {
					out.write(5);
				}
				writeNumber(out, integer);
			} else {
				if (writeMarker) {
					out.write(4);
				}
				writeU29Int(out, integer.intValue());
			}
		} else if (obj instanceof Number) {
			if (writeMarker) {
				out.write(5);
			}
			writeNumber(out, (Number) obj);
		} else if (obj instanceof String) {
			if (writeMarker) {
				out.write(6);
			}
			writeString(out, (String) obj, refs);
		} else if (obj instanceof Date) {
			if (writeMarker) {
				out.write(8);
			}
			writeDate(out, (Date) obj, refs);
		} else if (obj instanceof Collection) {
			// Collections, maps and Object arrays all use marker 9, the AMF3 array; a map becomes
			// an array with only an associative part.
			if (writeMarker) {
				out.write(9);
			}
			writeCollection(out, (Collection<?>) obj, refs, converter);
		} else if (obj instanceof Map) {
			if (writeMarker) {
				out.write(9);
			}
			writeMap(out, (Map<?, ?>) obj, refs, converter);
		} else if (obj instanceof Object[]) {
			if (writeMarker) {
				out.write(9);
			}
			writeArray(out, (Object[]) obj, refs, converter);
		} else if (obj instanceof ByteArray) {
			if (writeMarker) {
				out.write(12);
			}
			writeByteArray(out, (ByteArray) obj, refs);
		} else if (obj instanceof byte[]) {
			if (writeMarker) {
				out.write(12);
			}
			writeByteArray(out, new ByteArray((byte[]) obj), refs);
		} else if (obj instanceof org.w3c.dom.Document) {
			if (writeMarker) {
				out.write(11);
			}
			writeXml(out, (org.w3c.dom.Document) obj, refs);
		} else if (obj instanceof AmfUndefined) {
			if (writeMarker) {
				out.write(0);
			}
		} else {
			if (writeMarker) {
				out.write(10);
			}
			writeObject(out, obj, refs, converter);
		}
		return true;
	}

	/**
	 * Seven bits go in each byte, and a set high bit means another byte follows; the fourth byte
	 * carries a full 8 bits. Negative values always take the four-byte form, keeping the low 29
	 * bits of the two's complement, so -1 becomes FF FF FF FF. Bits above the 29th are masked off.
	 */
	public static void writeU29Int(final DataOutput out, final int i) throws IOException {
		if (i < 0) {
			out.write((byte) (((i >> 22) & 0x7F) | 0x80));
			out.write((byte) (((i >> 15) & 0x7F) | 0x80));
			out.write((byte) (((i >> 8) & 0x7F) | 0x80));
			out.write((byte) (i & 0xFF));
		} else if (i <= 0x7F) {
			out.write((byte) i);
		} else if (i <= 0x3FFF) {
			out.write((byte) (((i >> 7) & 0x7F) | 0x80));
			out.write((byte) (i & 0x7F));
		} else if (i <= 0x1FFFFF) {
			out.write((byte) (((i >> 14) & 0x7F) | 0x80));
			out.write((byte) (((i >> 7) & 0x7F) | 0x80));
			out.write((byte) (i & 0x7F));
		} else {
			// Here i is in 0x200000..0x1FFFFFFF, so 0x200000 gives 80 C0 80 00.
			out.write((byte) (((i >> 22) & 0x7F) | 0x80));
			out.write((byte) (((i >> 15) & 0x7F) | 0x80));
			out.write((byte) (((i >> 8) & 0x7F) | 0x80));
			out.write((byte) (i & 0xFF));
		}
	}

	public static void writeNumber(final DataOutput out, final Number number) throws IOException {
		out.writeDouble(number.doubleValue());
	}

	public static void writeString(DataOutput out, final String string, final ReferenceTable refs)
			throws IOException {
		if ("".equals(string)) {
			writeNull(out); // empty string has 0x01 marker just like NULL
			return;
		}

		// A repeated string writes only its index: index 3 becomes the byte 06. The empty string
		// never enters the table because the method returns before this lookup.
		final int index = refs.indexOf(6, string);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(6, string);

			// The length is the UTF-8 byte count, not the char count, so "é" (2 bytes) gives the
			// header 05.
			writeU29Int(out, (string.getBytes(StandardCharsets.UTF_8).length << 1) | 0x01);
			DataReader.writeUtf(out, string);
		}
	}

	public static void writeNull(DataOutput out) throws IOException {
		out.write(0x01);
	}

	public static void writeDate(DataOutput out, final Date date, final ReferenceTable refs) throws IOException {
		final int index = refs.indexOf(5, date);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(5, date);

			writeU29Int(out, 0x01); // the type date with the LSB set to 1
									// (indicating that this is value and not a
									// reference) on encode output
			out.writeDouble(date.getTime());
		}
	}

	/**
	 * Write Object as AMF3 array to AMF3 data output.
	 * 
	 * @param out
	 *            is AMF3 data output instance
	 * @param array
	 *            is array of objects
	 */
	public static void writeArray(DataOutput out, final Object[] array, final ReferenceTable refs, final Converter converter)
			throws IOException {
		// The array is added to the table before its elements are written, so a nested occurrence
		// of the same array can be found by indexOf and written as a reference.
		final int index = refs.indexOf(5, array);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(5, array);

			// Three elements give the header 07, then 01 for the empty associative part, then each
			// element with its own marker.
			writeU29Int(out, (array.length << 1) | 0x01); // positive

			// write associative portion first
			writeNull(out);

			// write dense portion
			for (final Object o : array) {
				writeValue(out, o, true, refs, converter);
			}
		}
	}

	public static void writeCollection(final DataOutput out, final Collection<?> coll, final ReferenceTable refs,
			final Converter converter) throws IOException {
		final int index = refs.indexOf(5, coll);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(5, coll);

			writeU29Int(out, (coll.size() << 1) | 0x01);

			// write associative portion first
			writeNull(out);

			// write dense portion
			for (final Object o : coll) {
				writeValue(out, o, true, refs, converter);
			}
		}
	}

	public static void writeMap(final DataOutput out, final Map<?, ?> map, final ReferenceTable refs, final Converter converter)
			throws IOException {
		final int index = refs.indexOf(5, map);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(5, map);

			// A header of 01 is a dense count of zero, so every entry goes in the associative
			// part, which the 01 after the loop closes.
			writeU29Int(out, 0x01); // no dense portion

			// write associative portion
			for (final Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys must be Strings; any other key throws ClassCastException here, after the
				// header and the earlier entries are already written.
				final String key = (String) entry.getKey();
				final Object val = entry.getValue();
				writeString(out, key, refs);
				writeValue(out, val, true, refs, converter);
			}
			writeNull(out);
		}
	}

	/**
	 * Write XML document to AMF3 data output.
	 */
	public static void writeXml(final DataOutput out, final org.w3c.dom.Document xml, final ReferenceTable refs)
			throws IOException {
		// The DOM is serialized with a default Transformer and sent as an ordinary string, so it
		// shares the string table; a transformer failure surfaces as IOException.
		final StringWriter writer = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(writer));
		} catch (final TransformerException e) {
			throw new IOException(e);
		}
		final String string = writer.toString();
		writeString(out, string, refs);
	}

	public static void writeByteArray(DataOutput out, final ByteArray ba, final ReferenceTable refs)
			throws IOException {
		final int index = refs.indexOf(5, ba);
		if (index >= 0) {
			writeU29Int(out, index << 1);
		} else {
			refs.add(5, ba);

			writeU29Int(out, (ba.length << 1) | 0x01);
			out.write(ba.data, ba.offset, ba.length);
		}
	}

	public static void writeObject(DataOutput out, final Object obj, final ReferenceTable refs, final Converter converter)
			throws IOException {
		final int i = refs.indexOf(5, obj);
		if (i >= 0) {
			writeU29Int(out, i << 1);
		} else {
			refs.add(5, obj);

			final boolean externalizable = (obj instanceof Externalizable);

			if (externalizable) {
				// Header 0x07 marks an inline object with inline traits flagged externalizable;
				// only the alias and whatever writeExternal produces follow, with no property
				// names.
				writeU29Int(out, 0x07);
				refs.add(7, obj.getClass()); // inline traits are numbered, externalizable ones too
				final String alias = converter.nameOf((Externalizable) obj);
				writeString(out, alias, refs); // this name is also stored in references

				// AmfObjectOutput needs an OutputStream, so the DataOutput must be one; the data go onto it unframed.
				((Externalizable) obj).writeExternal(new AmfObjectOutput((OutputStream) out, refs, converter));
			} else {
				final ClassObject object = converter.toClassObject(obj);

				ClassObject cls;

				final Object t = obj.getClass(); // class references are looked up by Java class

				final int x = refs.indexOf(7, t);
				if (x < 0) {
					// From the low bit up, the header flags an inline object, inline traits, not
					// externalizable and not dynamic, then gives the property count; two
					// properties give 0x23.
					writeU29Int(out, (object.properties.size() << 4) | 0x03); // inline object, inline sealed traits

					refs.add(7, t);

					cls = object;
					writeString(out, cls.className, refs); // may be empty string
					for (final String key : cls.properties.keySet()) {
						writeString(out, key, refs); // sealed properties now
					}
				} else {
					cls = object;
					// A traits reference sends no names, so the values below must follow the same
					// key order as when this class's traits were first written. Trait index 1
					// gives the header 0x05.
					writeU29Int(out, (x << 2) | 0x01);
				}

				// sealed properties values
				for (final String key : cls.properties.keySet()) {
					final Object value = cls.properties.get(key);
					writeValue(out, value, true, refs, converter);
				}
			}
		}
	}

	/**
	 * Constructor (utility class).
	 */
	private AmfEncoder() {
		// empty
	}

}
