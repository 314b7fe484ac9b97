/*
 * Decodes AMF3 values from a DataInput: read takes one marker byte, readMarked dispatches on it,
 * and arrays, maps and objects recurse back into read for each member. All readers share one
 * ReferenceTable, putting strings in table 2, traits in table 3 and other referenceable values in
 * table 1. Each entry must be added in the order its value appears in the input, or later
 * back-reference indices point at the wrong entry. Composite values are registered before their
 * members are read, so a member can refer back to its container. The Converter builds
 * externalizable instances and may replace decoded typed objects.
 */
package com.quanoria.uv.fformat.support.amf;

import com.quanoria.uv.fformat.support.amf2.AmfUndefined;
import com.quanoria.uv.fformat.support.amf2.ClassObject;
import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.ReferenceTable;
import com.quanoria.uv.fformat.support.amf2.UnknownType;
import com.quanoria.uv.fformat.support.io.ByteArray;
import com.quanoria.uv.fformat.support.io.DataReader;

import java.io.DataInput;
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
 * AMF3 decoder.
 * 
 */
public final class AmfDataInputDecoder {

	/**
	 * Key put into a trait's property map to mark the class as dynamic; readTypedObject treats it
	 * only as a flag and reads no sealed value for it.
	 */
	private static final String DYNAMIC_KEY = "__dynamic__";

	public static Object read(final DataInput din, final ReferenceTable refs, final Converter converter)
			throws IOException {
		// readByte is signed, so marker bytes 0x80 and above arrive negative and reach the default
		// case as an UnknownType.
		return readMarked(din, din.readByte(), refs, converter);
	}

	public static Object readMarked(final DataInput din, final int marker, final ReferenceTable refs,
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
				return readInteger(din);
			case 5: // number
				return readNumber(din);
			case 6: // string
				return readString(din, refs);
			case 8: // date
				return readDate(din, refs);
			case 9: // array
				return readArrayOrMap(din, refs, converter);
			case 10: // object
				return readObject(din, refs, converter);
			case 7: // XML document
				return readXmlDocument(din, refs);
			case 11: // XML
				return readString(din, refs);		// FF - XML document is just a String
			case 12: // byte array
				return readByteArray(din, refs);
			default:
				return new UnknownType(marker);
		}
	}

	public static Number readNumber(final DataInput din) throws IOException {
		final double nb = din.readDouble();
		// Integral doubles that fit in an int come back as Integer, e.g. 42.0 gives 42 while 42.5
		// or 3e10 stay Double; NaN fails the equality test and stays Double.
		if (nb == Math.round(nb) && nb >= Integer.MIN_VALUE && nb <= Integer.MAX_VALUE) {
			return (int) nb;
		}
		return nb;
	}

	/**
	 * Decodes the AMF3 variable-length 29-bit integer: each of up to three bytes gives 7 bits
	 * while its high bit is set, and a fourth byte gives all 8 bits.
	 */
	public static Integer readInteger(final DataInput din) throws IOException {
		int i = 0;
		// Masking with 0xff removes the sign readByte adds, so the continuation bit can be tested.
		int b = din.readByte() & 0xff;
		int integer = 0;
		while ((b & 0x80) != 0 && i < 3) {
			integer <<= 7;
			integer |= (b & 0x7F);
			b = din.readByte() & 0xff;
			i++;
		}
		if (i < 3) {
			integer <<= 7;
			integer |= b;
		} else {
			// Three continuation bytes leave 21 bits and this byte adds 8, making 29; e.g. FF FF
			// FF FF gives 0x1FFFFFFF, which the sign extension below turns into -1.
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
	public static String readString(final DataInput din, final ReferenceTable refs) throws IOException {
		final int x = readInteger(din);
		// Header 0x01 is a zero-length string; it is returned without entering the string table,
		// so it takes no reference index.
		if (x == 0x01) {
			return "";
		} else if ((x & 0x01) == 0) {
			// An even header is a back-reference, e.g. 0x04 yields entry 2 of the string table.
			return (String) refs.get(2, x >> 1);
		} else {
			final String s = DataReader.readUtf(din, x >> 1);
			refs.add(2, s);
			return s;
		}
	}

	/**
	 * Reads an AMF3 XMLDocument: like a string, but kept in the object reference table.
	 */
	private static Object readXmlDocument(final DataInput din, final ReferenceTable refs) throws IOException {
		// Unlike readString, header 0x01 is not special here: it reads zero bytes and still adds
		// an entry to the object table.
		final int x = readInteger(din);
		if ((x & 0x01) == 0) {
			return refs.get(1, x >> 1);
		}
		final String s = DataReader.readUtf(din, x >> 1);
		refs.add(1, s);
		return s;
	}

	public static Date readDate(final DataInput din, final ReferenceTable refs) throws IOException {
		final int x = readInteger(din);
		if ((x & 0x01) == 0) {
			return (Date) refs.get(1, x >> 1);
		}

		final Date date = new Date((long) din.readDouble());
		refs.add(1, date);
		return date;
	}

	/**
	 * Reads array or map object from AMF3 data input instance.
	 */
	public static Object readArrayOrMap(final DataInput din, final ReferenceTable refs, final Converter converter)
			throws IOException {
		final int x = readInteger(din);
		if ((x & 0x01) == 0) {
			return refs.get(1, x >> 1);
		}

		final int size = x >> 1;
		String key = readString(din, refs);
		// An empty first key means no named entries, so the value is a list of size items; any
		// other key starts name/value pairs ended by an empty key.
		if ("".equals(key)) {
			final List<Object> array = new LinkedList<Object>();
			refs.add(1, array);
			for (int i = 0; i < size; i++) {
				array.add(read(din, refs, converter));
			}
			return array;
		} else {
			final Map<String, Object> map = new HashMap<String, Object>();
			refs.add(1, map);
			do {
				final Object value = read(din, refs, converter);
				map.put(key, value);
				key = readString(din, refs);
			} while (!key.equals(""));
			// Dense items are stored under the keys "0", "1", and so on, overwriting any named
			// entry with the same text.
			for (int i = 0; i < size; i++) {
				map.put(String.valueOf(i), read(din, refs, converter));
			}
			return map;
		}
	}

	public static ByteArray readByteArray(final DataInput din, final ReferenceTable refs) throws IOException {
		final int x = readInteger(din);
		if ((x & 0x01) == 0) {
			return (ByteArray) refs.get(1, x >> 1);
		}
		final byte[] buf = new byte[x >> 1];
		din.readFully(buf);
		final ByteArray array = new ByteArray(buf);
		refs.add(1, array);
		return array;
	}

	/**
	 * Reads object from AMF3 data input.
	 * 
	 * @param din
	 *            is data input
	 * @return object
	 */
	public static Object readObject(final DataInput din, final ReferenceTable refs, final Converter converter)
			throws IOException {
		final int x = readInteger(din);
		if ((x & 0x01) == 0) {
			return refs.get(1, x >> 1);
		}

		// Bits after the reference bit: a 0 next means a trait reference; otherwise the traits are
		// inline, and the following bits flag externalizable, then dynamic, then give the sealed
		// count. E.g. 0x0B is an inline, non-externalizable, dynamic class with no sealed names.
		final int y = x >> 1;
		if ((y & 0x01) == 0) {
			final ClassObject cls = (ClassObject) refs.get(3, y >> 1);
			return readTypedObject(din, cls, refs, converter);
		}

		final int ny = y >> 1;
		if ((ny & 0x01) == 0) {
			final int k = ny >> 1;
			final boolean dynamic = (k & 0x01) != 0;
			final int sealedCount = k >> 1;
			final String className = readString(din, refs); // can be an empty string
			final Map<String, Object> properties = new LinkedHashMap<String, Object>();
			for (int i = 0; i < sealedCount; i++) {
				properties.put(readString(din, refs), "<>");
			}
			if (dynamic) {
				properties.put(AmfDataInputDecoder.DYNAMIC_KEY, "<>");
			}
			final ClassObject cls = new ClassObject(className, properties);
			refs.add(3, cls);
			return readTypedObject(din, cls, refs, converter);
		} else {
			final String alias = readString(din, refs);
			refs.add(3, alias); // externalizable traits: the alias (a trait reference to them is not read)
			final Externalizable externalizable = converter.newExternalizable(alias);
			refs.add(1, externalizable); // before its content, which may refer to it
			if (externalizable != null) {
				try {
					// AmfObjectInput needs an InputStream, so the DataInput must be one; the data are read from it unframed.
					externalizable.readExternal(new AmfObjectInput((InputStream) din, refs, converter));
				} catch (final ClassNotFoundException e) {
					throw new IOException(e.getMessage());
				}
			}
			return externalizable;
		}
	}

	public static Object readTypedObject(final DataInput din, final ClassObject cls, final ReferenceTable refs,
			final Converter converter) throws IOException {
		final ClassObject object = new ClassObject(cls.className);
		// Registered before its properties so members can refer back to it; the index is kept so
		// the converted result can replace this entry.
		final int index = refs.add(1, object);

		final boolean dynamic = cls.properties.containsKey(DYNAMIC_KEY);

		final Map<String, Object> properties = new LinkedHashMap<String, Object>();
		for (final String key : cls.properties.keySet()) {
			if (AmfDataInputDecoder.DYNAMIC_KEY.equals(key)) {
				continue;
			}
			final Object value = read(din, refs, converter);
			properties.put(key, value);
		}
		if (dynamic) {
			for (;;) {
				final String key = readString(din, refs);
				if ("".equals(key)) {
					break;
				}
				final Object value = read(din, refs, converter);
				properties.put(key, value);
			}
		}

		object.properties = properties;
		final Object result = (converter == null) ? object : converter.toObject(object);
		refs.put(1, index, result); // later references get the converted object
		return result;
	}

	private AmfDataInputDecoder() {
	}

}
