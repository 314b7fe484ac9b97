/*
 * Publishes an H.264 camera and a PCMA microphone through RtspClient's record session to two
 * receivers, then checks what they stored with ffprobe or by file size. The session calls always
 * run in the same order: connect, createRecordSession, attach each source, announce, setup,
 * record, feed, teardown, and finally release in a finally block. The first test runs against a
 * GStreamer RTSP server once over TCP and once over UDP. The second runs against an ffmpeg process
 * in listen mode. The third records the status codes of RECORD, PAUSE, RECORD and TEARDOWN through
 * a message interceptor.
 */
package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.quanoria.uv.client.rtsp.MediaSource.feed;

import com.quanoria.TestSupport;
import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * RTSP RECORD through RtspClient as a caller uses it: a camera and a microphone the test
 * implements, fed from H.264 and PCMA made with ffmpeg, published to Debian's GStreamer RTSP
 * server and to ffmpeg in listen mode.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class RtspRecordSessionTest {

    /**
     * Small frame size keeps the x264 encode quick; the same constants are compared against
     * ffprobe's width and height of what the receivers stored.
     */
    private static final int WIDTH = 160, HEIGHT = 120;

    @TempDir
    static Path dir;

    /**
     * Loaded once and never fed directly; each session works on a copy, so the same media can be
     * sent again by later runs and tests.
     */
    private static MediaSource video, pcma;

    @BeforeAll
    static void makeMedia() throws Exception {
        // One second at 25 fps with keyint=25 gives a single IDR at the start; aud=1 puts an
        // access unit delimiter before each picture, and bframes=0 keeps decode order equal to
        // presentation order.
        video = MediaSource.h264(TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=" + WIDTH + "x" + HEIGHT + ":rate=25", "-t", "1",
            "-c:v", "libx264", "-preset", "ultrafast", "-x264-params", "aud=1:bframes=0:keyint=25",
            "-threads", "1", "-pix_fmt", "yuv420p", "-f", "h264", "v.h264"));
        // One second of 8000 Hz A-law is 8000 one-byte samples, the figure the size check in the
        // GStreamer test is measured against.
        pcma = MediaSource.alaw(TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000", "-t", "1",
            "-c:a", "pcm_alaw", "-f", "alaw", "a.alaw"));
    }

    @Test
    void publishH264AndPcmaToGstreamerOverTcpAndUdp(@TempDir final Path out) throws Exception {
        // the announced SDP lists the audio first
        final String record = "/recav=( rtppcmadepay name=depay0 ! filesink location=" + out.resolve("a%d.alaw")
                + " rtph264depay name=depay1 ! h264parse ! video/x-h264,stream-format=byte-stream ! filesink location="
                + out.resolve("v%d.h264") + " )";
        // Port 0 marks the run labelled "tcp"; the other run passes a free UDP port to setup and
        // is labelled "udp".
        for (final int port : new int[] { 0, TestSupport.freeUdpPort(1) }) {
            final String n = port == 0 ? "tcp" : "udp";
            // The run's label replaces %d in both filesink paths, so the TCP and UDP runs write
            // separate files, such as atcp.alaw and vudp.h264.
            try (GstRtspServer server = GstRtspServer.start("none", record.replace("%d", n))) {
                final RtspClient client = new RtspClient(null);
                try {
                    client.connect(server.url("/recav"));
                    final RtspRecordSession session = client.createRecordSession();
                    final MediaSource camera = video.copy(), microphone = pcma.copy();
                    session.attachCamera(Video.H264, camera.codecConfig, camera);
                    session.attachAudio(Audio.PCMA, null, microphone);
                    session.announce(server.url("/recav"));
                    // setup returns one status per attached track, so two attached sources give
                    // {200, 200}; on failure the server's output is shown as the message.
                    assertArrayEquals(new int[] { 200, 200 }, session.setup(port), server.output());
                    session.record();
                    feed(Long.MAX_VALUE, camera, microphone);
                    session.teardown();
                } finally {
                    client.release();
                }
                // Pauses 300 ms after the client is released and before the server is closed,
                // ahead of probing the files the server wrote.
                Thread.sleep(300);
            }
            assertEquals(WIDTH + "," + HEIGHT, probe(out.resolve("v" + n + ".h264"), "stream=width,height"), n);
            // More than half of the 8000 A-law bytes must reach the file.
            assertTrue(Files.size(out.resolve("a" + n + ".alaw")) > 4000, n); // of the 8000 bytes sent
        }
    }

    @Test
    void publishH264AndPcmaToFfmpegListener(@TempDir final Path out) throws Exception {
        final int port = TestSupport.freePort();
        final Path mkv = out.resolve("out.mkv");
        // ffmpeg accepts a single RTSP session and stream-copies it into Matroska; its output goes
        // to a log file so its pipes never fill up.
        final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-rtsp_flags", "listen",
                "-i", "rtsp://127.0.0.1:" + port + "/x", "-c", "copy", mkv.toString())
                .redirectErrorStream(true).redirectOutput(out.resolve("ffmpeg.log").toFile()).start();
        try {
            // Polls the kernel's socket table instead of connecting, so the test does not use up
            // ffmpeg's only session.
            waitForListener(port);
            final RtspClient client = new RtspClient(null);
            try {
                client.connect("rtsp://127.0.0.1:" + port + "/x");
                final RtspRecordSession session = client.createRecordSession();
                final MediaSource camera = video.copy(), microphone = pcma.copy();
                session.attachCamera(Video.H264, camera.codecConfig, camera);
                session.attachAudio(Audio.PCMA, null, microphone);
                session.announce("rtsp://127.0.0.1:" + port + "/x");
                assertArrayEquals(new int[] { 200, 200 }, session.setup());
                session.record();
                feed(Long.MAX_VALUE, camera, microphone);
                session.teardown(); // ffmpeg answers 501, which teardown does not check
            } finally {
                client.release();
            }
            // ffmpeg exits on its own once the session ends; 15 seconds is the limit for it to
            // finish the file.
            assertTrue(ffmpeg.waitFor(15, TimeUnit.SECONDS), "ffmpeg did not finish");
        } finally {
            // Runs on every path, and also kills ffmpeg when an assertion or client call failed
            // before it could exit.
            ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
        // ffprobe prints one CSV line per stream; the audio line carries only the codec name.
        assertEquals("h264," + WIDTH + "," + HEIGHT + "\npcm_alaw", probe(mkv, "stream=codec_name,width,height"));
    }

    /** RECORD, PAUSE, RECORD again and TEARDOWN each get the server's 200. */
    @Test
    void pauseAndTeardownARecordingSession() throws Exception {
        // A thread-safe list, in case the interceptor callbacks run on a thread other than the
        // test's.
        final List<String> log = new CopyOnWriteArrayList<>();
        try (GstRtspServer server = GstRtspServer.start()) {
            final RtspClient client = new RtspClient(null);
            client.setMessageInterceptor(new IMessageInterceptor() {
                @Override
                public RtspRequest onRequest(final String uri, final RtspRequest request) {
                    log.add(request.getMethod());
                    return request;
                }

                @Override
                public RtspResponse onResponse(final String uri, final RtspResponse response) {
                    log.add("" + response.getStatusCode());
                    return response;
                }
            });
            try {
                client.connect(server.url("/rec"));
                final RtspRecordSession session = client.createRecordSession();
                final MediaSource camera = video.copy();
                session.attachCamera(Video.H264, camera.codecConfig, camera);
                session.announce(server.url("/rec"));
                assertArrayEquals(new int[] { 200 }, session.setup(), server.output());
                // Clearing here drops the connect, ANNOUNCE and SETUP exchanges, so the final
                // comparison starts at the first RECORD.
                log.clear();
                session.record();
                // Sends only part of the video before pausing, leaving the rest for the second
                // RECORD.
                feed(400, camera);
                session.pause();
                session.record();
                feed(Long.MAX_VALUE, camera);
                session.teardown();
            } finally {
                client.release();
            }
        }
        assertEquals(List.of("RECORD", "200", "PAUSE", "200", "RECORD", "200", "TEARDOWN", "200"), log);
    }

    private static String probe(final Path file, final String entries) throws Exception {
        return TestSupport.ffprobe(file, "-show_entries", entries, "-of", "csv=p=0");
    }

    /** Waits until a socket listens on the port (connecting would use up ffmpeg's one session). */
    private static void waitForListener(final int port) throws Exception {
        // /proc/net/tcp lists the local port in four hex digits, followed by a zero remote address
        // and state 0A for a listening socket; for port 8554 the text looked for is ":216A
        // 00000000:0000 0A".
        final String local = String.format(":%04X 00000000:0000 0A", port);
        // 100 tries 100 ms apart give ffmpeg about ten seconds to start listening.
        for (int i = 0; i < 100; i++) {
            if (Files.readString(Path.of("/proc/net/tcp")).contains(local)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("ffmpeg is not listening on " + port);
    }
}
