package com.quanoria.codec.h264;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.quanoria.TestSupport;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

/**
 * H.264 decoding of CABAC streams (Main and High profile) made by ffmpeg/libx264, against
 * ffmpeg's own decode.
 */
@Timeout(60)
class H264CabacDecodeTest {

    /**
     * A Main profile stream (I and P pictures), SPS and PPS in-band, decoded through the
     * media SDK into RGB frames that carry the caller's tag and are close to ffmpeg's pictures.
     */
    @Test
    void decodesMainProfileStreamIntoRgbFrames(@TempDir final Path dir) throws Exception {
        TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc2=size=96x64:rate=25", "-frames:v", "6",
            "-c:v", "libx264", "-profile:v", "main", "-bf", "0", "-threads", "1", "-pix_fmt", "yuv420p", "main.h264");
        final byte[] rgb = TestSupport.ffmpeg(dir, "-i", "main.h264", "-f", "rawvideo", "-pix_fmt", "rgb24", "main.rgb");

        // each NAL unit length-prefixed in an array of its own
        final List<byte[]> units = TestSupport.nalUnits(Files.readAllBytes(dir.resolve("main.h264")));
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
            .createVideoDecoder(VideoCodec.H264, null, new VideoTrackInfo());
        final H264DecoderTest.Frames frames = new H264DecoderTest.Frames();
        for (int i = 0; i < units.size(); i++) {
            final byte[] frame = new byte[4 + units.get(i).length];
            IOUtils.writeIntBE(frame, 0, units.get(i).length);
            System.arraycopy(units.get(i), 0, frame, 4, units.get(i).length);
            decoder.decodeFrame("nal" + i, new ByteArray(frame), frames);
        }

        // SPS, PPS and SEI, then the pictures
        assertEquals(List.of("nal3", "nal4", "nal5", "nal6", "nal7", "nal8"), frames.tags);
        for (int f = 0; f < frames.frames.size(); f++) {
            final VideoFrame frame = frames.frames.get(f);
            assertEquals(96, frame.width);
            assertEquals(64, frame.height);
            long sum = 0;
            for (int i = 0, r = f * frame.rgb.length * 3; i < frame.rgb.length; i++) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    sum += Math.abs(((frame.rgb[i] >> shift) & 0xFF) - (rgb[r++] & 0xFF));
                }
            }
            // colour conversion rounds a little differently; a misread macroblock costs far more
            assertTrue(sum < frame.rgb.length * 3 * 2, "frame " + f + " mean difference " + sum / (3.0 * frame.rgb.length));
        }
    }

    /**
     * The CABAC parsing rules, checked sample for sample against ffmpeg on streams that use them:
     * every I and P macroblock type and sub-macroblock partition, intra macroblocks in P slices,
     * several reference pictures and slices, large levels and motion vector differences, each
     * cabac_init_idc; then the High profile with the 8x8 transform and Intra 8x8.
     */
    @Test
    void decodedPlanesEqualFfmpeg(@TempDir final Path dir) throws Exception {
        final String[][] encodings = {
            { "main", "slices=3:ref=3:cabac-idc=1:qp=8", "none" },
            { "main", "ref=2:cabac-idc=2:qp=36:merange=32", "none" },
            { "high", "ref=2:qp=20", "none" },
        };

        for (final String[] encoding : encodings) {
            // explicit weighted prediction is not applied by the decoder, so it is switched off
            final byte[] stream = TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "testsrc2=size=176x144:rate=25,scroll=h=0.013:v=0.007",
                "-frames:v", "8", "-c:v", "libx264", "-profile:v", encoding[0], "-preset", "slow", "-bf", "0", "-threads", "1",
                "-x264-params", "scenecut=0:keyint=30:weightp=0:partitions=all:" + encoding[1], "-pix_fmt", "yuv420p", "stream.h264");
            final byte[] planes = TestSupport.ffmpeg(dir, "-skip_loop_filter", encoding[2], "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "yuv420p", "planes.yuv");
            assertEquals(8 * 176 * 144 * 3 / 2, planes.length);

            final H264.Decoder decoder = new H264.Decoder();
            decoder.invoke("setDeblockingDisabled", Boolean.valueOf(encoding[2].equals("all")));
            assertArrayEquals(planes, H264DecoderTest.decodePlanes(decoder, TestSupport.nalUnits(stream)), encoding[0] + " " + encoding[1]);
        }
    }

    /**
     * High profile intra pictures (a seeded cellular automaton) in slices of 12 macroblocks, so
     * that a slice starts inside a row: the macroblock one row below that start has its left and
     * top neighbours but not the top-left one, which the Intra 8x8 reference sample filtering must
     * replace. The planes equal ffmpeg's.
     */
    @Test
    void intra8x8InSlicesStartingInsideARowEqualsFfmpeg(@TempDir final Path dir) throws Exception {
        final byte[] stream = TestSupport.ffmpeg(dir, "-f", "lavfi", "-i", "cellauto=size=176x144:rate=25:seed=1",
            "-frames:v", "8", "-c:v", "libx264", "-profile:v", "high", "-preset", "slow", "-threads", "1",
            "-x264-params", "keyint=1:slice-max-mbs=12:qp=20", "-pix_fmt", "yuv420p", "stream.h264");
        final byte[] planes = TestSupport.ffmpeg(dir, "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "yuv420p", "planes.yuv");
        assertEquals(8 * 176 * 144 * 3 / 2, planes.length);
        assertArrayEquals(planes, H264DecoderTest.decodePlanes(new H264.Decoder(), TestSupport.nalUnits(stream)));
    }
}
