// Plays an RTSP URL for a few seconds and saves the stream to a file whose container VideoFactory
// picks from the presentation's tracks (e.g. H.264 + PCMA gives out.flv).
// Run: java -cp target/classes examples/RtspToFile.java rtsp://127.0.0.1:8554/test out 5

import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.client.rtsp.RtspClient;
import com.quanoria.uv.client.rtsp.RtspPlaySession;
import com.quanoria.uv.client.rtsp.video.VideoFactory;
import com.quanoria.uv.media.core.MediaContainer;

import java.util.HashMap;

public class RtspToFile {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		String file = args.length > 1 ? args[1] : "out";
		int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 5;

		RtspClient client = new RtspClient(new HashMap<>());
		try {
			client.connect(url);
			IPresentation presentation = client.describe();
			MediaContainer[] containers = VideoFactory.findMediaContainer(presentation);
			System.out.println("writing " + (containers.length == 0 ? "nothing (no container fits)" : file + "." + containers[0].extension));

			RtspPlaySession session = client.createPlaySession(presentation);
			session.setup();
			session.play(VideoFactory.create(file, presentation));
			Thread.sleep(seconds * 1000L);
			session.teardown();
		} finally {
			client.release();
		}
	}

}
