/*
 * Turns a raw H.264 Annex B stream or a run of A-law samples into timestamped media data, then
 * plays it to the camera and microphone listeners that register. The h264 and alaw factories build
 * the frame lists. Feed interleaves several sources by timestamp at twice real time. Each source's
 * next index is the position that feed advances; copy gives a fresh position over the same frames.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.TestSupport;
import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.ICamera;
import com.quanoria.uv.client.IMicrophone;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera or microphone the caller implements, playing frames read from a file ffmpeg made:
 * H.264 access units or A-law.
 */
final class MediaSource implements ICamera, IMicrophone {

    final byte[] codecConfig;
    final List<MediaData> frames;
    final List<ICamera.IListener> cameraListeners = new CopyOnWriteArrayList<>();
    final List<IMicrophone.IListener> microphoneListeners = new CopyOnWriteArrayList<>();
    /**
     * Index of the next frame to deliver; only feed advances it and nothing resets it, so a second
     * playback needs copy.
     */
    int next = 0;

    private MediaSource(final byte[] codecConfig, final List<MediaData> frames) {
        this.codecConfig = codecConfig;
        this.frames = frames;
    }

    /** A source of the same frames, from the start. */
    MediaSource copy() {
        // The frame list is shared, not copied; only the position starts again at zero.
        return new MediaSource(codecConfig, frames);
    }

    @Override
    public void addListener(final ICamera.IListener listener) {
        cameraListeners.add(listener);
    }

    @Override
    public void addListener(final IMicrophone.IListener listener) {
        microphoneListeners.add(listener);
    }

    private void deliver(final MediaData frame) {
        cameraListeners.forEach(l -> l.onVideoData(frame));
        microphoneListeners.forEach(l -> l.onAudioData(frame));
    }

    /** Delivers the sources' next frames up to the given time in timestamp order, at twice real time. */
    static void feed(final long until, final MediaSource... sources) throws InterruptedException {
        // Waits are measured from the first pending frame of the first source: if that frame is at
        // 400 ms, a frame at 480 ms is due 40 ms after the start.
        final long start = System.nanoTime(), first = sources[0].frames.get(sources[0].next).timestamp;
        while (true) {
            MediaSource s = null;
            for (final MediaSource source : sources) {
                // Picks the source whose next frame has the smallest timestamp below until; on a
                // tie the source earlier in the arguments wins.
                if (source.next < source.frames.size() && source.frames.get(source.next).timestamp < until
                        && (s == null || source.frames.get(source.next).timestamp < s.frames.get(s.next).timestamp)) {
                    s = source;
                }
            }
            if (s == null) {
                break;
            }
            final MediaData frame = s.frames.get(s.next++);
            // Millisecond timestamps are halved for double speed and compared with the elapsed
            // nanoseconds turned into milliseconds; zero or less means delivery is behind, so the
            // frame goes out at once.
            final long wait = (frame.timestamp - first) / 2 - (System.nanoTime() - start) / 1_000_000;
            if (wait > 0) {
                Thread.sleep(wait);
            }
            s.deliver(frame);
        }
        // Gives receivers time to handle the last frames before the caller goes on.
        Thread.sleep(300);
    }

    /**
     * H.264 Annex B with access unit delimiters: access units of 4-byte length-prefixed NAL units,
     * 25 fps, with the avcC record of the SPS and PPS as codec config.
     */
    static MediaSource h264(final byte[] annexB) {
        final List<MediaData> frames = new ArrayList<>();
        final ByteArrayOutputStream au = new ByteArrayOutputStream();
        byte[] sps = null, pps = null;
        for (final byte[] nal : TestSupport.nalUnits(annexB)) {
            // The low five bits are nal_unit_type: 9 is an access unit delimiter, 7 an SPS and 8 a
            // PPS.
            final int type = nal[0] & 0x1f;
            if (type == 9) {
                if (au.size() > 0) {
                    // Each delimiter closes the access unit gathered so far, and 40 ms steps give
                    // 25 fps, so the third unit gets timestamp 80.
                    frames.add(frame(frames.size() * 40L, au.toByteArray()));
                    au.reset();
                }
                continue;
            }
            // The last SPS and PPS seen are kept for the codec config, and they are still written
            // into their access unit.
            sps = type == 7 ? nal : sps;
            pps = type == 8 ? nal : pps;
            // Big-endian 4-byte length prefix: a 300-byte NAL unit is preceded by 0, 0, 1, 44.
            au.writeBytes(new byte[] { (byte) (nal.length >> 24), (byte) (nal.length >> 16), (byte) (nal.length >> 8), (byte) nal.length });
            au.writeBytes(nal);
        }
        // NAL units after the last delimiter form the final frame.
        frames.add(frame(frames.size() * 40L, au.toByteArray()));
        return new MediaSource(Video.getH264CodecConfig(sps, pps), frames);
    }

    /** A-law at 8 kHz: 20 ms frames of 160 bytes. */
    static MediaSource alaw(final byte[] samples) {
        final List<MediaData> frames = new ArrayList<>();
        for (int i = 0; i + 160 <= samples.length; i += 160) {
            // 160 bytes at 8 kHz last 20 ms, so the millisecond timestamp is the byte offset
            // divided by 8 (offset 320 gives 40); a trailing partial frame is dropped.
            frames.add(frame(i / 8, Arrays.copyOfRange(samples, i, i + 160)));
        }
        return new MediaSource(null, frames);
    }

    private static MediaData frame(final long timestamp, final byte[] data) {
        return MediaDataFactory.create((int) timestamp, timestamp, 0, new ByteArray(data));
    }
}
