package com.quanoria.uv.client.rtsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * RTSP RECORD through RtspClient as a caller uses it: a camera and a microphone the test
 * implements, fed from H.264 / PCMA / AAC made with ffmpeg, published to Debian's GStreamer RTSP
 * server and to ffmpeg in listen mode.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class RtspRecordSessionTest {

    private static final int WIDTH = 160, HEIGHT = 120;

    @TempDir
    static Path dir;

    private static Source video, pcma, aac;

    @BeforeAll
    static void makeMedia() throws Exception {
        run(dir, "ffmpeg", "-f", "lavfi", "-i", "testsrc=size=" + WIDTH + "x" + HEIGHT + ":rate=25", "-t", "1",
            "-c:v", "libx264", "-preset", "ultrafast", "-x264-params", "aud=1:bframes=0:keyint=25",
            "-threads", "1", "-pix_fmt", "yuv420p", "-f", "h264", "v.h264");
        run(dir, "ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000", "-t", "1",
            "-c:a", "pcm_alaw", "-f", "alaw", "a.alaw");
        run(dir, "ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-t", "1",
            "-c:a", "aac", "-ac", "1", "-f", "adts", "a.aac");
        video = h264(Files.readAllBytes(dir.resolve("v.h264")));
        pcma = alaw(Files.readAllBytes(dir.resolve("a.alaw")));
        aac = adts(Files.readAllBytes(dir.resolve("a.aac")));
    }

    @Test
    void publishH264AndPcmaToGstreamerOverTcpAndUdp(@TempDir final Path out) throws Exception {
        // the announced SDP lists the audio first
        final String record = "/recav=( rtppcmadepay name=depay0 ! filesink location=" + out.resolve("a%d.alaw")
                + " rtph264depay name=depay1 ! h264parse ! video/x-h264,stream-format=byte-stream ! filesink location="
                + out.resolve("v%d.h264") + " )";
        for (final int port : new int[] { 0, freeEvenPort() }) {
            final String n = port == 0 ? "tcp" : "udp";
            try (GstRtspServer server = GstRtspServer.start("none", record.replace("%d", n))) {
                final RtspClient client = new RtspClient(null);
                try {
                    client.connect(server.url("/recav"));
                    final RtspRecordSession session = client.createRecordSession();
                    final Source camera = video.copy(), microphone = pcma.copy();
                    session.attachCamera(Video.H264, camera.codecConfig, camera);
                    session.attachAudio(Audio.PCMA, null, microphone);
                    session.announce(server.url("/recav"));
                    assertArrayEquals(new int[] { 200, 200 }, session.setup(port), server.output());
                    session.record();
                    feed(Long.MAX_VALUE, camera, microphone);
                    session.teardown();
                } finally {
                    client.release();
                }
                Thread.sleep(300);
            }
            assertEquals(WIDTH + "," + HEIGHT, probe(out.resolve("v" + n + ".h264"), "stream=width,height"), n);
            assertTrue(Files.size(out.resolve("a" + n + ".alaw")) > 4000, n); // of the 8000 bytes sent
        }
    }

    @Test
    void publishH264AndPcmaToFfmpegListener(@TempDir final Path out) throws Exception {
        final Path mkv = publishToFfmpeg(out, pcma.copy());
        assertEquals("h264," + WIDTH + "," + HEIGHT + "\npcm_alaw", probe(mkv, "stream=codec_name,width,height"));
    }

    @Test
    void publishAacToFfmpegListener(@TempDir final Path out) throws Exception {
        final Path mkv = publishToFfmpeg(out, aac.copy());
        assertEquals("h264\naac", probe(mkv, "stream=codec_name"));
    }

    @Test
    void pauseAndTeardownARecordingSession() throws Exception {
        try (GstRtspServer server = GstRtspServer.start()) {
            final RtspClient client = new RtspClient(null);
            try {
                client.connect(server.url("/rec"));
                final RtspRecordSession session = client.createRecordSession();
                final Source camera = video.copy();
                session.attachCamera(Video.H264, camera.codecConfig, camera);
                session.announce(server.url("/rec"));
                assertArrayEquals(new int[] { 200 }, session.setup(), server.output());
                session.record();
                feed(400, camera);
                session.pause();
                session.record();
                feed(Long.MAX_VALUE, camera);
                session.teardown();
            } finally {
                client.release();
            }
        }
    }

    // --- publishing to ffmpeg -rtsp_flags listen ---

    private static Path publishToFfmpeg(final Path out, final Source microphone) throws Exception {
        final int port = freePort();
        final Path mkv = out.resolve("out.mkv");
        final Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-rtsp_flags", "listen",
                "-i", "rtsp://127.0.0.1:" + port + "/x", "-c", "copy", mkv.toString())
                .redirectErrorStream(true).redirectOutput(out.resolve("ffmpeg.log").toFile()).start();
        try {
            waitForListener(port);
            final RtspClient client = new RtspClient(null);
            try {
                client.connect("rtsp://127.0.0.1:" + port + "/x");
                final RtspRecordSession session = client.createRecordSession();
                final Source camera = video.copy();
                session.attachCamera(Video.H264, camera.codecConfig, camera);
                session.attachAudio(microphone.codec, microphone.codecConfig, microphone);
                session.announce("rtsp://127.0.0.1:" + port + "/x");
                assertArrayEquals(new int[] { 200, 200 }, session.setup());
                session.record();
                feed(Long.MAX_VALUE, camera, microphone);
                session.teardown(); // ffmpeg answers 501, which teardown does not check
            } finally {
                client.release();
            }
            assertTrue(ffmpeg.waitFor(15, TimeUnit.SECONDS), "ffmpeg did not finish");
        } finally {
            ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        }
        return mkv;
    }

    // --- the caller's camera and microphone ---

    /** A camera or microphone that plays frames read from a file. */
    private static final class Source implements ICamera, IMicrophone {

        final int codec;
        final byte[] codecConfig;
        final List<MediaData> frames;
        final List<ICamera.IListener> cameraListeners = new CopyOnWriteArrayList<>();
        final List<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArrayList<>();
        int next = 0;

        Source(final int codec, final byte[] codecConfig, final List<MediaData> frames) {
            this.codec = codec;
            this.codecConfig = codecConfig;
            this.frames = frames;
        }

        Source copy() {
            return new Source(codec, codecConfig, frames);
        }

        @Override
        public void addListener(final ICamera.IListener listener) {
            cameraListeners.add(listener);
        }

        @Override
        public void addListener(final IMicrophone.IListener listener) {
            microphoneListeners.add(listener);
        }

        void deliver(final MediaData frame) {
            cameraListeners.forEach(l -> l.onVideoData(frame));
            microphoneListeners.forEach(l -> l.onAudioData(frame));
        }
    }

    /** Delivers the sources' next frames up to the given time in timestamp order, at twice real time. */
    private static void feed(final long until, final Source... sources) throws InterruptedException {
        final long start = System.nanoTime(), first = sources[0].frames.get(sources[0].next).timestamp;
        while (true) {
            Source s = null;
            for (final Source source : sources) {
                if (source.next < source.frames.size() && source.frames.get(source.next).timestamp < until
                        && (s == null || source.frames.get(source.next).timestamp < s.frames.get(s.next).timestamp)) {
                    s = source;
                }
            }
            if (s == null) {
                break;
            }
            final MediaData frame = s.frames.get(s.next++);
            final long wait = (frame.timestamp - first) / 2 - (System.nanoTime() - start) / 1_000_000;
            if (wait > 0) {
                Thread.sleep(wait);
            }
            s.deliver(frame);
        }
        Thread.sleep(300);
    }

    // --- test media: files made by ffmpeg, split into frames with timestamps ---

    /** H.264 Annex B with access unit delimiters: access units of length-prefixed NAL units, 25 fps. */
    private static Source h264(final byte[] annexB) {
        final List<MediaData> frames = new ArrayList<>();
        final ByteArrayOutputStream au = new ByteArrayOutputStream();
        byte[] sps = null, pps = null;
        final List<int[]> nals = new ArrayList<>();
        for (int i = 0, start = -1; i <= annexB.length; i++) {
            final boolean startCode = i + 3 <= annexB.length && annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1;
            if (startCode || i == annexB.length) {
                if (start >= 0) {
                    int end = i;
                    while (end > start && annexB[end - 1] == 0) {
                        end--;
                    }
                    nals.add(new int[] { start, end });
                }
                start = i + 3;
                i += 2;
            }
        }
        for (final int[] n : nals) {
            final int type = annexB[n[0]] & 0x1f;
            final byte[] nal = java.util.Arrays.copyOfRange(annexB, n[0], n[1]);
            if (type == 9) {
                if (au.size() > 0) {
                    frames.add(frame(frames.size() * 40L, au.toByteArray()));
                    au.reset();
                }
                continue;
            }
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            }
            au.write(nal.length >> 24);
            au.write(nal.length >> 16);
            au.write(nal.length >> 8);
            au.write(nal.length);
            au.writeBytes(nal);
        }
        frames.add(frame(frames.size() * 40L, au.toByteArray()));
        return new Source(Video.H264, Video.getH264CodecConfig(sps, pps), frames);
    }

    /** A-law at 8 kHz: 20 ms frames of 160 bytes. */
    private static Source alaw(final byte[] samples) {
        final List<MediaData> frames = new ArrayList<>();
        for (int i = 0; i + 160 <= samples.length; i += 160) {
            frames.add(frame(i / 8, java.util.Arrays.copyOfRange(samples, i, i + 160)));
        }
        return new Source(Audio.PCMA, null, frames);
    }

    /** ADTS: raw AAC frames of 1024 samples and the AudioSpecificConfig from the first header. */
    private static Source adts(final byte[] b) {
        final List<MediaData> frames = new ArrayList<>();
        final int objectType = ((b[2] >> 6) & 3) + 1, frequencyIndex = (b[2] >> 2) & 0xf;
        final int channels = ((b[2] & 1) << 2) | ((b[3] >> 6) & 3);
        final int rate = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000 }[frequencyIndex];
        for (int i = 0; i + 7 <= b.length; ) {
            final int length = ((b[i + 3] & 3) << 11) | ((b[i + 4] & 0xff) << 3) | ((b[i + 5] & 0xff) >> 5);
            final int header = (b[i + 1] & 1) != 0 ? 7 : 9;
            frames.add(frame(frames.size() * 1024L * 1000 / rate, java.util.Arrays.copyOfRange(b, i + header, i + length)));
            i += length;
        }
        final int config = (objectType << 11) | (frequencyIndex << 7) | (channels << 3);
        return new Source(Audio.AAC, new byte[] { (byte) (config >> 8), (byte) config }, frames);
    }

    private static MediaData frame(final long timestamp, final byte[] data) {
        return MediaDataFactory.create((int) timestamp, timestamp, 0, new ByteArray(data));
    }

    // --- processes and ports ---

    private static void run(final Path dir, final String... command) throws Exception {
        final List<String> c = new ArrayList<>(List.of(command[0], "-hide_banner", "-loglevel", "error", "-y"));
        c.addAll(List.of(command).subList(1, command.length));
        final Process p = new ProcessBuilder(c).directory(dir.toFile()).redirectErrorStream(true).start();
        final String output = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0, output);
    }

    private static String probe(final Path file, final String entries) throws Exception {
        final Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.toString()).redirectErrorStream(true).start();
        final String output = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        return output;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static int freeEvenPort() throws IOException {
        return freePort() & ~1;
    }

    /** Waits until a socket listens on the port (connecting would use up ffmpeg's one session). */
    private static void waitForListener(final int port) throws Exception {
        final String local = String.format(":%04X 00000000:0000 0A", port);
        for (int i = 0; i < 100; i++) {
            if (Files.readString(Path.of("/proc/net/tcp")).contains(local)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("ffmpeg is not listening on " + port);
    }
}
