package com.quanoria.codec.h264;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

/**
 * A Main profile stream (CABAC, I and P frames) made by ffmpeg/libx264, decoded through the media
 * SDK and compared with ffmpeg's own decode of the same stream.
 */
class H264CabacDecodeTest {

    private static final int WIDTH = 96;
    private static final int HEIGHT = 64;
    private static final int FRAMES = 6;

    @Test
    @Timeout(60)
    void decodesMainProfileStreamLikeFfmpeg(@TempDir final Path dir) throws Exception {
        final Path h264 = dir.resolve("main.h264");
        final Path rgb = dir.resolve("main.rgb");

        ffmpeg("-f", "lavfi", "-i", "testsrc2=size=" + WIDTH + "x" + HEIGHT + ":rate=25", "-frames:v", "" + FRAMES, "-c:v", "libx264", "-profile:v", "main", "-bf", "0", "-threads", "1", "-pix_fmt", "yuv420p", h264.toString());
        ffmpeg("-i", h264.toString(), "-f", "rawvideo", "-pix_fmt", "rgb24", rgb.toString());

        // Annex B to one length-prefixed access unit per slice, each in an array of its own that
        // ends with the NAL unit; SPS and PPS go into the avcC record
        byte[] sps = null;
        byte[] pps = null;
        final List<byte[]> accessUnits = new ArrayList<>();

        for (final byte[] nal : splitAnnexB(Files.readAllBytes(h264))) {
            switch (nal[0] & 0x1f) {
                case 7:
                    sps = nal;
                    break;
                case 8:
                    pps = nal;
                    break;
                case 1:
                case 5:
                    accessUnits.add(lengthPrefixed(nal));
                    break;
            }
        }

        final ByteArrayOutputStream avcC = new ByteArrayOutputStream();
        avcC.write(new byte[] { 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1, 0, (byte) sps.length });
        avcC.write(sps);
        avcC.write(new byte[] { 1, 0, (byte) pps.length });
        avcC.write(pps);

        final List<VideoFrame> frames = new ArrayList<>();
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk().createVideoDecoder(Video.H264, avcC.toByteArray(), null);
        final IVideoDecoder.ICallback callback = new IVideoDecoder.ICallback() {
            public void onFrameInfo(final int width, final int height, final int[] frameInfo) {
            }

            public void onDelayedFrame(final Object tag) {
            }

            public void onDecodedFrame(final VideoFrame frame) {
                // the decoder reuses its pixel buffers
                frames.add(new VideoFrame(frame.timestamp, frame.width, frame.height, frame.rgb.clone(), frame.tag));
            }

            public void onException(final Object tag, final Exception e) {
                fail("frame " + tag, e);
            }
        };

        for (int i = 0; i < accessUnits.size(); i++) {
            decoder.decodeFrame(Long.valueOf(i), new ByteArray(accessUnits.get(i)), callback);
        }

        assertEquals(FRAMES, frames.size());

        final byte[] reference = Files.readAllBytes(rgb);

        for (int f = 0; f < FRAMES; f++) {
            final VideoFrame frame = frames.get(f);
            long sum = 0;

            assertEquals(Long.valueOf(f), frame.tag);
            assertEquals(WIDTH, frame.width);
            assertEquals(HEIGHT, frame.height);

            for (int i = 0, r = f * WIDTH * HEIGHT * 3; i < frame.rgb.length; i++) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    sum += Math.abs((frame.rgb[i] >> shift & 0xff) - (reference[r++] & 0xff));
                }
            }

            // colour conversion and rounding differ a little; a misread macroblock costs far more
            final double mean = (double) sum / (frame.rgb.length * 3);

            assertTrue(mean < 2.0, "frame " + f + " differs from ffmpeg by " + mean + " on average");
        }
    }

    private static byte[] lengthPrefixed(final byte[] nal) {
        final byte[] au = new byte[4 + nal.length];

        au[0] = (byte) (nal.length >> 24);
        au[1] = (byte) (nal.length >> 16);
        au[2] = (byte) (nal.length >> 8);
        au[3] = (byte) nal.length;
        System.arraycopy(nal, 0, au, 4, nal.length);
        return au;
    }

    private static List<byte[]> splitAnnexB(final byte[] data) {
        final List<byte[]> nals = new ArrayList<>();
        int start = -1;

        for (int i = 0; i + 3 <= data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                if (start >= 0) {
                    nals.add(trimmed(data, start, i));
                }
                start = i + 3;
                i += 2;
            }
        }

        nals.add(trimmed(data, start, data.length));
        return nals;
    }

    private static byte[] trimmed(final byte[] data, final int from, int to) {
        // zero bytes before a start code belong to the next one
        while (to > from && data[to - 1] == 0) {
            to--;
        }

        final byte[] nal = new byte[to - from];
        System.arraycopy(data, from, nal, 0, nal.length);
        return nal;
    }

    static void ffmpeg(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));

        command.addAll(List.of(args));

        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("ffmpeg timed out");
        }

        assertEquals(0, process.exitValue(), "ffmpeg exit value");
    }
}
