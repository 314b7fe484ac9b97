/*
 * Chooses an IVideo sink for a presentation or a track list. Tracks are gathered from the
 * presentation and matched to candidate containers by MediaContainerUtilsShared. The candidates
 * are then narrowed to SUPPORTED_CONTAINERS, and the first one left picks the writer class and the
 * file extension. When nothing matches, a LogVideo prints the callbacks to standard output instead
 * of writing a file.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.Argument;
import com.quanoria.uv.client.rtsp.IPresentation;
import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.media.support.MediaContainerUtilsShared;
import com.quanoria.uv.stream.MediaData;

import java.util.Arrays;

public final class VideoFactory {

    /**
     * Each container listed here has its own case in create(String, MediaContainer).
     */
    public static final MediaContainer[] SUPPORTED_CONTAINERS = {
            MediaContainer.AAC, MediaContainer.AC3, MediaContainer.ASF, MediaContainer.FLV, MediaContainer.H263, MediaContainer.H264, MediaContainer.MPEG4, MediaContainer.MPEG_TS
    };

    private VideoFactory() {}

    /**
     * Returns tracks of the given presentation.
     *
     * @param	presentation	presentation.
     * @return	array of tracks.
     */
    public static MediaTrackInfo[] getTracks(final IPresentation presentation) {
        Argument.assertNotNull("presentation", presentation);
        MediaTrackInfo[] tracks;
        // One entry per media, in presentation order; an empty presentation gives an empty array,
        // which findMediaContainer(MediaTrackInfo...) then rejects.
        tracks = new MediaTrackInfo[presentation.getNumberOfMedia()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = presentation.getMedia(i).getTrackInfo();
        }
        return tracks;
    }

    public static IVideo create(final String file, final IPresentation presentation) throws Exception {
        return VideoFactory.create(file, VideoFactory.getTracks(presentation));
    }

    public static IVideo create(final String file, final MediaTrackInfo... tracks) throws Exception {
        // Throws IllegalArgumentException when no tracks are passed.
        final MediaContainer[] containers = VideoFactory.findMediaContainer(tracks);
        // With several candidates the first one wins; with none, data is only logged, and the
        // LogVideo gets the file name without any extension.
        return containers.length == 0 ? new LogVideo(file) : VideoFactory.create(file, containers[0]);
    }

    public static IVideo create(final String file, final MediaContainer container) throws Exception {
        if (container != null) {
            // For example, file "out" with H264 becomes "out.h264".
            final String filename = file + "." + container.extension;
            switch (container) {
                case MPEG4:
                    return new Mpeg4Video(filename);

                case H264:
                    return new H264Video(filename);

                case ASF:
                    return new AsfVideo(filename);

                case FLV:
                    return new FlvVideo(filename);

                case AAC:
                    return new AacVideo(filename);

                // These containers have no dedicated writer, so their media data bytes are written
                // unchanged.
                case AC3:
                case H263:
                case MPEG_TS:
                    return new OutputStreamVideo(filename);

                default:
                    // Reached for containers that have no case above, such as MKV; a null
                    // container skips the switch and also ends in a LogVideo.
                    System.err.println(container + " is not supported. Media data will be logged to the System.out.");
                    break;
            }
        }
        return new LogVideo(file);
    }

    public static MediaContainer[] findMediaContainer(final IPresentation presentation) {
        return VideoFactory.process(VideoFactory.findMediaContainer(VideoFactory.getTracks(presentation)));
    }

    public static MediaContainer[] findMediaContainer(final MediaTrackInfo... tracks) {
        // Empty input is rejected here rather than returning an empty result.
        if (tracks.length == 0) {
            throw new IllegalArgumentException();
        }
        return VideoFactory.process(MediaContainerUtilsShared.findMediaContainer(tracks));
    }

    /**
     * A call with exactly one track resolves to this overload instead of the varargs one, so the
     * empty-array check does not apply.
     */
    public static MediaContainer[] findMediaContainer(final MediaTrackInfo track) {
        return VideoFactory.process(MediaContainerUtilsShared.findMediaContainer(track));
    }

    private static MediaContainer[] process(final MediaContainer[] c) {
        return MediaContainerUtilsShared.intersection(c, VideoFactory.SUPPORTED_CONTAINERS);
    }

    /**
     * Fallback sink that only prints each callback together with the file name; container is
     * always null here, so every log line starts with "null".
     */
    private static final class LogVideo implements IVideo {
        private final MediaContainer container;
        private final String file;

        public LogVideo(final String file) {
            this.file = file;
            this.container = null;
        }

        public void onPlay(final MediaTrackInfo[] tracks) {
            this.log("onPlay");
            System.out.println(Arrays.toString(tracks));
        }

        public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception {
            this.log("onMediaData");
            System.out.println(track + " " + data);
        }

        public void onTeardown() {
            this.log("onTeardown");
        }

        public void release() {
            this.log("release");
        }

        /**
         * For example, onPlay on file "out" prints "null : out : onPlay(*)".
         */
        private void log(final String method) {
            System.out.println(this.container + " : " + this.file + " : " + method + "(*)");
        }
    }
}
