package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.TestSupport;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.sdp.SdpMediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * RtspClient as a caller uses it, against Debian's GStreamer RTSP server on loopback.
 */
@Timeout(60)
class RtspClientTest {

	static GstRtspServer server;

	@BeforeAll
	static void start() throws Exception {
		server = GstRtspServer.start();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * An IVideo that records what the session hands it.
	 */
	static final class RecordingVideo implements IVideo {
		final List<MediaTrackInfo[]> plays = new CopyOnWriteArrayList<>();
		final Map<Integer, List<Long>> timestamps = new ConcurrentHashMap<>();
		final List<byte[]> frames = new CopyOnWriteArrayList<>();
		final List<String> ends = new CopyOnWriteArrayList<>();
		final CountDownLatch released = new CountDownLatch(1);

		@Override
		public void onPlay(final MediaTrackInfo[] tracks) {
			plays.add(tracks);
		}

		@Override
		public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception {
			timestamps.computeIfAbsent(track.id, k -> new CopyOnWriteArrayList<>()).add(data.timestamp);
			if (track.codec == Video.MJPG && frames.size() < 5) {
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				data.write(os, 0, data.size());
				frames.add(os.toByteArray());
			}
		}

		@Override
		public void onTeardown() {
			ends.add("teardown");
		}

		@Override
		public void release() {
			ends.add("release");
			released.countDown();
		}

		int count() {
			return timestamps.values().stream().mapToInt(List::size).sum();
		}

		int count(final int track) {
			return timestamps.getOrDefault(track, List.of()).size();
		}
	}

	static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@Test
	void connectAndDescribeListsMediaWithCodecClockRateAndControl() throws Exception {
		final RtspClient client = new RtspClient(null);
		try {
			client.connect(server.url("/test"));
			assertTrue(List.of(client.getSupportedOptions()).containsAll(List.of("DESCRIBE", "SETUP", "PLAY", "PAUSE", "TEARDOWN")));
			final IPresentation p = client.describe();
			assertEquals(2, p.getNumberOfMedia());
			final SdpMediaTrackInfo video = (SdpMediaTrackInfo)p.getMedia(0).getTrackInfo();
			final SdpMediaTrackInfo audio = (SdpMediaTrackInfo)p.getMedia(1).getTrackInfo();
			assertEquals(Video.H264, video.codec);
			assertEquals(90000, video.clockRate);
			assertEquals(Audio.PCMA, audio.codec);
			assertEquals(8000, audio.clockRate);
			assertEquals(server.url("/test/stream=0"), p.getMedia(0).getUri());
			assertEquals(server.url("/test/stream=1"), p.getMedia(1).getUri());
		} finally {
			client.release();
		}
	}

	/**
	 * Port 0 plays over RTSP interleaved TCP (setup()), a port number over UDP (setup(port)).
	 */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void playPauseResumeTeardownIntoVideo(final boolean udp) throws Exception {
		final RtspClient client = new RtspClient(null);
		try {
			client.connect(server.url("/test"));
			final IPresentation p = client.describe();
			final RtspPlaySession session = client.createPlaySession(p);
			final int[] codes = udp ? session.setup(TestSupport.freeUdpPort(1)) : session.setup();
			assertArrayEquals(new int[] {200, 200}, codes);

			final RecordingVideo video = new RecordingVideo();
			session.play(video);
			await("data on both tracks", () -> video.count(0) >= 10 && video.count(1) >= 5);
			assertEquals(1, video.plays.size());
			assertEquals(2, video.plays.get(0).length);
			for (final List<Long> ts : video.timestamps.values()) {
				final List<Long> copy = new ArrayList<>(ts);
				for (int i = 1; i < copy.size(); i++)
					assertTrue(copy.get(i) >= copy.get(i - 1), "timestamps rise: " + copy);
				assertTrue(copy.get(copy.size() - 1) > copy.get(0), "timestamps rise: " + copy);
			}

			assertTrue(session.pause());
			// Data already on its way may still come in; then none for a whole second.
			final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
			int count = -1;
			while (count != video.count()) {
				assertTrue(System.nanoTime() < end, "no data while paused");
				count = video.count();
				Thread.sleep(1000);
			}
			final int paused = count;

			session.resume();
			await("data after resume", () -> video.count() > paused + 5);

			session.teardown();
			assertTrue(video.released.await(5, TimeUnit.SECONDS));
			assertEquals(List.of("teardown", "release"), video.ends);
		} finally {
			client.release();
		}
	}

	/**
	 * "rtpDatagramMediaDataTimeout" (ms) sets how long a track may stay silent before the listener
	 * hears of it: 300 ms, not the default 3000, after a short stream ends.
	 */
	@Test
	void configuredMediaDataTimeoutReportsSilenceEarly() throws Exception {
		final RtspClient client = new RtspClient(Map.of("rtpDatagramMediaDataTimeout", 300));
		final CountDownLatch timedOut = new CountDownLatch(1);
		try (GstRtspServer shortServer = GstRtspServer.start("none", "/short=( videotestsrc is-live=true num-buffers=15 ! x264enc tune=zerolatency ! rtph264pay name=pay0 pt=96 )")) {
			client.connect(shortServer.url("/short"));
			final RtspPlaySession session = client.createPlaySession(client.describe());
			assertArrayEquals(new int[] {200}, session.setup());
			session.setListener(new PlaySession.ListenerAdapter() {
				@Override
				public void onMediaDataTimeout(final MediaTrackInfo track, final int timeout) {
					timedOut.countDown();
				}
			});
			final long start = System.nanoTime();
			session.play(new RecordingVideo());
			assertTrue(timedOut.await(10, TimeUnit.SECONDS));
			final long after = (System.nanoTime() - start) / 1000000;
			assertTrue(after < 2500, "reported " + after + " ms after PLAY of a 0.5 s stream");
			session.teardown();
		} finally {
			client.release();
		}
	}

	/**
	 * The first request gets a 401 challenge; the client answers it with the credentials given
	 * to connect or found in the URL. A wrong password fails.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"basic", "digest"})
	void authenticatesWithCredentialsInConnectOrUrl(final String auth) throws Exception {
		try (GstRtspServer authServer = GstRtspServer.start(auth)) {
			final RtspClient inConnect = new RtspClient(null);
			try {
				inConnect.connect(authServer.url("/test"), GstRtspServer.USER, GstRtspServer.PASSWORD);
				assertEquals(2, inConnect.describe().getNumberOfMedia());
			} finally {
				inConnect.release();
			}

			final RtspClient inUrl = new RtspClient(null);
			try {
				inUrl.connect("rtsp://user:pass@127.0.0.1:" + authServer.port + "/test");
				final RtspPlaySession session = inUrl.createPlaySession(inUrl.describe());
				assertArrayEquals(new int[] {200, 200}, session.setup());
				session.teardown();
			} finally {
				inUrl.release();
			}

			final RtspClient wrong = new RtspClient(null);
			try {
				final RtspMethodException e = assertThrows(RtspMethodException.class, () -> {
					wrong.connect(authServer.url("/test"), GstRtspServer.USER, "wrong");
					wrong.describe();
				});
				assertEquals(401, e.response.code.code);
			} finally {
				wrong.release();
			}
		}
	}

	/**
	 * The interceptor sees each request and response; a header it puts on an outgoing request is
	 * sent: the server refuses the "Require" it does not know with 551 and names it back.
	 */
	@Test
	void messageInterceptorSeesMessagesAndItsHeaderGoesOut() throws Exception {
		final List<String> log = new CopyOnWriteArrayList<>();
		final boolean[] require = {true};
		final RtspClient client = new RtspClient(null);
		client.setMessageInterceptor(new IMessageInterceptor() {
			@Override
			public RtspRequest onRequest(final String uri, final RtspRequest request) {
				log.add(request.getMethod() + " " + request.getUri());
				if (require[0] && request.getMethod().equals("DESCRIBE"))
					request.putHeader("Require", "x-quanoria-test");
				return request;
			}

			@Override
			public RtspResponse onResponse(final String uri, final RtspResponse response) {
				log.add(response.getStatusCode() + " " + response.getHeader("Unsupported"));
				return response;
			}
		});
		try {
			final String url = server.url("/test");
			client.connect(url);
			final RtspMethodException e = assertThrows(RtspMethodException.class, client::describe);
			assertEquals(551, e.response.code.code);
			require[0] = false;
			assertEquals(2, client.describe().getNumberOfMedia());
			assertEquals(List.of("OPTIONS " + url, "200 null", "DESCRIBE " + url, "551 x-quanoria-test", "DESCRIBE " + url, "200 null"), log);
		} finally {
			client.release();
		}
	}

	/**
	 * Motion JPEG (RFC 2435): every frame handed to the video is a whole JPEG image.
	 */
	@Test
	void playMotionJpegDeliversWholeJpegFrames() throws Exception {
		final RtspClient client = new RtspClient(null);
		try {
			client.connect(server.url("/mjpeg"));
			final IPresentation p = client.describe();
			assertEquals(Video.MJPG, p.getMedia(0).getTrackInfo().codec);
			final RtspPlaySession session = client.createPlaySession(p);
			assertArrayEquals(new int[] {200}, session.setup());
			final RecordingVideo video = new RecordingVideo();
			session.play(video);
			await("JPEG frames", () -> video.frames.size() >= 3);
			session.teardown();
			for (final byte[] frame : video.frames) {
				final BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
				assertNotNull(image, "a JPEG image");
				assertEquals(160, image.getWidth());
				assertEquals(120, image.getHeight());
			}
		} finally {
			client.release();
		}
	}

	/**
	 * With a 4 s session timeout the client refreshes the session 2 s before it runs out: with
	 * GET_PARAMETER when the server offers it, with OPTIONS when its Public list (here cut by the
	 * interceptor) does not.
	 */
	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void keepAliveFollowsSessionTimeoutAndOfferedMethods(final boolean getParameterOffered) throws Exception {
		final List<String> sessionRequests = new CopyOnWriteArrayList<>();
		final long[] setupAt = {0};
		final RtspClient client = new RtspClient(null);
		client.setMessageInterceptor(new IMessageInterceptor() {
			@Override
			public RtspRequest onRequest(final String uri, final RtspRequest request) {
				if (setupAt[0] != 0 && request.getHeader("Session") != null)
					sessionRequests.add(request.getMethod() + " " + (System.nanoTime() - setupAt[0]) / 1000000);
				return request;
			}

			@Override
			public RtspResponse onResponse(final String uri, final RtspResponse response) {
				if (!getParameterOffered && response.getHeader("Public") != null)
					response.putHeader("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN");
				return response;
			}
		});
		try (GstRtspServer timeoutServer = GstRtspServer.start("none", "--session-timeout=4")) {
			client.connect(timeoutServer.url("/h264"));
			final RtspPlaySession session = client.createPlaySession(client.describe());
			assertArrayEquals(new int[] {200}, session.setup());
			setupAt[0] = System.nanoTime();
			await("a keep-alive", () -> !sessionRequests.isEmpty());
			final String[] keepAlive = sessionRequests.get(0).split(" ");
			assertEquals(getParameterOffered ? "GET_PARAMETER" : "OPTIONS", keepAlive[0]);
			final long after = Long.parseLong(keepAlive[1]);
			assertTrue(after > 1500 && after < 4000, "sent " + after + " ms after SETUP");
			session.teardown();
		} finally {
			client.release();
		}
	}
}
