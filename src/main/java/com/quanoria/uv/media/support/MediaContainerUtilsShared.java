/*
 * Maps a track's codec id to the container formats able to carry it, and narrows such lists so
 * that several tracks yield only the containers they all fit. The multi-track findMediaContainer
 * starts from the first track's list and intersects it in place with each later track's list,
 * while intersection filters one array by another. Codec ids without a case map to a shared empty
 * array.
 */
package com.quanoria.uv.media.support;

import com.quanoria.codec.Audio;
import com.quanoria.codec.Video;
import com.quanoria.util.ArrayUtils;
import com.quanoria.uv.media.core.MediaContainer;
import com.quanoria.uv.media.core.MediaTrackInfo;

/**
 * The MediaContainerUtilsShared class represents shared utilities related to
 * media containers.
 *
 */
public final class MediaContainerUtilsShared {

    private MediaContainerUtilsShared() {
        super();
    }

    private static final MediaContainer[] EMPTY_CONTAINERS = new MediaContainer[0];

    public static MediaContainer[] intersection(
        final MediaContainer[] a,
        final MediaContainer[] b
    ) {
        // A null or empty filter means no restriction: a itself is returned, not a copy.
        if ((b == null) || (b.length == 0)) {
            return a;
        }

        // The result can hold at most a.length entries; when none match, the shared empty array is
        // returned, otherwise a copy trimmed to size.
        final MediaContainer[] intersection = new MediaContainer[a.length];
        final int size = ArrayUtils.intersectionIdentical(intersection, a, b);

        return (size ==  0) ? EMPTY_CONTAINERS : ArrayUtils.copy(new MediaContainer[size], intersection, 0);
    }

    /**
     * Finds media containers by tracks. The order of the track infos in the
     * track info array impacts method's output.
     *
     * @return suitable containers
     */
    public static MediaContainer[] findMediaContainer(final MediaTrackInfo... trackInfo) {
        // With no tracks there is nothing to start the intersection from, so empty input is
        // rejected.
        if (trackInfo.length == 0) {
            throw new IllegalArgumentException();
        }

        final MediaContainer[] containers = findMediaContainer(trackInfo[0]);

        if (trackInfo.length == 1) {
            return containers;
        }

        // The later intersections write into this array while also reading from it, so it is a
        // copy and never the array returned for the first track.
        final MediaContainer[] intersection = ArrayUtils.copy(new MediaContainer[containers.length], containers, 0);
        int isize = intersection.length;
        for (int i = 1; i < trackInfo.length; i++) {
            // For tracks AAC then H264 the lists {AAC, FLV, ISO, MKV} and {FLV, H264, ISO, MKV}
            // share FLV, ISO and MKV, which is what the result can hold.
            isize = ArrayUtils.intersectionIdentical(
                intersection, intersection, findMediaContainer(trackInfo[i])
            );

            // trim

            for (int j = isize; j < intersection.length; j++) {
                // Slots past isize still hold entries from the previous round; clearing them keeps
                // the next round, which reads the whole array, from matching stale containers.
                intersection[j] = null;
            }
        }

        // Trims to the final count; a count of 0 gives a new empty array.
        return ArrayUtils.copy(new MediaContainer[isize], intersection, 0);
    }

    public static MediaContainer[] findMediaContainer(final MediaTrackInfo trackInfo) {
        final MediaContainer[] array;
        switch (trackInfo.codec) {
            case Audio.AC3 : array = new MediaContainer[] {MediaContainer.AC3, MediaContainer.AVI}; break;
            case Audio.MP3 : array = new MediaContainer[] {MediaContainer.FLV, MediaContainer.MP3, MediaContainer.ISO, MediaContainer.MKV}; break;
            case Audio.AAC : array = new MediaContainer[] {MediaContainer.AAC, MediaContainer.FLV, MediaContainer.ISO, MediaContainer.MKV}; break;
            case Audio.NELLYMOSER_ASAO : array = new MediaContainer[] {MediaContainer.FLV}; break;
            case Audio.PCMA : array = new MediaContainer[] {MediaContainer.FLV}; break;
            case Audio.PCMU : array = new MediaContainer[] {MediaContainer.FLV}; break;
            case Audio.SPEEX : array = new MediaContainer[] {MediaContainer.FLV, MediaContainer.OGG}; break;
            case Video.H261 : array = new MediaContainer[] {MediaContainer.ISO}; break;
            case Video.H262 : array = new MediaContainer[] {MediaContainer.H262, MediaContainer.ISO}; break;
            case Video.H263 : array = new MediaContainer[] {MediaContainer.H263, MediaContainer.ISO}; break;
            // Video.H264 is also the only id MediaCodecFactory builds a decoder for.
            case Video.H264 : array = new MediaContainer[] {MediaContainer.FLV, MediaContainer.H264, MediaContainer.ISO, MediaContainer.MKV}; break;
            case Video.MPEG4 : array = new MediaContainer[] {MediaContainer.ISO, MediaContainer.MPEG4}; break;
            case Video.MRLE : array = new MediaContainer[] {MediaContainer.AVI}; break;
            case Video.QRLE : array = new MediaContainer[] {MediaContainer.ISO}; break;
            case Video.SCREEN_VIDEO_1 :
            case Video.SCREEN_VIDEO_2 : array = new MediaContainer[] {MediaContainer.FLV}; break;
            case Video.H263_SORENSON : array = new MediaContainer[] {MediaContainer.FLV}; break;
            case Video.TSCC : array = new MediaContainer[] {MediaContainer.ISO}; break;
            case Video.VP8 : array = new MediaContainer[] {MediaContainer.IVF, MediaContainer.MKV}; break;
            case 50335747 : array = new MediaContainer[] {MediaContainer.ASF}; break;
            case 50335757 : array = new MediaContainer[] {MediaContainer.MPEG_TS}; break;
            // Codec ids without a case get the shared empty array, so a track with such a codec
            // fits no container.
            default       : array = EMPTY_CONTAINERS;
        }
        return array;
    }
}
