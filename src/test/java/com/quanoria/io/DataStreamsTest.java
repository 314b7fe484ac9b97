/*
 * Checks the package's own byte-array input streams by reading strings written with
 * DataOutputStream.writeUTF. The slice-backed stream is tested with a string split across slices,
 * an empty slice, a short readFully and a four-byte UTF-8 character. It also checks that the file
 * stream's position stays put at end of file.
 */
package com.quanoria.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * readUTF over DataOutput-written strings, and the file stream's position at end of file.
 */
class DataStreamsTest {

	@Test
	@Timeout(10)
	void readUtfAndEndOfFilePositions(@TempDir final File dir) throws Exception {
		// 40000 one-byte characters give a length prefix above 32767, so the two-byte length must
		// be read as unsigned.
		final String longText = "q".repeat(40000);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("hello");
		out.writeUTF(longText);
		// The trailing byte shows that each reader stops exactly at the end of the strings.
		out.writeByte(0x42);
		final byte[] data = bytes.toByteArray();

		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		assertEquals("hello", in.readUTF());
		assertEquals(longText, in.readUTF());
		assertEquals(0x42, in.readUnsignedByte());

		// Split inside the first string, so it spans two slices.
		final ByteArraysInputStream ins = new ByteArraysInputStream(new ByteArray[] {
			new ByteArray(data, 0, 4), new ByteArray(data, 4, data.length-4) });
		assertEquals("hello", ins.readUTF());
		assertEquals(longText, ins.readUTF());
		assertEquals(0x42, ins.readUnsignedByte());
		// The position counts bytes across both slices.
		assertEquals(data.length, ins.getPosition());

		final File file = new File(dir, "three");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		try (FileRandomAccessInputStream fin = new FileRandomAccessInputStream(file)) {
			assertEquals(3, fin.read(new byte[8], 0, 8));
			// After end of file, repeated reads keep returning -1 and leave the position at 3.
			assertEquals(-1, fin.read());
			assertEquals(3, fin.getPosition());
			assertEquals(-1, fin.read(new byte[8], 0, 8));
			assertEquals(3, fin.getPosition());
		}
	}

	@Test
	@Timeout(10)
	void slicesWithEmptyOnesAndShortReadFully() throws Exception {
		final byte[] data = { 1, 2, 3, 4 };
		// The middle slice has length 0 over a non-empty array, so its byte 9 must never be read.
		final ByteArraysInputStream in = new ByteArraysInputStream(new ByteArray[] {
			new ByteArray(data, 0, 2), new ByteArray(new byte[] { 9 }, 0, 0), new ByteArray(data, 2, 2) });
		assertEquals(1, in.read());
		assertEquals(2, in.read());
		assertEquals(3, in.read());
		assertEquals(3, in.getPosition());
		// One byte is left, so asking for two must fail rather than fill half the buffer.
		assertThrows(EOFException.class, () -> in.readFully(new byte[2]));
	}

	/**
	 * The separate thread lets the timeout fail the test even if readUTF never returns.
	 */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void readUtfOverFourByteCharacterKeepsPosition() throws Exception {
		// Standard UTF-8 for "a", U+1F600 and "b": 6 bytes, then one more byte.
		final byte[] data = { 0, 6, 'a', (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'b', 0x42 };
		final ByteArraysInputStream in = new ByteArraysInputStream(new ByteArray[] { new ByteArray(data) });
		// Only the consumed length is checked, 2 length bytes plus 6 data bytes, because standard
		// four-byte UTF-8 is not what writeUTF produces.
		in.readUTF();
		assertEquals(8, in.getPosition());
		assertEquals(0x42, in.readUnsignedByte());
	}
}
