/*
 * Splits real baseline JPEGs into RFC 2435 RTP packets by hand, feeds them to the Motion JPEG
 * depacketizer from PayloadFactory, and decodes the rebuilt frames with javax.imageio to compare
 * pixels. The nested Jpeg parser pulls the quantization tables, size, sampling type and
 * entropy-coded scan out of a file, and its packets method fragments the scan, with the tables
 * either in-band or implied by a Q value. One depacketizer instance receives, in order, a frame
 * missing a fragment, a complete frame with in-band tables and a Q 50 frame, so the frame count
 * after each step shows which ones it emitted.
 */
package com.quanoria.uv.rtp.payload;

import com.quanoria.TestSupport;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.rtp.IPayloadDepacketizer;
import com.quanoria.uv.rtp.event.RtpPacket;
import com.quanoria.uv.rtp.support.Codec;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;
import com.quanoria.io.ByteArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * RTP packets made per RFC 2435 from real baseline JPEGs go through the depacketizer that
 * PayloadFactory picks for Motion JPEG; javax.imageio must read the rebuilt frames with the
 * same pixels as the originals.
 */
class JpegPayloadDepacketizerRfc2435Test {

	/** The parts of a baseline JPEG that RFC 2435 carries. */
	private static final class Jpeg {
		/**
		 * type holds the RFC 2435 type: 0 for 4:2:2 sampling and 1 for anything else.
		 */
		int width, height, type;
		/**
		 * Quantization tables in file order, 64 bytes each without their precision and id byte, as
		 * RFC 2435 carries them.
		 */
		final ByteArrayOutputStream tables = new ByteArrayOutputStream();
		byte[] scan;

		Jpeg(byte[] b) {
			// Starts after the 2-byte SOI and walks the marker segments: 0xFF, a marker byte and a
			// 16-bit length that counts itself but not the marker. Segments other than DQT, SOF0
			// and SOS are skipped by that length. The input must reach an SOS, and the scan is
			// taken to end at a final 2-byte EOI.
			int i = 2;
			while (true) {
				int marker = b[i + 1] & 0xFF;
				int len = IOUtils.readShortBE(b, i + 2) & 0xFFFF;
				if (marker == 0xDB) { // DQT: 8-bit tables
					// Each 8-bit table takes 65 bytes, a precision and id byte and then 64 values,
					// so a DQT holding two tables has length 2 + 130 = 132.
					for (int t = i + 4; t < i + 2 + len; t += 65)
						tables.write(b, t + 1, 64);
				} else if (marker == 0xC0) { // SOF0
					// SOF0 holds precision at offset 4, height and width at 5 and 7, the component
					// count at 9, and the first component's id and sampling byte at 10 and 11.
					height = IOUtils.readShortBE(b, i + 5) & 0xFFFF;
					width = IOUtils.readShortBE(b, i + 7) & 0xFFFF;
					// 0x21 means luma sampled 2 by 1, which is 4:2:2; the 4:2:0 output from ffmpeg
					// has 0x22 and so becomes type 1.
					type = (b[i + 11] & 0xFF) == 0x21 ? 0 : 1;
				} else if (marker == 0xDA) { // SOS: scan data up to EOI
					scan = java.util.Arrays.copyOfRange(b, i + 2 + len, b.length - 2);
					return;
				}
				i += 2 + len;
			}
		}

		/** RTP packets of one frame, with the tables in-band (Q 255) or by Q 1..99. */
		List<RtpPacket> packets(int q, int seq, int fragmentSize) {
			List<RtpPacket> packets = new ArrayList<>();
			for (int offset = 0; offset < scan.length; offset += fragmentSize) {
				int n = Math.min(fragmentSize, scan.length - offset);
				byte[] tableBytes = tables.toByteArray();
				// Only the first fragment carries tables, and only when q is 128 or more: a 4-byte
				// table header plus the tables. Example: two 64-byte tables give qtLen 132.
				int qtLen = offset == 0 && q >= 128 ? 4 + tableBytes.length : 0;
				byte[] p = new byte[12 + 8 + qtLen + n];
				// The marker is set only on the last fragment; every packet gets payload type 26
				// and the same 90 kHz timestamp, and seq rises by one per fragment.
				IOUtils.writeLongBE(p, 0, RtpPacket.header(0, offset + n == scan.length ? 1 : 0, 26, seq++, 90000L));
				IOUtils.writeIntBE(p, 8, 0x1234);
				// The offset fills the low 24 bits after a zero type-specific byte, so it must
				// stay below 2^24.
				IOUtils.writeIntBE(p, 12, offset); // type-specific 0, fragment offset
				p[16] = (byte) type;
				p[17] = (byte) q;
				// Width and height go in 8-pixel units, so 64x48 becomes 8 and 6.
				p[18] = (byte) (width / 8);
				p[19] = (byte) (height / 8);
				if (qtLen > 0) {
					// Bytes 20 and 21 (MBZ and precision) stay zero from the new array; the length
					// at 22 counts only the table bytes.
					IOUtils.writeShortBE(p, 22, tableBytes.length); // MBZ 0, precision 0, length
					System.arraycopy(tableBytes, 0, p, 24, tableBytes.length);
				}
				System.arraycopy(scan, offset, p, 20 + qtLen, n);
				// Parsing the built bytes through Codec gives the RtpPacket form that the
				// depacketizer takes.
				packets.add(Codec.readRtpPacket(p, 0, p.length));
			}
			return packets;
		}
	}

	private static void assertSamePixels(BufferedImage expected, byte[] frame) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
		assertNotNull(image, "javax.imageio reads the frame");
		assertEquals(expected.getWidth(), image.getWidth());
		assertEquals(expected.getHeight(), image.getHeight());
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				assertEquals(expected.getRGB(x, y), image.getRGB(x, y), "pixel " + x + "," + y);
	}

	@Test
	@Timeout(30)
	void rebuildsFramesThatImageIoReads(@TempDir Path dir) throws Exception {
		// a baseline 4:2:0 JPEG with the standard Huffman tables, from ffmpeg
		byte[] ffmpegJpeg = TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=1",
			"-frames:v", "1", "-pix_fmt", "yuvj420p", "-huffman", "default", "f.jpg");
		BufferedImage original = ImageIO.read(new ByteArrayInputStream(ffmpegJpeg));

		// a JPEG whose tables are the Annex K ones of Q 50 (quality 0.5), from javax.imageio
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.5f);
		ByteArrayOutputStream q50 = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream os = new MemoryCacheImageOutputStream(q50)) {
			writer.setOutput(os);
			writer.write(null, new IIOImage(original, null, null), param);
		}
		writer.dispose();
		// The Q 50 frame is checked against a decode of javax.imageio's own output rather than the
		// ffmpeg original, because requantizing changes the pixels.
		BufferedImage originalQ50 = ImageIO.read(new ByteArrayInputStream(q50.toByteArray()));

		IPayloadDepacketizer depacketizer = PayloadFactory.createPayloadDepacketizer(
			new MediaTrackInfo(0, MediaTrackInfo.VIDEO, 19984816, null), 26, "JPEG", 90000, null);
		List<MediaData> frames = new ArrayList<>();
		IPayloadDepacketizer.ICallback callback = (timestamp, mediaData) -> frames.add(mediaData);

		Jpeg jpeg = new Jpeg(ffmpegJpeg);
		// tables in the first packet; a frame with a lost fragment is dropped
		List<RtpPacket> lossy = jpeg.packets(255, 0, 300);
		// Removing the second fragment leaves a gap in the fragment offsets; the scan must exceed
		// 300 bytes for that packet to exist.
		lossy.remove(1);
		for (RtpPacket packet : lossy)
			depacketizer.process(0, 0, 0, packet, callback);
		// No frame may come out of the incomplete set, even though its last packet carries the
		// marker.
		assertEquals(0, frames.size());
		// A complete copy of the same frame, with a fresh sequence range, must produce exactly one
		// MediaData.
		for (RtpPacket packet : jpeg.packets(255, 100, 300))
			depacketizer.process(0, 0, 0, packet, callback);
		assertEquals(1, frames.size());
		// The track's codec value becomes the tag of each output frame.
		assertEquals(19984816, frames.get(0).tag());
		assertSamePixels(original, bytes(frames.get(0)));

		// tables made from Q
		for (RtpPacket packet : new Jpeg(q50.toByteArray()).packets(50, 200, 500))
			depacketizer.process(0, 0, 0, packet, callback);
		assertEquals(2, frames.size());
		assertSamePixels(originalQ50, bytes(frames.get(1)));
	}

	private static byte[] bytes(MediaData mediaData) {
		ByteArray b = MediaDataFactory.getMediaDataPayload(mediaData);
		// Copies only the payload region, which may sit at an offset inside a larger array.
		return java.util.Arrays.copyOfRange(b.array, b.offset, b.offset + b.length);
	}
}
