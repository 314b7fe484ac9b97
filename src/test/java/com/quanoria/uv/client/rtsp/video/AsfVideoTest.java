package com.quanoria.uv.client.rtsp.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.TestSupport;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ASF over RTP (x-asf-pf): SdpTool puts the ASF header from the SDP (asfv1;base64,...) into the
 * track's codec config, AsfPayloadDepacketizer hands on the ASF data packets. No peer serves that
 * here, so an ASF file made by ffmpeg is cut into that header and its data packets.
 */
@Timeout(60)
class AsfVideoTest {

	@TempDir
	File dir;

	@Test
	void writesHeaderOnceThenDataPackets() throws Exception {
		byte[] asf = TestSupport.ffmpeg(dir.toPath(), "-f", "lavfi", "-i", "sine=d=0.5", "-f", "lavfi", "-i", "testsrc=s=64x48:r=10:d=0.5",
				"-c:a", "wmav2", "-c:v", "wmv2", "-f", "asf", "source.asf");
		ByteBuffer b = ByteBuffer.wrap(asf).order(ByteOrder.LITTLE_ENDIAN);
		int headerSize = (int) b.getLong(16);
		// The header as the SDP carries it: Header Object plus the 50-byte Data Object header.
		int dataStart = headerSize + 50;
		long dataSize = b.getLong(headerSize + 16);
		int packets = (int) b.getLong(headerSize + 40);
		int packetSize = (int) ((dataSize - 50) / packets);
		byte[] header = Arrays.copyOf(asf, dataStart);

		File file = new File(dir, "out.asf");
		AsfVideo video = new AsfVideo(file.getPath());
		MediaTrackInfo track = new MediaTrackInfo(0, MediaTrackInfo.STREAM, 50335747, header);
		MediaTrackInfo audio = new MediaTrackInfo(1, MediaTrackInfo.AUDIO, 3941121, new byte[] { 1 });
		video.onPlay(new MediaTrackInfo[] { track, audio });
		for (int i = 0; i < packets; i++) {
			video.onMediaData(audio, MediaDataFactory.create(0, new byte[] { 1, 2, 3 }));
			video.onMediaData(track, MediaDataFactory.create(i * 100, i * 100L, 50335747, new ByteArray(asf, dataStart + i * packetSize, packetSize)));
		}
		video.onTeardown();

		assertArrayEquals(Arrays.copyOf(asf, dataStart + packets * packetSize), Files.readAllBytes(file.toPath()));
		String probe = TestSupport.ffprobe(file.toPath(), "-count_packets", "-show_entries", "stream=codec_name,nb_read_packets", "-of", "csv=p=0");
		assertTrue(probe.contains("wmv2"), probe);
		assertTrue(probe.contains("wmav2"), probe);
	}

}
