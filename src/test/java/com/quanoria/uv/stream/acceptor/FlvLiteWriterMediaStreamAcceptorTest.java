/*
 * Sends hand-built FLV tag payloads through a DispatcherMediaStreamAcceptor into a
 * FlvLiteWriterMediaStreamAcceptor, releases it, and parses the written file with readTags. The
 * first test uses a single-thread executor and checks tag count, order and an extended timestamp.
 * It also asks ffprobe, through TestSupport, which packets it sees. The second test runs with no
 * executor and checks which packets are dropped, that writing nothing leaves no file, and that the
 * close listener gets the file path.
 */
package com.quanoria.uv.stream.acceptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.TestSupport;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FLV writer behind a dispatcher, fed with FLV-tagged MediaData built here; the file is read back
 * by hand and by ffprobe.
 */
@Timeout(30)
class FlvLiteWriterMediaStreamAcceptorTest {

	@TempDir
	File dir;

	/** A written tag: type, timestamp (with the extended byte), data. */
	record Tag(int type, long timestamp, byte[] data) {
	}

	/**
	 * Takes ints so byte values above 0x7F need no casts; each value is narrowed to its low 8
	 * bits.
	 */
	private static MediaData packet(long timestamp, int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return MediaDataFactory.create(0, timestamp, new ByteArray(b));
	}

	/**
	 * Parses the FLV header and every tag, asserting the fixed fields as it goes.
	 */
	private static List<Tag> readTags(File file) throws Exception {
		List<Tag> tags = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] header = new byte[9];
			in.readFully(header);
			// Signature, version 1, flags 5 for audio and video present, and header size 9.
			assertArrayEquals(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9 }, header);
			// PreviousTagSize0, which is always 0 before the first tag.
			assertEquals(0, in.readInt());
			while (in.available() > 0) {
				int type = in.readUnsignedByte();
				int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
				// The lower 24 timestamp bits come first and the next byte holds bits 24 to 31, so
				// 0x000010 with 0x01 gives 0x01000010.
				long timestamp = in.readUnsignedShort() << 8 | in.readUnsignedByte();
				timestamp |= (long) in.readUnsignedByte() << 24;
				assertEquals(0, in.readUnsignedShort() << 8 | in.readUnsignedByte(), "stream id");
				byte[] data = new byte[size];
				in.readFully(data);
				// Each tag is followed by its size, including the 11-byte tag header.
				assertEquals(11 + size, in.readInt(), "PreviousTagSize");
				tags.add(new Tag(type, timestamp, data));
			}
		}
		return tags;
	}

	@Test
	void writesTaggedAudioAndVideoInTimestampOrder() throws Exception {
		File file = new File(dir, "out.flv");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		IMediaStreamAcceptor acceptor = new DispatcherMediaStreamAcceptor(new FlvLiteWriterMediaStreamAcceptor(file, 4096), executor, true);
		// AVC sequence header, then key/inter frames every 40 ms and PCMA every 20 ms.
		acceptor.onVideoData(packet(0, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE0));
		// t runs from 0 to 180, giving ten audio tags and video at 0, 40, 80, 120 and 160.
		for (int t = 0; t < 200; t += 20) {
			if (t % 40 == 0) {
				// Packet type 1 with composition time 0, followed by one NAL unit with a 4-byte
				// length of 2.
				acceptor.onVideoData(packet(t, t == 0 ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 2, t == 0 ? 0x65 : 0x41, 0x88));
			}
			// 0x72 sets sound format 7, G.711 A-law.
			acceptor.onAudioData(packet(t, 0x72, 0xD5, 0xD5, 0xD5, 0xD5));
		}
		// Beyond 24 bits the timestamp's top byte goes to the extended field.
		acceptor.onVideoData(packet(0x01000010L, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x88));
		acceptor.release();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS), "release shuts the dispatcher down");

		List<Tag> tags = readTags(file);
		// The sequence header, five frames, ten audio tags and the late frame.
		assertEquals(1 + 5 + 10 + 1, tags.size());
		assertEquals(9, tags.get(0).type());
		assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE0 }, tags.get(0).data());
		// Index 2 is the audio tag at 0, which follows the sequence header and the key frame at 0.
		assertEquals(8, tags.get(2).type());
		assertEquals(0x72, tags.get(2).data()[0]);
		assertEquals(0x01000010L, tags.get(tags.size() - 1).timestamp());
		for (int i = 1; i < tags.size(); i++) {
			assertTrue(tags.get(i - 1).timestamp() <= tags.get(i).timestamp(), "timestamps ascend at tag " + i);
		}

		// ffprobe reads both streams and the same packet timestamps.
		String out = TestSupport.ffprobe(file.toPath(), "-show_entries", "packet=codec_type,pts", "-of", "csv=p=0");
		List<String> lines = Arrays.stream(out.split("\n")).map(String::trim).filter(s -> s.startsWith("video") || s.startsWith("audio")).toList();
		// ffprobe counts the five frames and the late one but not the sequence header.
		assertEquals(5 + 1, lines.stream().filter(s -> s.startsWith("video")).count(), out);
		assertEquals(10, lines.stream().filter(s -> s.startsWith("audio")).count(), out);
		assertTrue(lines.contains("audio,180"), out);
		// 16777232 is 0x01000010, so the extended timestamp byte was read.
		assertTrue(lines.contains("video,16777232"), out);
	}

	@Test
	void dropsEmptyCommandAndEndOfSequencePacketsAndWritesNoFileWithoutData() throws Exception {
		File file = new File(dir, "rules.flv");
		FlvLiteWriterMediaStreamAcceptor writer = new FlvLiteWriterMediaStreamAcceptor(file.getPath(), -1);
		// No executor is given to the dispatcher in this test.
		IMediaStreamAcceptor acceptor = new DispatcherMediaStreamAcceptor(writer, null, false);
		// An audio packet with no payload bytes.
		acceptor.onAudioData(MediaDataFactory.create(0, 0L, 0x72, new ByteArray(new byte[0])));
		acceptor.onVideoData(packet(0, 0x57, 0)); // frame type 5 (command)
		acceptor.onVideoData(packet(0, 0x17, 2, 0, 0, 0)); // AVC end of sequence
		acceptor.release();
		// All three packets were dropped, so no file is created.
		assertFalse(file.exists(), "nothing written, no file");

		writer = new FlvLiteWriterMediaStreamAcceptor(file.getPath(), -1);
		final List<String> closed = new ArrayList<>();
		writer.setListener(new FlvLiteWriterMediaStreamAcceptor.ListenerAdapter() {
			@Override
			public void onFileClose(String f) {
				closed.add(f);
			}
		});
		acceptor = new DispatcherMediaStreamAcceptor(writer, null, false);
		// A key frame, an end of sequence and an inter frame; only the two frames become tags,
		// with timestamps 10 and 30.
		acceptor.onVideoData(packet(10, 0x17, 1, 0, 0, 0, 0x65));
		acceptor.onVideoData(packet(20, 0x17, 2, 0, 0, 0));
		acceptor.onVideoData(packet(30, 0x27, 1, 0, 0, 0, 0x41));
		acceptor.release();
		// Release closes the file and reports its path exactly once.
		assertEquals(List.of(file.getPath()), closed);
		List<Tag> tags = readTags(file);
		assertEquals(2, tags.size());
		assertEquals(10, tags.get(0).timestamp());
		assertEquals(30, tags.get(1).timestamp());
	}

}
