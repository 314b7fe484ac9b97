/*
 * Converts STUN messages between Message objects and big-endian bytes. Reading runs readMessage,
 * readTransactionID, readAttributes, readAttributeObject and readAddress in that order, and each
 * attribute value is wrapped in its own LimitedInputStream sized by its declared length. Writing
 * runs writeMessage, writeTransactionID, writeAttributeObject and writeAddress, and puts a zero in
 * the length field that only the byte-array overload patches afterwards. Both directions pass
 * XOR_MAPPED_ADDRESS through Stun.xor, so callers always see and supply plain addresses. The three
 * type helpers share one bit layout for packing class and method.
 */
package com.quanoria.uv.nat.stun.support;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.IOUtils;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.uv.nat.stun.core.Attribute;
import com.quanoria.uv.nat.stun.core.Stun;
import com.quanoria.uv.nat.stun.core.TransactionID;
import com.quanoria.uv.nat.stun.core.attribute.Address;
import com.quanoria.uv.nat.stun.core.attribute.ErrorCode;
import com.quanoria.uv.nat.stun.core.attribute.UnknownAttributes;
import com.quanoria.uv.nat.stun.event.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

public final class Codec {

	/**
	 * The header is a 2-byte type, a 2-byte length, a 4-byte magic cookie and a 12-byte
	 * transaction ID; the length field counts only the bytes after these 20.
	 */
	private static final int MESSAGE_HEADER_LENGTH = 20;

	private Codec() {
	}

	/**
	 * Gives a buffer-size estimate without measuring the attributes: 20 bytes for a bare header,
	 * otherwise 548. A message whose attributes need more than that exceeds the estimate.
	 */
	public static int guessMessageLength(Message message) {
		return (message.attributes.length == 0) ? MESSAGE_HEADER_LENGTH : Stun.RECOMMENDED_MAX_MESSAGE_SIZE;
	}

	// class bits C0 and C1 sit at bits 4 and 8 of the message type,
	// the method bits fill the remaining positions
	public static int getMessageClass(int type) {
		// Example: type 0x0101 gives c0 = 0 and c1 = 1, so the class is 2 (SUCCESS_RESPONSE).
		final int c0 = (type >> 4) & 1;
		final int c1 = (type >> 8) & 1;
		return (c1 << 1) + (c0 << 0);
	}

	/**
	 * Drops bits 4 and 8 and closes the gaps. Example: 0x0101 gives m1 = 1, m2 = 0 and m3 = 0, so
	 * the method is 1 (BINDING).
	 */
	public static int getMessageMethod(int type) {
		final int m1 = type & 0xf;
		final int m2 = (type >> 5) & 7;
		final int m3 = (type >> 9) & 0x1f;
		return (m3 << 7) + (m2 << 4) + (m1 << 0);
	}

	/**
	 * Inverse of the two readers above. Example: class 3 with method 1 gives (1<<8) + (1<<4) + 1 =
	 * 0x0111.
	 */
	public static int getMessageType(int clazz, int method) {
		final int c0 = (clazz >> 0) & 1;
		final int c1 = (clazz >> 1) & 1;
		final int m1 = (method >> 0) & 0xf;
		final int m2 = (method >> 4) & 7;
		final int m3 = (method >> 7) & 0x1f;
		return (m3 << 9) + (c1 << 8) + (m2 << 5) + (c0 << 4) + (m1 << 0);
	}

	public static Message readMessage(DatagramPacket packet) throws IOException {
		// Wraps only the packet's valid region, starting at its offset and running for its length,
		// rather than the whole backing array.
		return readMessage(new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength()));
	}

	//
	//	Message (20 bytes)
	//	0                   1                   2                   3
	//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|0 0|     STUN Message Type     |         Message Length        |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                         Magic Cookie                          |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                                                               |
	//	|                     Transaction ID (96 bits)                  |
	//	|                                                               |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//
	public static Message readMessage(InputStream in) throws IOException {
		final int type = IOUtils.readShortBE(in);
		// The length counts attribute bytes only. Zero leaves the attributes null, and the Message
		// constructor turns that into an empty array.
		final int length = IOUtils.readShortBE(in);
		final TransactionID tid = readTransactionID(in);
		// The limited stream caps attribute parsing at the declared length, so bytes after it in
		// the input are not taken as attributes.
		final Attribute[] attributes = (length > 0) ? readAttributes(new LimitedInputStream(in, length), tid) : null;
		return new Message(getMessageClass(type), getMessageMethod(type), tid, attributes);
	}

	// reads the magic cookie and the transaction id as two 64 bit values
	public static TransactionID readTransactionID(InputStream in) throws IOException {
		// The first long holds the magic cookie in its upper 32 bits and the first 32 ID bits in
		// its lower half. Stun.generateTransactionID builds the same layout.
		final long tidHigh = IOUtils.readLongBE(in);
		final long tidLow = IOUtils.readLongBE(in);
		return new TransactionID(tidHigh, tidLow);
	}

	//
	//	Attributes
	//	0                   1                   2                   3
	//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|         Type                  |            Length             |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                         Value                                 ....
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//
	public static Attribute[] readAttributes(InputStream in, TransactionID tid) throws IOException {
		final List<Attribute> attributes = new ArrayList<Attribute>();

		// Stops when fewer than 4 bytes remain, since that is too few for another type and length
		// header.
		while (in.available() >= 4) {
			final int type = IOUtils.readShortBE(in);
			final int length = IOUtils.readShortBE(in);
			// Each value gets its own view limited to its length. readAttributeObject drains
			// whatever it leaves unread.
			final Object value = readAttributeObject(new LimitedInputStream(in, length), type, tid);
			attributes.add(new Attribute(type, value));

			// padding to either a multiple of 4 bytes or the word boundary
			final int rem = length & 3;
			// Example: a value of length 5 gives rem 1, so 3 bytes are skipped and the next
			// attribute starts on a 4-byte boundary.
			if (rem > 0) {
				in.skip(4 - rem);
			}
		}

		// Attributes of unrecognised types are still kept, with a null value.
		return attributes.toArray(new Attribute[attributes.size()]);
	}

	public static Object readAttributeObject(InputStream in, int type, TransactionID tid) throws IOException {
		try {
			// The decoded value's type depends on the attribute: Address, Integer, String, byte[],
			// ErrorCode or UnknownAttributes. Types not listed fall through and return null.
			switch (type) {
				case Attribute.MAPPED_ADDRESS:
				case Attribute.RESPONSE_ADDRESS:
				case Attribute.SOURCE_ADDRESS:
				case Attribute.CHANGED_ADDRESS:
				case Attribute.ALTERNATE_SERVER:
				case Attribute.OTHER_ADDRESS:
				case Attribute.RESPONSE_ORIGIN:
					return readAddress(in);
				case Attribute.XOR_MAPPED_ADDRESS:
					// The address is un-XORed with the header's transaction ID, so the caller gets
					// the plain address.
					return Stun.xor(readAddress(in), tid);
				case Attribute.CHANGE_REQUEST:
					return IOUtils.readIntBE(in);
				case Attribute.USERNAME:
				case Attribute.REALM:
				case Attribute.SOFTWARE:
				case Attribute.NONCE:
					// The string spans the whole value, because the stream is limited to this
					// attribute's length.
					return IOUtils.readUTF8(in, in.available());
				case Attribute.MESSAGE_INTEGRITY:
					// MESSAGE_INTEGRITY holds a fixed 20-byte HMAC-SHA1.
					final byte[] hmacSHA1 = new byte[20];
					in.read(hmacSHA1);
					return hmacSHA1;
				case Attribute.ERROR_CODE:
					in.skip(2); // the class is read from the 3rd byte, the number from the 4th
					// Only the low 3 bits of the class byte count. Example: bytes 0x04 and 0x01
					// give 4 * 100 + 1 = 401.
					final int code = (in.read() & 7) * 100 + in.read();
					return new ErrorCode(code, IOUtils.readUTF8(in, in.available()));
				case Attribute.FINGERPRINT:
					return IOUtils.readIntBE(in);
				case Attribute.UNKNOWN_ATTRIBUTES:
					// The count is the remaining bytes divided by 2; an odd trailing byte is
					// drained by the finally block.
					final int[] types = new int[in.available() / 2];
					for (int i = 0; i < types.length; i++) {
						types[i] = IOUtils.readShortBE(in);
					}
					return new UnknownAttributes(types);
				default:
					break;
			}
		} finally {
			// Runs on every path, including unknown types and exceptions, so the outer stream is
			// left right after this value and ready for the padding skip.
			in.skip(in.available());
		}

		return null;
	}

	public static Address readAddress(InputStream in) throws IOException {
		//	Value
		//	0                   1                   2                   3
		//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|0 0 0 0 0 0 0 0|    Family     |           Port                |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                                                               |
		//	|                 Address (32 bits or 128 bits)                 |
		//	|                                                               |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		final int family;

		in.skip(1); // first byte is unused
		family = in.read(); // family = 0x01 indicates IPv4, family = 0x02 indicates IPv6
		final int port = IOUtils.readShortBE(in);
		// Family 1 reads a 4-byte IPv4 address; any other family value is read as a 16-byte IPv6
		// address.
		final byte[] ip = new byte[(family == 1) ? 4 : 16];
		in.read(ip);
		return new Address(ip, port);
	}

	//
	//	Message (20 bytes)
	//	0                   1                   2                   3
	//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|0 0|     STUN Message Type     |         Message Length        |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                         Magic Cookie                          |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//	|                                                               |
	//	|                     Transaction ID (96 bits)                  |
	//	|                                                               |
	//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	//
	public static int writeMessage(byte[] buffer, int offset, Message message) throws IOException {
		// Writes straight into the caller's buffer, starting at offset.
		final ByteArrayOutputStream bais = new ByteArrayOutputStream(buffer, offset);
		writeMessage(bais, message);
		// getWritten counts the header plus the attributes. The length field at offset+2 gets that
		// total minus 20: for example, 32 bytes written gives a length of 12.
		final int length = bais.getWritten();

		// update message length		
		IOUtils.writeShortBE(buffer, offset + 2, length - 20);

		return length;
	}

	public static void writeMessage(OutputStream out, Message message) throws IOException {
		IOUtils.writeShortBE(out, getMessageType(message.clazz, message.method));
		// Placeholder length. The stream overload leaves it at zero; only the byte-array overload
		// rewrites it.
		IOUtils.writeShortBE(out, 0);
		writeTransactionID(out, message.transaction);

		if (message.attributes == null || message.attributes.length == 0) {
			return;
		}

		// Only the type is written here. writeAttributeObject writes the length and then the
		// value.
		for (Attribute attribute : message.attributes) {
			IOUtils.writeShortBE(out, attribute.type);
			writeAttributeObject(out, attribute.type, attribute.value, message.transaction);
		}
	}

	public static void writeTransactionID(OutputStream out, TransactionID tid) throws IOException {
		// Writes the cookie from the constant, not from the upper half of high. The 96-bit ID
		// follows as the low 32 bits of high and then both halves of low.
		IOUtils.writeIntBE(out, Stun.MAGIC_COOKIE);
		IOUtils.writeIntBE(out, (int) (tid.high & 0xffffffff));
		IOUtils.writeIntBE(out, (int) ((tid.low >> 32) & 0xffffffff));
		IOUtils.writeIntBE(out, (int) (tid.low & 0xffffffff));
	}

	public static void writeAttributeObject(OutputStream out, int type, Object object, TransactionID tid) throws IOException {
		// Each case writes its own 2-byte length before the value and adds any padding the value
		// needs.
		switch (type) {
			case Attribute.MAPPED_ADDRESS:
			case Attribute.RESPONSE_ADDRESS:
			case Attribute.SOURCE_ADDRESS:
			case Attribute.CHANGED_ADDRESS:
			case Attribute.ALTERNATE_SERVER:
			case Attribute.OTHER_ADDRESS:
			case Attribute.RESPONSE_ORIGIN: {
				final Address value = (Address) object;
				// An IPv4 value is 8 bytes (1 reserved, 1 family, 2 port, 4 address); an IPv6
				// value is 20 bytes.
				IOUtils.writeShortBE(out, (value.ip.length == 4) ? 8 : 20);
				writeAddress(out, value);
			}
				break;
			case Attribute.XOR_MAPPED_ADDRESS: {
				// The XOR is applied here, so callers store the plain address in the attribute.
				final Address value = Stun.xor((Address) object, tid);
				IOUtils.writeShortBE(out, (value.ip.length == 4) ? 8 : 20);
				writeAddress(out, value);
			}
				break;
			case Attribute.CHANGE_REQUEST:
			case Attribute.FINGERPRINT: {
				// The value must be an Integer. Four bytes already fill a word, so no padding is
				// needed.
				final int value = ((Integer) object).intValue();
				IOUtils.writeShortBE(out, 4);
				IOUtils.writeIntBE(out, value);
			}
				break;
			case Attribute.USERNAME:
			case Attribute.REALM:
			case Attribute.SOFTWARE:
			case Attribute.NONCE: {
				final String value = (String) object;
				// The length is counted in UTF-8 bytes, not characters. Example: "héllo" is 6
				// bytes, so rem is 2 and two zero bytes follow, while the length field stays 6.
				final int length = IOUtils.calculateUTF8ByteLength(value);
				IOUtils.writeShortBE(out, length);
				IOUtils.writeUTF8(out, value);
				final int rem = length & 3;
				if (rem > 0) {
					for (int i = 0, n = 4 - rem; i < n; i++) {
						out.write(0);
					}
				}
			}
				break;
			case Attribute.ERROR_CODE:
				break;
			case Attribute.UNKNOWN_ATTRIBUTES: {
				final int[] value = (int[]) object;
				// The length field is 2n and does not count the pad. Example: 3 types give a
				// length of 6, and one zero short makes 8 bytes on the wire.
				IOUtils.writeShortBE(out, 2 * value.length);
				for (int i = 0; i < value.length; i++) {
					IOUtils.writeShortBE(out, value[i]);
				}
				if ((value.length & 1) != 0) {
					IOUtils.writeShortBE(out, 0);
				}
			}
				break;
			case Attribute.MESSAGE_INTEGRITY: {
				final byte[] value = (byte[]) object;
				// SHA1
				IOUtils.writeShortBE(out, 20);
				out.write(value);
			}
				break;
			default:
				System.out.println("ALARMAAA");
				break;

		}
	}

	public static void writeAddress(OutputStream out, Address address) throws IOException {
		//	Value
		//	0                   1                   2                   3
		//	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|0 0 0 0 0 0 0 0|    Family     |           Port                |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		//	|                                                               |
		//	|                 Address (32 bits or 128 bits)                 |
		//	|                                                               |
		//	+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		out.write(0);
		// The family code comes from the array size: 4 bytes give 1 (IPv4), any other size gives
		// 2.
		out.write((address.ip.length == 4) ? 1 : 2);
		IOUtils.writeShortBE(out, address.port);
		out.write(address.ip);
	}

}
