package com.quanoria.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
		final String longText = "q".repeat(40000);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("hello");
		out.writeUTF(longText);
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
		assertEquals(data.length, ins.getPosition());

		final File file = new File(dir, "three");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		try (FileRandomAccessInputStream fin = new FileRandomAccessInputStream(file)) {
			assertEquals(3, fin.read(new byte[8], 0, 8));
			assertEquals(-1, fin.read());
			assertEquals(3, fin.getPosition());
			assertEquals(-1, fin.read(new byte[8], 0, 8));
			assertEquals(3, fin.getPosition());
		}
	}
}
