package com.quanoria.uv.client.rtsp;

import com.quanoria.TestSupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test peer: Debian's GStreamer RTSP server (src/test/resources/gst/rtsp-server.py) run by
 * /usr/bin/python3 on a free 127.0.0.1 port. Mounts: /test (H.264 320x240 + PCMA), /h264,
 * /mjpeg (160x120), /ts (MP2T) and /rec (RECORD). Auth "basic" or
 * "digest" takes user "user", password "pass". Extra "/mount=launch" strings add mounts, and
 * "--session-timeout=N" sets the server's session timeout in seconds.
 */
public final class GstRtspServer implements AutoCloseable {

	public static final String USER = "user";
	public static final String PASSWORD = "pass";

	public final int port;
	private final Process process;
	private final StringBuffer output = new StringBuffer();

	private GstRtspServer(final int port, final String auth, final String... mounts) throws Exception {
		this.port = port;
		final Path script = Path.of(GstRtspServer.class.getResource("/gst/rtsp-server.py").toURI());
		final List<String> command = new ArrayList<>(List.of("/usr/bin/python3", script.toString(), "" + port, auth, "120"));
		command.addAll(List.of(mounts));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final CountDownLatch serving = new CountDownLatch(1);
		final Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) {
					if (output.length() < 8192)
						output.append(line).append('\n');
					if (line.startsWith("serving"))
						serving.countDown();
				}
			} catch (IOException e) {
				// process ended
			}
		}, "gst-rtsp-server-output");
		reader.setDaemon(true);
		reader.start();
		if (!serving.await(20, TimeUnit.SECONDS)) {
			close();
			throw new IllegalStateException("GStreamer RTSP server did not start: " + output);
		}
	}

	/**
	 * Starts the server without authentication.
	 */
	public static GstRtspServer start() throws Exception {
		return start("none");
	}

	/**
	 * @param auth "none", "basic" or "digest".
	 * @param mounts extra "/mount=launch" pipelines or "--session-timeout=N".
	 */
	public static GstRtspServer start(final String auth, final String... mounts) throws Exception {
		IllegalStateException last = null;
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				return new GstRtspServer(TestSupport.freePort(), auth, mounts);
			} catch (IllegalStateException e) {
				last = e; // port taken in between: try another one
			}
		}
		throw last;
	}

	/**
	 * @return "rtsp://127.0.0.1:port" + mount, e.g. url("/test").
	 */
	public String url(final String mount) {
		return "rtsp://127.0.0.1:" + port + mount;
	}

	/**
	 * @return the server's output so far (for failure messages).
	 */
	public String output() {
		return output.toString();
	}

	@Override
	public void close() {
		process.destroy();
		try {
			if (!process.waitFor(5, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}
}
