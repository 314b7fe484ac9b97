/*
 * Exercises RtspClient's plain RTP paths against external peers. One test receives H.264 and PCMA
 * that ffmpeg sends, set up from the SDP ffmpeg writes. Another sends camera and microphone frames
 * to ffmpeg, which copies them into a Matroska file. A third reserves UDP ports, finds their
 * public addresses through the project's STUN server and carries a PLAY from the GStreamer server.
 * Each test polls until its peer is ready and releases the client and stops the peer process in
 * finally blocks.
 */
package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.TestSupport;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.client.rtsp.support.Presentation;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.nat.StunServerUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plain RTP through RtspClient, no RTSP in the media path: play from an SDP that ffmpeg writes,
 * publish to loopback addresses for ffmpeg, and a UnicastUdpTransport checked by the project's
 * STUN server for a PLAY from GStreamer.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class PlainRtpTest {

	/**
	 * Holds ffmpeg's inputs and outputs, the SDP files and ffmpeg's log for each test.
	 */
	@TempDir
	Path dir;

	/** Counts media data per codec, keeps the H.264 NAL units and notes the end of the session. */
	static final class CountingVideo implements IVideo {
		/**
		 * Concurrent collections, because the test thread polls them while media callbacks add to
		 * them.
		 */
		final Map<Integer, Integer> counts = new ConcurrentHashMap<>();
		final List<byte[]> nalUnits = new CopyOnWriteArrayList<>();
		/**
		 * Counted down by release, which the test waits for after teardown to see the session end.
		 */
		final CountDownLatch released = new CountDownLatch(1);

		@Override
		public void onPlay(final MediaTrackInfo[] tracks) {
		}

		@Override
		public void onMediaData(final MediaTrackInfo track, final MediaData data) {
			counts.merge(track.codec, 1, Integer::sum);
			if (track.codec == Video.H264) {
				final ByteArray b = MediaDataFactory.getMediaDataPayload(data);
				// The H.264 payload is a run of NAL units, each after a big-endian 4-byte length;
				// a 10-byte unit moves off forward by 14.
				for (int off = b.offset, size; off < b.offset + b.length; off += 4 + size) {
					size = IOUtils.readIntBE(b.array, off);
					nalUnits.add(Arrays.copyOfRange(b.array, off + 4, off + 4 + size));
				}
			}
		}

		@Override
		public void onTeardown() {
		}

		@Override
		public void release() {
			released.countDown();
		}

		/**
		 * Needs more than three frames of each codec, so a stray packet or two is not enough.
		 */
		boolean both() {
			return counts.getOrDefault(Video.H264, 0) > 3 && counts.getOrDefault(Audio.PCMA, 0) > 3;
		}
	}

	/**
	 * ffmpeg sends H.264 and PCMA in datagrams of its default size (1472 bytes, for a 1500-byte
	 * MTU) and writes the SDP: every H.264 NAL unit that arrives, key frames of several datagrams
	 * among them, is one that ffmpeg sent, byte for byte.
	 */
	@Test
	void playsH264AndPcmaFromAnSdpFfmpegWrote() throws Exception {
		// The NAL units ffmpeg encoded, kept so that each received unit can be matched byte for
		// byte against one of them.
		final List<byte[]> sent = TestSupport.nalUnits(TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "6",
				"-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "10", "-f", "h264", "sent.h264"));
		final int video = TestSupport.freeUdpPort(1), audio = TestSupport.freeUdpPort(1);
		final Path sdp = dir.resolve("in.sdp");
		// Two -re flags pace both inputs at native rate, so media flows for about six seconds
		// while the client sets up; -sdp_file writes the description the client reads.
		final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin",
				"-re", "-i", "sent.h264", "-re", "-f", "lavfi", "-i", "sine=f=440:sample_rate=8000",
				"-t", "6", "-map", "0:v", "-c:v", "copy", "-f", "rtp", "rtp://127.0.0.1:" + video, "-t", "6", "-map", "1:a", "-c:a", "pcm_alaw",
				"-f", "rtp", "rtp://127.0.0.1:" + audio, "-sdp_file", sdp.toString())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("ffmpeg.log").toFile()).start();
		final RtspClient client = new RtspClient(null);
		final CountingVideo sink = new CountingVideo();
		try {
			// The SDP file can exist before it is fully written, so the wait lasts until the audio
			// media line is present.
			await("the SDP", () -> Files.exists(sdp) && read(sdp).contains("m=audio"));
			final RtpPlaySession session = client.createRtpPlaySession(Presentation.create(sdp.toUri().toString(), read(sdp)));
			session.setup();
			session.play(sink);
			// A NAL unit longer than 1472 bytes cannot fit in one datagram, so seeing one shows
			// that a key frame split over several packets was put back together.
			await("H.264 and PCMA media data with a key frame", () -> sink.both() && sink.nalUnits.stream().anyMatch(n -> n.length > 1472));
			session.teardown();
			// The latch is counted down only by the sink's release, so this shows teardown ended
			// the session.
			assertTrue(sink.released.await(5, TimeUnit.SECONDS));
		} finally {
			client.release();
			ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
		for (final byte[] nal : sink.nalUnits) {
			assertTrue(sent.stream().anyMatch(n -> Arrays.equals(n, nal)), "a NAL unit of " + nal.length + " bytes that ffmpeg did not send");
		}
	}

	@Test
	void publishesH264AndPcmaToFfmpeg() throws Exception {
		// MediaSource.h264 splits frames at access unit delimiters, so aud=1 is needed; with no
		// B-frames the decode order is the presentation order, and keyint 25 gives one key frame
		// per second.
		final MediaSource camera = MediaSource.h264(TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "1",
				"-c:v", "libx264", "-preset", "ultrafast", "-x264-params", "aud=1:bframes=0:keyint=25", "-pix_fmt", "yuv420p", "-f", "h264", "v.h264"));
		final MediaSource microphone = MediaSource.alaw(TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "sine=f=440:sample_rate=8000", "-t", "1",
				"-c:a", "pcm_alaw", "-f", "alaw", "a.alaw"));

		final RtspClient client = new RtspClient(null);
		try {
			// to ffmpeg, which reads the SDP the session offers
			final RtpRecordSession record = client.createRtpRecordSession();
			final int video = TestSupport.freeUdpPort(1), audio = TestSupport.freeUdpPort(1);
			record.attachCamera(Video.H264, camera.codecConfig, new InetSocketAddress("127.0.0.1", video), camera);
			record.attachAudio(Audio.PCMA, null, new InetSocketAddress("127.0.0.1", audio), microphone);
			final Path sdp = dir.resolve("out.sdp"), mkv = dir.resolve("out.mkv");
			// The session's presentation is written as the SDP that tells ffmpeg the codecs and
			// ports to receive on.
			Files.writeString(sdp, record.getPresentation().toString());
			final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-protocol_whitelist",
					"file,udp,rtp", "-i", sdp.toString(), "-c", "copy", mkv.toString())
					.redirectErrorStream(true).redirectOutput(dir.resolve("ffmpeg.log").toFile()).start();
			try {
				// ffmpeg must bind its receive ports before sending starts; datagrams sent to an
				// unbound port are dropped, and the first key frame with them.
				await("ffmpeg's RTP ports", () -> bound(video) && bound(audio));
				record.setup();
				record.setup(); // again: each device keeps its one listener, now feeding the new sessions
				record.record();
				// Long.MAX_VALUE as the limit delivers every frame of both sources.
				MediaSource.feed(Long.MAX_VALUE, camera, microphone);
				record.teardown(); // RTCP BYE on both streams ends ffmpeg's input
				// A plain destroy comes before any forced one, giving ffmpeg a chance to finish
				// the file; the assertion then requires that it exits within ten more seconds.
				if (!ffmpeg.waitFor(5, TimeUnit.SECONDS)) {
					ffmpeg.destroy();
				}
				assertTrue(ffmpeg.waitFor(10, TimeUnit.SECONDS));
			} finally {
				ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
			// ffprobe must report one H.264 stream at 160x120 and one A-law stream; ffmpeg's log
			// serves as the failure message.
			assertEquals("h264,160,120\npcm_alaw", TestSupport.ffprobe(mkv, "-show_entries", "stream=codec_name,width,height",
					"-of", "csv=p=0"), read(dir.resolve("ffmpeg.log")));
			// Each device still has exactly one listener after the two setups.
			assertEquals(1, camera.cameraListeners.size());
			assertEquals(1, microphone.microphoneListeners.size());

			// the addresses a caller may publish to: multicast groups and, for receivers on this host, loopback
			final RtpRecordSession rules = client.createRtpRecordSession();
			assertThrows(IllegalArgumentException.class, () -> rules.attachAudio(Audio.PCMA, null, new InetSocketAddress("192.0.2.1", 5004), microphone));
			assertTrue(rules.attachAudio(Audio.PCMA, null, new InetSocketAddress("239.1.2.3", 5004), microphone));
		} finally {
			client.release();
		}
	}

	@Test
	void unicastUdpTransportFindsPublicPortsWithStunAndCarriesAPlay() throws Exception {
		final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
		final StunServerUdpDatagramAcceptor stun = new StunServerUdpDatagramAcceptor(new UdpDatagramAcceptor("stun"));
		stun.setServer(new StunServerUdpDatagramAcceptor.StunServer());
		final int stunPort = TestSupport.freeUdpPort(1);
		final InetSocketAddress stunAddress = new InetSocketAddress("127.0.0.1", stunPort);
		stun.start(stunAddress, dispatcher, null);
		final RtspClient client = new RtspClient(null);
		try (GstRtspServer server = GstRtspServer.start()) {
			// without STUN servers: an even block of consecutive ports, all bound
			final UnicastUdpTransport plain = client.createUnicastUdpTransport(4);
			final int base = plain.getRtpPort();
			// The RTP port is even, so the port after it, which is odd, is free for RTCP.
			assertEquals(0, base & 1);
			assertNull(plain.getPublicAddresses());
			for (int i = 0; i < 4; i++) {
				assertTrue(bound(base + i), "port " + (base + i));
			}
			plain.release();

			// with the project's STUN server: each local port's public address, here the same port
			final UnicastUdpTransport transport = client.createUnicastUdpTransport(4, stunAddress);
			final int rtpPort = transport.getRtpPort();
			final InetSocketAddress[] found = transport.getPublicAddresses();
			assertNotNull(found);
			final int[] ports = Arrays.stream(found).mapToInt(InetSocketAddress::getPort).toArray();
			// On loopback nothing translates addresses, so each public port the STUN server
			// reports equals its local port.
			assertArrayEquals(new int[] { rtpPort, rtpPort + 1, rtpPort + 2, rtpPort + 3 }, ports);

			client.connect(server.url("/test"));
			final RtspPlaySession session = client.createPlaySession(client.describe());
			final RtspClientTest.RecordingVideo sink = new RtspClientTest.RecordingVideo();
			// Both tracks' SETUP requests must get 200 over the STUN-checked transport; the
			// server's output serves as the failure message.
			assertArrayEquals(new int[] { 200, 200 }, session.setup(transport), server.output());
			session.play(sink);
			await("media on both tracks", () -> sink.count(0) > 3 && sink.count(1) > 3);
			session.teardown();
			transport.release();
		} finally {
			client.release();
			stun.release();
			dispatcher.shutdown();
		}
	}

	private static String read(final Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			// A missing or unreadable file reads as empty, so a caller that is polling keeps
			// waiting.
			return "";
		}
	}

	/** True when some socket holds the UDP port. */
	private static boolean bound(final int port) {
		// Binding succeeds only when no socket holds the port, and the socket is closed at once to
		// leave it free; any exception counts as the port being held.
		try (DatagramSocket s = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	private static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		RtspClientTest.await(what, condition);
	}
}
