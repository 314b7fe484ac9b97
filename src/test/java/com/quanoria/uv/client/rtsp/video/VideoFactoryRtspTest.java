/*
 * Plays RTSP mounts of a GStreamer server into VideoFactory's output and checks the files with
 * ffprobe, ffmpeg and FlvTool. The server is started once for the class and serves ffmpeg-made
 * MPEG-4 part 2 and AAC mounts in addition to the ones the tests name. play performs the caller's
 * sequence: connect, describe, createPlaySession, setup, play for three seconds, then teardown. It
 * then waits until the session releases the video and the single written file stops growing. Each
 * test picks a mount and either lets VideoFactory choose the container from the presentation or
 * forces one, then checks the file extension, the codec parameters and a minimum frame count.
 */
package com.quanoria.uv.client.rtsp.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.TestSupport;
import com.quanoria.uv.client.rtsp.GstRtspServer;
import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.client.rtsp.RtspClient;
import com.quanoria.uv.client.rtsp.RtspPlaySession;
import com.quanoria.uv.fformat.FlvTool;
import com.quanoria.uv.fformat.FlvTool.FileInfo;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the GStreamer RTSP server's mounts for a few seconds into the file VideoFactory picks, then
 * reads the files with ffprobe/ffmpeg.
 */
@Timeout(60)
class VideoFactoryRtspTest {

	/**
	 * Shared by every test and closed in stopServer; it stays null if startServer fails before the
	 * server starts.
	 */
	private static GstRtspServer server;

	@TempDir
	File dir;

	@TempDir
	static File media;

	@BeforeAll
	static void startServer() throws Exception {
		// Debian's gst-libav 1.22.0 on FFmpeg 5.1 stamps avenc_mpeg4's output with a bogus PTS, so
		// serve MPEG-4 part 2 that ffmpeg encodes.
		File mp4 = new File(media, "mp4v.mp4");
		// Ten seconds at 15 fps with a GOP of 15 puts a keyframe every second; the server loops
		// nothing, so three seconds of play use less than a third of the file.
		TestSupport.ffmpeg(media.toPath(), "-f", "lavfi", "-i", "testsrc=s=320x240:r=15:d=10", "-c:v", "mpeg4", "-g", "15", mp4.getPath());
		File aac = new File(media, "aac.m4a");
		TestSupport.ffmpeg(media.toPath(), "-f", "lavfi", "-i", "sine=d=10", "-c:a", "aac", aac.getPath());
		// The two mounts added here carry the MPEG-4 part 2 video as payload type 96 and the AAC
		// as payload type 97.
		server = GstRtspServer.start("none", "/mp4v=( filesrc location=" + mp4.getPath() + " ! qtdemux ! rtpmp4vpay name=pay0 pt=96 config-interval=1 )",
				"/aac=( filesrc location=" + aac.getPath() + " ! qtdemux ! rtpmp4gpay name=pay0 pt=97 )");
	}

	@AfterAll
	static void stopServer() {
		// Guards the case where startServer threw before the assignment.
		if (server != null)
			server.close();
	}

	/** What a user does: connect, describe, set up, play into the video, wait, tear down. */
	private static File play(String mount, String file, MediaContainer container) throws Exception {
		// An empty options map is passed to the client.
		RtspClient client = new RtspClient(new HashMap<>());
		CountDownLatch released = new CountDownLatch(1);
		try {
			client.connect(server.url(mount));
			IPresentation presentation = client.describe();
			RtspPlaySession session = client.createPlaySession(presentation);
			session.setup();
			// A null container lets VideoFactory pick the format from the described tracks;
			// otherwise the given container is forced.
			IVideo video = container == null ? VideoFactory.create(file, presentation) : VideoFactory.create(file, container);
			// Forwards each callback to the factory's video unchanged; only release adds a
			// count-down, so the test can see when the session has finished with the video.
			session.play(new AbstractVideo() {
				@Override
				public void onPlay(MediaTrackInfo[] tracks) {
					video.onPlay(tracks);
				}

				@Override
				public void onMediaData(MediaTrackInfo track, MediaData data) throws Exception {
					video.onMediaData(track, data);
				}

				@Override
				public void onTeardown() {
					video.onTeardown();
				}

				@Override
				public void release() {
					video.release();
					released.countDown();
				}
			});
			// Three seconds of playback set the lower bounds that the tests check on frame counts.
			Thread.sleep(3000);
			session.teardown();
		} finally {
			client.release();
		}
		// The session releases the video on its dispatcher (FlvVideo then closes the file on its own).
		assertTrue(released.await(10, TimeUnit.SECONDS));
		// VideoFactory appends an extension to the given path, so the listing matches the base
		// name plus a dot; exactly one file must exist.
		File[] written = new File(file).getParentFile().listFiles((d, n) -> n.startsWith(new File(file).getName() + "."));
		assertEquals(1, written.length);
		// Stops once two reads of the length taken 200 ms apart are equal: size starts at -1, the
		// first read, say 5000, is stored, and the loop ends if the next read is still 5000.
		for (long size = -1; written[0].length() != size; Thread.sleep(200))
			size = written[0].length();
		return written[0];
	}

	private static String probe(File file, String entries) throws Exception {
		return TestSupport.ffprobe(file.toPath(), "-count_frames", "-show_entries", entries, "-of", "csv=p=0");
	}

	/** One video tag per access unit: the FLV decodes without an error line, a tag per picture. */
	@Test
	void h264AndPcmaToFlv() throws Exception {
		File flv = play("/test", new File(dir, "out").getPath(), null);
		assertEquals("out.flv", flv.getName());
		String streams = probe(flv, "stream=codec_name,width,height,nb_read_frames");
		assertTrue(streams.contains("h264,320,240,"), streams);
		assertTrue(streams.contains("pcm_alaw"), streams);
		assertEquals("", TestSupport.run(null, "ffmpeg", "-nostdin", "-v", "error", "-i", flv.getPath(), "-f", "null", "-"));
		// Pulls the nb_read_frames value that follows "h264,320,240," out of the multi-line
		// ffprobe output.
		int pictures = Integer.parseInt(streams.replaceAll("(?s).*h264,320,240,(\\d+).*", "$1"));
		FlvTool.FileInfo info = FlvTool.getInfo(flv.getPath());
		assertTrue(pictures >= 15, streams);
		// FlvTool counts one more video tag than ffmpeg counts pictures, since the first tag is
		// the AVC sequence header.
		assertEquals(pictures + 1, info.videoFrames, info.toString()); // + the AVC sequence header
		assertTrue(info.audioFrames >= 10, info.toString());
	}

	@Test
	void h264AloneToAnnexB() throws Exception {
		File h264 = play("/h264", new File(dir, "out").getPath(), MediaContainer.H264);
		assertEquals("out.h264", h264.getName());
		String video = probe(h264, "stream=codec_name,width,height,nb_read_frames");
		assertTrue(video.startsWith("h264,320,240,"), video);
		assertTrue(Integer.parseInt(video.trim().split(",")[3]) >= 15, video);
	}

	/** An AAC-only presentation: the ADTS file decodes without an error line. */
	@Test
	void aacAloneToAdts() throws Exception {
		File adts = play("/aac", new File(dir, "out").getPath(), null);
		assertEquals("out.aac", adts.getName());
		String audio = probe(adts, "stream=codec_name,sample_rate,channels,nb_read_frames");
		// ffmpeg's sine source is mono at 44100 Hz, so these are the parameters the ADTS header
		// must report.
		assertTrue(audio.startsWith("aac,44100,1,"), audio);
		// An AAC frame holds 1024 samples, about 43 frames per second at 44100 Hz, so 40 frames is
		// roughly one second of the three played.
		assertTrue(Integer.parseInt(audio.trim().split(",")[3]) >= 40, audio);
		assertEquals("", TestSupport.run(null, "ffmpeg", "-nostdin", "-v", "error", "-i", adts.getPath(), "-f", "null", "-"));
	}

	@Test
	void mpeg4PartTwoAndMpegTsToRawFiles() throws Exception {
		File m4v = play("/mp4v", new File(dir, "video").getPath(), null);
		assertEquals("video.mpeg4", m4v.getName());
		String video = probe(m4v, "stream=codec_name,width,height,nb_read_frames");
		assertTrue(video.startsWith("mpeg4,320,240,"), video);
		// At 15 fps the three seconds would give about 45 frames; at least 15 are required.
		assertTrue(Integer.parseInt(video.trim().split(",")[3]) >= 15, video);

		File ts = play("/ts", new File(dir, "stream").getPath(), null);
		assertEquals("stream.ts", ts.getName());
		// The TS file is checked by ffprobe's format name and the H.264 stream inside it rather
		// than by frame count.
		String program = TestSupport.ffprobe(ts.toPath(), "-show_entries", "format=format_name:stream=codec_name,width,height", "-of", "csv=p=0");
		assertTrue(program.contains("h264,320,240"), program);
		assertTrue(program.contains("mpegts"), program);
	}

}
