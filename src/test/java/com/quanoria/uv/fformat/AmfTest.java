/*
 * Round-trips values through the AMF0 encoder in support.amf2 and the AMF3 encoder in support.amf.
 * Every decode goes through decodeBoth, which runs both the DataInput reader and the InputStream
 * reader on separate streams and requires each to consume every byte. Hand-written byte sequences
 * pin down marker handling, U29 integer limits, string and object reference tables, and
 * externalizable traits. ReflectiveConverter maps only the classes it was given, so a test class
 * that was not given to it must never be instantiated. Each encode and decode starts with a fresh
 * TableRegistry, so references resolve only within one value.
 */
package com.quanoria.uv.fformat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.quanoria.uv.fformat.support.amf.AmfEncoder;
import com.quanoria.uv.fformat.support.amf2.AmfReader;
import com.quanoria.uv.fformat.support.amf2.AmfStreamReader;
import com.quanoria.uv.fformat.support.amf2.AmfUndefined;
import com.quanoria.uv.fformat.support.amf2.ClassObject;
import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.DeepEquals;
import com.quanoria.uv.fformat.support.amf2.RecordSet;
import com.quanoria.uv.fformat.support.amf2.UnknownType;
import com.quanoria.uv.fformat.support.impl.ReflectiveConverter;
import com.quanoria.uv.fformat.support.impl.TableRegistry;
import com.quanoria.uv.fformat.support.io.ByteArray;

/**
 * AMF0 (support.amf2) and AMF3 (support.amf) encode/decode.
 */
@Timeout(10)
class AmfTest {

    /** A plain Java class, mapped by {@link ReflectiveConverter}. */
    public static final class Point {
        /**
         * Public fields and the public no-argument constructor are what the reflective mapping
         * reads and uses to build a Point.
         */
        public int    x;
        public String label;

        public Point() {}

        /**
         * Used only by the tests to build expected values.
         */
        Point(final int x, final String label) { this.x = x; this.label = label; }

        @Override
        public boolean equals(final Object o) {
            // Field equality lets DeepEquals match a decoded Point with the encoded one.
            return (o instanceof Point) && (((Point) o).x == x) && Objects.equals(((Point) o).label, label);
        }

        @Override
        public int hashCode() { return x; }
    }

    /** Counts its instances; not given to {@link #CONVERTER}, so data naming it must make none. */
    public static final class Counted implements Externalizable {
        /**
         * Static, so the count covers every construction in the test run;
         * reflectiveConverterMakesOnlyGivenClasses expects it to stay 0.
         */
        static int made;

        public Counted() { ++made; }

        @Override public void writeExternal(final ObjectOutput out) {}

        @Override public void readExternal(final ObjectInput in) {}
    }

    /** Writes an int, a string and an AMF value through the ObjectOutput it is given. */
    public static final class Ext implements Externalizable {
        /**
         * The three fields are written and read in the same order (int, UTF string, AMF value);
         * changing either side's order breaks amf3Externalizable's expected bytes.
         */
        int    number;
        String text;
        Object value;

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            out.writeInt(number); out.writeUTF(text); out.writeObject(value);
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            number = in.readInt(); text = in.readUTF(); value = in.readObject();
        }
    }

    /** ClassObject too: the AMF3 encoder writes a ClassObject as a typed object of that class. */
    private static final Converter CONVERTER = new ReflectiveConverter(Point.class, ClassObject.class, Ext.class);

    @Test
    void amf0RoundTrip() throws IOException {
        roundTrip(false);
    }

    @Test
    void amf3RoundTrip() throws IOException {
        roundTrip(true);
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, so the date is encoded before the
     * references that follow it.
     */
    private static void roundTrip(final boolean amf3) throws IOException {
        final List<Object> shared = new ArrayList<>(List.of(1, "x", new Object[] {2}));
        final Date date = new Date(1700000000123L);
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("date", date);          // AMF0 dates take no reference slot...
        value.put("shared", shared);
        value.put("again", shared);       // ...so this reference must still find the list
        value.put("dateAgain", date);
        value.put("int", 42);
        value.put("negative", -5);
        value.put("double", 1.5);
        // 3.0e9 is above the int range, so it has to stay a double in both formats.
        value.put("big", 3.0e9);
        value.put("text", "héllo wörld ✓");
        // Each "é" is two UTF-8 bytes, so 20000 of them make 40000 bytes, more than 32767.
        value.put("long", "é".repeat(20000)); // 40000 bytes: above a signed 16-bit length
        value.put("bool", true);
        value.put("null", null);
        value.put("undefined", AmfUndefined.INSTANCE);
        value.put("array", new Object[] {new Object[] {1, 2}, "y"});
        value.put("map", Map.of("k", "v"));
        value.put("typed", new ClassObject("Typed", Map.of("a", 1)));
        value.put("pojo", new Point(7, "p"));
        // The same Point instance twice, so the second occurrence is written as a reference.
        value.put("pojoAgain", value.get("pojo"));

        final byte[] bytes = encode(value, amf3);
        // The AMF3 encoding starts with the 0x11 switch marker, while the AMF0 encoding starts
        // with the object marker 0x03.
        assertEquals(amf3 ? 0x11 : 0x03, bytes[0] & 0xFF);
        for (final Object decoded : decodeBoth(bytes, CONVERTER)) {
            assertTrue(DeepEquals.deepEquals(value, decoded), () -> value + "\n" + decoded);
            final Map map = (Map) decoded;
            // Identity, not just equality: a reference must decode to the very list or Point
            // already read.
            assertSame(map.get("shared"), map.get("again"));
            assertInstanceOf(Point.class, map.get("pojo"));
            assertSame(map.get("pojo"), map.get("pojoAgain"));
        }
        // without a converter, typed objects stay ClassObjects
        for (final Object decoded : decodeBoth(bytes, null))
            assertEquals(CONVERTER.toClassObject(value.get("pojo")), ((Map) decoded).get("pojo"));
    }

    @Test
    void reflectiveConverterMakesOnlyGivenClasses() throws IOException {
        final ClassObject typed = new ClassObject(Counted.class.getName());
        // AMF0 typed object naming Counted: decoding with CONVERTER must leave it a ClassObject,
        // because Counted was not given to the converter.
        assertEquals(List.of(typed, typed), decodeBoth(encode(typed, false), CONVERTER));
        assertNull(CONVERTER.newExternalizable(Counted.class.getName()));
        assertEquals(0, Counted.made);
    }

    @Test
    void amf3Externalizable() throws IOException {
        final Ext ext = new Ext();
        ext.number = 5; ext.text = "t"; ext.value = new ArrayList<>(List.of("s"));
        final HexFormat hex = HexFormat.of();
        // object with inline externalizable traits, the alias, then the object's own bytes: int, UTF string, AMF3 value
        final String alias = hex.formatHex(encode(Ext.class.getName(), true)).substring(4);
        final String bytes = hex.formatHex(encode(ext, true));
        // 0x07 marks an inline object with inline externalizable traits; then come Ext's own
        // bytes: 5 as a four-byte int, "t" as a UTF string with a two-byte length, and a dense
        // array of one "s".
        assertEquals("110a07" + alias + "00000005" + "000174" + "0903" + "01" + "060373", bytes);

        // decoded in an array, before an object with inline traits {a}, one by trait reference 1 (0: the
        // externalizable traits) and a reference to object 2 (0: the array, 1: the externalizable object, 2: its list)
        final String after = "0a13" + "01" + "0361" + "0401" + "0a05" + "0402" + "0904";
        // 0x09 is an inline array of (9 >> 1) = 4 dense elements, and 01 ends its empty
        // associative part; substring(2) removes the object's own 0x11 prefix.
        final byte[] stream = hex.parseHex("11" + "0909" + "01" + bytes.substring(2) + after);
        for (final Object decoded : decodeBoth(stream, CONVERTER)) {
            final List<?> list = (List<?>) decoded;
            final Ext read = (Ext) list.get(0);
            assertEquals(List.of(5, "t", List.of("s")), List.of(read.number, read.text, read.value));
            assertEquals(List.of(new ClassObject("", Map.of("a", 1)), new ClassObject("", Map.of("a", 2))), list.subList(1, 3));
            // The fourth element refers back to the list read inside Ext, so reading the
            // externalizable body must have filled the object table.
            assertSame(read.value, list.get(3));
        }
    }

    @Test
    void amf0MarkerRules() throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        // An AMF0 number with no fractional part decodes to an Integer, while 2.5 stays a Double.
        out.write(0); out.writeDouble(2.0);                  // integral number -> Integer
        out.write(0); out.writeDouble(2.5);                  // -> Double
        out.write(new byte[] {1, 1, 1, 0, 4, 5, 13, 6});     // true, false, movie clip, null, unsupported, undefined
        // Marker 12 is the long string, whose length takes four bytes instead of two.
        out.write(12); out.writeInt(4); out.writeBytes("long");
        out.write(15); out.writeUTF("<a/>");                 // XML document
        // The expected list shows this ECMA array decoding to a map that also carries a "length"
        // entry.
        com.quanoria.uv.fformat.support.amf2.AmfEncoder.writeEcmaArray(out, Map.of("a", 1), null, null);
        out.write(14);                                       // record set
        final RecordSet rs = new RecordSet();
        rs.setServiceName("svc"); rs.setTotalCount(3); rs.setColumnNames(List.of("c"));
        com.quanoria.uv.fformat.support.amf2.AmfEncoder.writeObject(out, RecordSet.writeServerInfo(rs), null, null);
        // AMF0 marker 17 switches to AMF3 for one value: integer marker 4, then 0x81 0x00, which
        // is 1 * 128 + 0 = 128.
        out.write(new byte[] {17, 4, (byte) 0x81, 0});       // AMF3 integer 128
        out.write(0x20);                                     // unknown marker
        // The count and the value after it are left for readArray, which is called after the loop
        // of single reads.
        out.writeInt(1);                                     // array of 1 value, read by readArray
        com.quanoria.uv.fformat.support.amf2.AmfEncoder.writeValue(out, Map.of("a", 1), null, null);

        final List<Object> expected = Arrays.asList(2, 2.5, true, false, null, null, null, AmfUndefined.INSTANCE,
                "long", "<a/>", Map.of("a", 1, "length", 2));
        final byte[] bytes = buffer.toByteArray();
        final DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Reader 0 is AmfReader and reader 1 is AmfStreamReader, each on its own stream over the
        // same bytes and with a fresh reference table.
        for (int reader = 0; reader < 2; ++reader) {
            final TableRegistry refs = new TableRegistry();
            final List<Object> values = new ArrayList<>();
            // Three reads more than the expected list: the record set, the AMF3 integer and the
            // unknown marker.
            for (int i = 0; i < expected.size() + 3; ++i)
                values.add(reader == 0 ? AmfReader.read(din, refs, null) : AmfStreamReader.read(in, refs, null));

            assertTrue(DeepEquals.deepEquals(expected, values.subList(0, expected.size())), values::toString);
            assertInstanceOf(Double.class, values.get(1));
            final RecordSet read = (RecordSet) values.get(expected.size());
            assertEquals(List.of("svc", 3, List.of("c")), List.of(read.getServiceName(), read.getTotalCount(), read.getColumnNames()));
            assertEquals(128, values.get(expected.size() + 1));
            assertEquals(0x20, ((UnknownType) values.get(expected.size() + 2)).type);
            assertArrayEquals(new Object[] {Map.of("a", 1)},
                    reader == 0 ? AmfReader.readArray(din, refs, null) : AmfStreamReader.readArray(in, refs, null));
        }
        // Both streams must be empty, proving that no marker skipped or over-read any bytes.
        assertEquals(List.of(0, 0), List.of(din.available(), in.available()));
    }

    @Test
    void amf3MarkerRules() throws IOException {
        final HexFormat hex = HexFormat.of();
        // U29 integers: 1 to 4 bytes, 29-bit signed; outside that range a double
        assertEquals("11047f", hex.formatHex(encode(127, true)));
        assertEquals("11048100", hex.formatHex(encode(128, true)));
        assertEquals("1104bfffffff", hex.formatHex(encode(0x0FFFFFFF, true)));
        assertEquals("1104ffffffff", hex.formatHex(encode(-1, true)));
        // 0x10000000 is one past the U29 maximum, so it is written with the double marker 05 as
        // 2^28.
        assertEquals("1105" + "41b0000000000000", hex.formatHex(encode(0x10000000, true)));
        for (final int i : new int[] {127, 128, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x0FFFFFFF, -1, -0x10000000, 0x10000000})
            assertEquals(List.of(i, i), decodeBoth(encode(i, true), null));

        // strings: length in UTF-8 bytes, "" is 0x01, a repeated string is a reference
        assertEquals("110605c3a9", hex.formatHex(encode("é", true)));
        // The empty string is written inline as 01 and takes no slot in the string table, so the
        // second "é" refers back with index 0 (0600).
        assertEquals("11" + "0907" + "01" + "0601" + "0605c3a9" + "0600", hex.formatHex(encode(List.of("", "é", "é"), true)));
        assertEquals("1100", hex.formatHex(encode(AmfUndefined.INSTANCE, true)));
        assertEquals("1101", hex.formatHex(encode(null, true)));
        assertEquals("1102", hex.formatHex(encode(false, true)));
        assertEquals("1103", hex.formatHex(encode(true, true)));

        // object: inline object with inline sealed traits of 2 members, then class name, member names, values without 0x11
        final byte[] pojo = encode(new Point(300, "é"), true);
        assertEquals("110a23", hex.formatHex(pojo, 0, 3));
        final String members = hex.formatHex(pojo);
        // Member order is not fixed, so either order is accepted; 300 is 0x82 0x2C because 2 * 128
        // + 44 = 300.
        assertTrue(members.endsWith("04822c" + "0605c3a9") || members.endsWith("0605c3a9" + "04822c"), members);

        // byte array
        final byte[] bytes = encode(new byte[] {1, 2, 3}, true);
        // Byte array marker 0C, then (3 << 1) | 1 = 07, then the three bytes.
        assertEquals("110c07010203", hex.formatHex(bytes));
        for (final Object decoded : decodeBoth(bytes, null)) {
            final ByteArray ba = (ByteArray) decoded;
            assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(ba.data, ba.offset, ba.offset + ba.length));
        }
        // from a stream that hands over one byte per read call, then the value after it
        final byte[] twoValues = encode(Arrays.asList(new byte[] {1, 2, 3}, 4), true);
        // Hands over at most one byte per read call, so a reader that expects a whole block from a
        // single read would get a short byte array or lose its position.
        final InputStream slow = new FilterInputStream(new ByteArrayInputStream(twoValues)) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        final List<?> list = (List<?>) AmfStreamReader.read(slow, new TableRegistry(), null);
        assertArrayEquals(new byte[] {1, 2, 3}, ((ByteArray) list.get(0)).data);
        assertEquals(4, list.get(1));

        // marker 7 (XML document) is read as its text
        assertEquals(List.of("<a/>", "<a/>"), decodeBoth(new byte[] {17, 7, 9, '<', 'a', '/', '>'}, null));
    }

    /*
     * helpers
     */

    private static byte[] encode(final Object value, final boolean amf3) throws IOException {
        // The AMF3 path goes through writeTopLevel, which adds the 0x11 prefix the tests expect;
        // the AMF0 path writes the bare value.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        if (amf3)
            AmfEncoder.writeTopLevel(out, value, new TableRegistry(), CONVERTER);
        else
            com.quanoria.uv.fformat.support.amf2.AmfEncoder.writeValue(out, value, new TableRegistry(), CONVERTER);
        return buffer.toByteArray();
    }

    /** Decodes with the DataInput reader and with the InputStream reader; each must use up the bytes. */
    private static List<Object> decodeBoth(final byte[] bytes, final Converter converter) throws IOException {
        // Separate streams, so each reader's leftover bytes can be checked on its own.
        final ByteArrayInputStream in1 = new ByteArrayInputStream(bytes), in2 = new ByteArrayInputStream(bytes);
        final List<Object> result = Arrays.asList(
                AmfReader.read(new DataInputStream(in1), new TableRegistry(), converter),
                AmfStreamReader.read(in2, new TableRegistry(), converter));
        assertEquals(List.of(0, 0), List.of(in1.available(), in2.available()));
        return result;
    }

    @Test
    void amf3MixedArrayAndXmlDocument() throws IOException {
        // array with associative "k" -> "v", then 2 dense elements, then the top-level value ends
        final byte[] mixed = HexFormat.of().parseHex("11" + "0905" + "036b" + "060376" + "01" + "0401" + "0402");
        for (final Object decoded : decodeBoth(mixed, null))
            assertEquals(Map.of("k", "v", "0", 1, "1", 2), decoded);

        // dense array: XMLDocument "<a/>" (object table, not string table), "s", string reference 0 = "s"
        final byte[] xml = HexFormat.of().parseHex("11" + "0907" + "01" + "0709" + "3c612f3e" + "060373" + "0600");
        final DataInputStream din = new DataInputStream(new ByteArrayInputStream(xml));
        // Only AmfReader is run on this input.
        assertEquals(List.of("<a/>", "s", "s"), AmfReader.read(din, new TableRegistry(), null));
        assertEquals(0, din.available());
    }

    @Test
    void amf0LongStringAndXmlDocumentEncode() throws Exception {
        // 70000 one-byte characters exceed the 65535 limit of a two-byte length, forcing marker
        // 12.
        final String text = "x".repeat(70000); // more than 65535 bytes: long string
        final byte[] bytes = encode(text, false);
        assertEquals(12, bytes[0]);
        assertEquals(List.of(text, text), decodeBoth(bytes, null));

        final org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<a>b</a>".getBytes("UTF-8")));
        // A DOM Document encodes as an XML value in both formats and decodes to text containing
        // its serialization.
        for (final boolean amf3 : new boolean[] {false, true})
            for (final Object decoded : decodeBoth(encode(doc, amf3), null))
                assertTrue(((String) decoded).contains("<a>b</a>"), decoded::toString);
    }

    @Test
    void deepEqualsComparesEqualSubtreesSeparately() {
        // Two equal [1] subtrees on the left must not both be matched against the first [1] on the
        // right; [2] against [1] has to fail.
        assertFalse(DeepEquals.deepEquals(List.of(List.of(1), List.of(1)), List.of(List.of(1), List.of(2))));
        // Lists and Object arrays with the same elements count as equal.
        assertTrue(DeepEquals.deepEquals(List.of(List.of(1), List.of(2)), new Object[] {List.of(1), new Object[] {2}}));
    }
}
