package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.client.rtsp.support.Presentation;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.nat.StunServerUdpDatagramAcceptor;
import com.quanoria.uv.net.udp.UdpDatagramAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
 * publish to loopback addresses for ffmpeg and for the project's own RtpPlaySession, and a
 * UnicastUdpTransport checked by the project's STUN server for a PLAY from GStreamer.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class PlainRtpTest {

	@TempDir
	Path dir;

	/** Counts media data per codec and notes the end of the session. */
	static final class CountingVideo implements IVideo {
		final Map<Integer, Integer> counts = new ConcurrentHashMap<>();
		final CountDownLatch released = new CountDownLatch(1);

		@Override
		public void onPlay(final MediaTrackInfo[] tracks) {
		}

		@Override
		public void onMediaData(final MediaTrackInfo track, final MediaData data) {
			counts.merge(track.codec, 1, Integer::sum);
		}

		@Override
		public void onTeardown() {
		}

		@Override
		public void release() {
			released.countDown();
		}

		boolean both() {
			return counts.getOrDefault(Video.H264, 0) > 3 && counts.getOrDefault(Audio.PCMA, 0) > 3;
		}
	}

	@Test
	void playsH264AndPcmaFromAnSdpFfmpegWrote() throws Exception {
		final int video = RtspClientTest.freeRtpPort(), audio = RtspClientTest.freeRtpPort();
		final Path sdp = dir.resolve("in.sdp");
		final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin",
				"-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-re", "-f", "lavfi", "-i", "sine=f=440:sample_rate=8000",
				"-t", "6", "-map", "0:v", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "10",
				"-f", "rtp", "rtp://127.0.0.1:" + video, "-t", "6", "-map", "1:a", "-c:a", "pcm_alaw",
				"-f", "rtp", "rtp://127.0.0.1:" + audio, "-sdp_file", sdp.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("ffmpeg.log").toFile()).start();
		final RtspClient client = new RtspClient(null);
		try {
			await("the SDP", () -> Files.exists(sdp) && read(sdp).contains("m=audio"));
			final RtpPlaySession session = client.createRtpPlaySession(Presentation.create(sdp.toUri().toString(), read(sdp)));
			final CountingVideo sink = new CountingVideo();
			session.setup();
			session.play(sink);
			await("H.264 and PCMA media data", sink::both);
			session.teardown();
			assertTrue(sink.released.await(5, TimeUnit.SECONDS));
		} finally {
			client.release();
			ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void publishesH264AndPcmaToFfmpegAndToRtpPlaySession() throws Exception {
		run("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "1", "-c:v", "libx264", "-preset", "ultrafast",
				"-x264-params", "aud=1:bframes=0:keyint=25", "-pix_fmt", "yuv420p", "-f", "h264", "v.h264");
		run("ffmpeg", "-f", "lavfi", "-i", "sine=f=440:sample_rate=8000", "-t", "1", "-c:a", "pcm_alaw", "-f", "alaw", "a.alaw");
		final Source camera = h264(Files.readAllBytes(dir.resolve("v.h264")));
		final Source microphone = alaw(Files.readAllBytes(dir.resolve("a.alaw")));

		final RtspClient client = new RtspClient(null);
		try {
			// to ffmpeg, which reads the SDP the session offers
			final RtpRecordSession record = publisher(client, camera, microphone);
			final Path sdp = dir.resolve("out.sdp"), mkv = dir.resolve("out.mkv");
			Files.writeString(sdp, record.getPresentation().toString());
			final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin", "-protocol_whitelist",
					"file,udp,rtp", "-i", sdp.toString(), "-c", "copy", mkv.toString())
					.redirectErrorStream(true).redirectOutput(dir.resolve("ffmpeg.log").toFile()).start();
			try {
				await("ffmpeg's RTP ports", () -> bound(camera.address.getPort()) && bound(microphone.address.getPort()));
				record.setup();
				record.record();
				feed(camera, microphone);
				record.teardown(); // RTCP BYE on both streams ends ffmpeg's input
				if (!ffmpeg.waitFor(5, TimeUnit.SECONDS)) {
					ffmpeg.destroy();
				}
				assertTrue(ffmpeg.waitFor(10, TimeUnit.SECONDS));
			} finally {
				ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
			assertEquals("h264,160,120\npcm_alaw", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
					"-of", "csv=p=0", mkv.toString()), read(dir.resolve("ffmpeg.log")));

			// to the project's own RtpPlaySession
			final Source camera2 = camera.copy(), microphone2 = microphone.copy();
			final RtpRecordSession record2 = publisher(client, camera2, microphone2);
			final RtpPlaySession play = client.createRtpPlaySession(Presentation.create(null, record2.getPresentation().toString()));
			final CountingVideo sink = new CountingVideo();
			play.setup();
			play.play(sink);
			record2.setup();
			record2.record();
			feed(camera2, microphone2);
			await("H.264 and PCMA media data", sink::both);
			record2.teardown();
			play.teardown();

			// the addresses a caller may publish to: multicast groups and, for receivers on this host, loopback
			final RtpRecordSession record3 = client.createRtpRecordSession();
			assertThrows(IllegalArgumentException.class, () -> record3.attachAudio(Audio.PCMA, null, new InetSocketAddress("192.0.2.1", 5004), microphone));
			assertTrue(record3.attachAudio(Audio.PCMA, null, new InetSocketAddress("239.1.2.3", 5004), microphone));
		} finally {
			client.release();
		}
	}

	@Test
	void unicastUdpTransportFindsPublicPortsWithStunAndCarriesAPlay() throws Exception {
		final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
		final StunServerUdpDatagramAcceptor stun = new StunServerUdpDatagramAcceptor(new UdpDatagramAcceptor("stun"));
		stun.setServer(new StunServerUdpDatagramAcceptor.StunServer());
		final int stunPort = RtspClientTest.freeRtpPort();
		final InetSocketAddress stunAddress = new InetSocketAddress("127.0.0.1", stunPort);
		stun.start(stunAddress, dispatcher, null);
		final RtspClient client = new RtspClient(null);
		try (GstRtspServer server = GstRtspServer.start()) {
			// without STUN servers: an even block of consecutive ports, all bound
			final UnicastUdpTransport plain = client.createUnicastUdpTransport(4);
			final int base = plain.getRtpPort();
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
			assertArrayEquals(new int[] { rtpPort, rtpPort + 1, rtpPort + 2, rtpPort + 3 }, ports);

			client.connect(server.url("/test"));
			final RtspPlaySession session = client.createPlaySession(client.describe());
			final RtspClientTest.RecordingVideo sink = new RtspClientTest.RecordingVideo();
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

	// --- publishing ---

	private static RtpRecordSession publisher(final RtspClient client, final Source camera, final Source microphone) throws Exception {
		final RtpRecordSession record = client.createRtpRecordSession();
		camera.address = new InetSocketAddress("127.0.0.1", RtspClientTest.freeRtpPort());
		microphone.address = new InetSocketAddress("127.0.0.1", RtspClientTest.freeRtpPort());
		record.attachCamera(Video.H264, camera.codecConfig, camera.address, camera);
		record.attachAudio(Audio.PCMA, null, microphone.address, microphone);
		return record;
	}

	/** A camera or microphone the caller implements, playing frames read from a file. */
	private static final class Source implements ICamera, IMicrophone {
		final byte[] codecConfig;
		final List<MediaData> frames;
		final List<ICamera.IListener> cameraListeners = new CopyOnWriteArrayList<>();
		final List<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArrayList<>();
		InetSocketAddress address;

		Source(final byte[] codecConfig, final List<MediaData> frames) {
			this.codecConfig = codecConfig;
			this.frames = frames;
		}

		Source copy() {
			return new Source(codecConfig, frames);
		}

		@Override
		public void addListener(final ICamera.IListener listener) {
			cameraListeners.add(listener);
		}

		@Override
		public void addListener(final IMicrophone.IListener listener) {
			microphoneListeners.add(listener);
		}
	}

	/** Hands out both sources' frames in timestamp order, in real time. */
	private static void feed(final Source camera, final Source microphone) throws InterruptedException {
		final List<MediaData> all = new ArrayList<>(camera.frames);
		all.addAll(microphone.frames);
		all.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
		final long start = System.nanoTime();
		for (final MediaData frame : all) {
			final long wait = frame.timestamp - (System.nanoTime() - start) / 1_000_000;
			if (wait > 0) {
				Thread.sleep(wait);
			}
			if (camera.frames.contains(frame)) {
				camera.cameraListeners.forEach(l -> l.onVideoData(frame));
			} else {
				microphone.microphoneListeners.forEach(l -> l.onAudioData(frame));
			}
		}
		Thread.sleep(300);
	}

	/** H.264 Annex B with access unit delimiters: access units of 4-byte length-prefixed NAL units, 25 fps. */
	private static Source h264(final byte[] b) {
		final List<MediaData> frames = new ArrayList<>();
		final ByteArrayOutputStream au = new ByteArrayOutputStream();
		byte[] sps = null, pps = null;
		final List<Integer> starts = new ArrayList<>();
		for (int i = 0; i + 3 <= b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				starts.add(i + 3);
			}
		}
		starts.add(b.length + 3);
		for (int n = 0; n + 1 < starts.size(); n++) {
			int end = starts.get(n + 1) - 3;
			while (end > starts.get(n) && b[end - 1] == 0) {
				end--;
			}
			final byte[] nal = Arrays.copyOfRange(b, starts.get(n), end);
			final int type = nal[0] & 0x1f;
			if (type == 9 && au.size() > 0) {
				frames.add(frame(frames.size() * 40L, au.toByteArray()));
				au.reset();
			}
			sps = type == 7 ? nal : sps;
			pps = type == 8 ? nal : pps;
			if (type != 9) {
				au.writeBytes(new byte[] { (byte) (nal.length >> 24), (byte) (nal.length >> 16), (byte) (nal.length >> 8), (byte) nal.length });
				au.writeBytes(nal);
			}
		}
		frames.add(frame(frames.size() * 40L, au.toByteArray()));
		return new Source(Video.getH264CodecConfig(sps, pps), frames);
	}

	/** A-law at 8 kHz: 20 ms frames of 160 bytes. */
	private static Source alaw(final byte[] samples) {
		final List<MediaData> frames = new ArrayList<>();
		for (int i = 0; i + 160 <= samples.length; i += 160) {
			frames.add(frame(i / 8, Arrays.copyOfRange(samples, i, i + 160)));
		}
		return new Source(null, frames);
	}

	private static MediaData frame(final long timestamp, final byte[] data) {
		return MediaDataFactory.create((int) timestamp, timestamp, 0, new ByteArray(data));
	}

	// --- processes, files and ports ---

	private String run(final String... command) throws Exception {
		final List<String> c = new ArrayList<>(List.of(command));
		if (command[0].equals("ffmpeg")) {
			c.addAll(1, List.of("-hide_banner", "-loglevel", "error", "-nostdin", "-y"));
		}
		final Process p = new ProcessBuilder(c).directory(dir.toFile()).redirectErrorStream(true).start();
		final String output = new String(p.getInputStream().readAllBytes()).trim();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0, output);
		return output;
	}

	private static String read(final Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/** True when some socket holds the UDP port. */
	private static boolean bound(final int port) {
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
