package com.quanoria.codec.h264;

import static com.quanoria.TestSupport.ffmpeg;
import static com.quanoria.TestSupport.nalUnits;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.quanoria.codec.Video;
import com.quanoria.io.ByteArray;
import com.quanoria.io.IOUtils;
import com.quanoria.uv.media.core.IVideoDecoder;
import com.quanoria.uv.media.core.VideoCodec;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.core.VideoTrackInfo;
import com.quanoria.uv.media.java.video.VideoFrameFactory;
import com.quanoria.uv.media.sdk.MediaSdkFactory;

/**
 * H.264 decoding through the media SDK.
 * <p>
 * Test data in src/test/resources/h264, made once with Debian's ffmpeg 5.1 (libx264), start codes
 * rewritten to 00 00 00 01 and SEI dropped:
 * <pre>
 * ffmpeg -f lavfi -i "testsrc=size=64x48:rate=25,scroll=h=0.031:v=0.017" -frames:v 5 -c:v libx264
 *   -profile:v baseline -x264-params scenecut=0:keyint=10 -bf 0 -threads 1 -pix_fmt yuv420p
 *   -bsf:v filter_units=remove_types=6 baseline.h264
 * ffmpeg -i baseline.h264 -vf "select=eq(n\,4)" -frames:v 1 -pix_fmt rgb24 baseline-frame4.png
 * </pre>
 * The stream holds SPS, PPS, an IDR picture and four P pictures, one NAL unit each.
 */
@Timeout(30)
class H264DecoderTest {

    static byte[] resource(final String name) throws IOException {
        try (InputStream in = H264DecoderTest.class.getResourceAsStream("/h264/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Offsets of the 00 00 00 01 start codes. */
    static List<Integer> startCodes(final byte[] stream) {
        final List<Integer> offsets = new ArrayList<>();
        for (int i = Video.findNext00000001StartIndex(stream, 0, stream.length); i >= 0;
                i = Video.findNext00000001StartIndex(stream, i + 1, stream.length - i - 1)) {
            offsets.add(i);
        }
        return offsets;
    }

    static final class Frames extends IVideoDecoder.CallbackAdapter {
        final List<VideoFrame> frames = new ArrayList<>();
        final List<Object> tags = new ArrayList<>();

        @Override
        public void onDecodedFrame(final VideoFrame frame) {
            tags.add(frame.tag);
            frames.add(VideoFrameFactory.clone(frame));
        }

        @Override
        public void onException(final Object tag, final Exception e) {
            throw new AssertionError("frame " + tag, e);
        }
    }

    /** Feeds each length-prefixed NAL unit of stream as one frame, tagged with its index. */
    static void decodeNalUnits(final IVideoDecoder decoder, final byte[] stream, final int from, final int to, final Frames frames) {
        for (int off = from, i = 0; off < to; i++) {
            final int size = IOUtils.readIntBE(stream, off);
            decoder.decodeFrame("nal" + i, new ByteArray(stream, off, 4 + size), frames);
            off += 4 + size;
        }
    }

    static void assertClose(final VideoFrame expected, final VideoFrame actual) {
        assertEquals(expected.width, actual.width);
        assertEquals(expected.height, actual.height);
        long sum = 0;
        for (int i = 0; i < expected.width * expected.height; i++) {
            for (int shift = 0; shift <= 16; shift += 8) {
                final int d = Math.abs(((expected.rgb[i] >> shift) & 0xFF) - ((actual.rgb[i] >> shift) & 0xFF));
                assertTrue(d <= 4, "pixel " + i + " differs by " + d);
                sum += d;
            }
        }
        assertTrue(sum < expected.width * expected.height * 3, "mean difference " + sum / (3.0 * expected.width * expected.height));
    }

    /**
     * SPS and PPS in-band, decoded into RGB frames carrying the caller's tag; the last P picture
     * is saved as PNG and matches ffmpeg's decode.
     */
    @Test
    void decodesBaselineStreamIntoRgbFrames(@TempDir final Path dir) throws IOException {
        final byte[] stream = resource("baseline.h264");
        VideoCodec.replaceH26400000001WithNalSize(new ByteArray(stream));

        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
            .createVideoDecoder(VideoCodec.H264, null, new VideoTrackInfo());
        final Frames frames = new Frames();
        decodeNalUnits(decoder, stream, 0, stream.length, frames);

        assertEquals(List.of("nal2", "nal3", "nal4", "nal5", "nal6"), frames.tags);
        for (final VideoFrame frame : frames.frames) {
            assertEquals(64, frame.width);
            assertEquals(48, frame.height);
        }
        final File png = dir.resolve("frame4.png").toFile();
        VideoFrameFactory.saveAsPng(png, frames.frames.get(4));

        final Path reference = dir.resolve("reference.png");
        Files.write(reference, resource("baseline-frame4.png"));
        assertClose(VideoFrameFactory.load(reference.toFile()), VideoFrameFactory.load(png));
    }

    /** Decodes each NAL unit as a frame with the internal decoder and returns the Y, Cb, Cr planes. */
    static byte[] decodePlanes(final H264.Decoder decoder, final List<byte[]> units) {
        final ByteArrayOutputStream planes = new ByteArrayOutputStream();
        final com.quanoria.codec.IVideoDecoder.ICallback callback = new com.quanoria.codec.IVideoDecoder.CallbackAdapter() {
            @Override
            public void onDecodedFrame(final Object tag, final int width, final int height, final byte[][] ycbcr) {
                for (final byte[] plane : ycbcr) {
                    planes.write(plane, 0, plane.length);
                }
            }

            @Override
            public void onException(final Object tag, final Exception e) {
                throw new AssertionError(e);
            }
        };
        for (final byte[] unit : units) {
            final byte[] frame = new byte[4 + unit.length];
            IOUtils.writeIntBE(frame, 0, unit.length);
            System.arraycopy(unit, 0, frame, 4, unit.length);
            decoder.decodeFrame(null, new ByteArray(frame), callback);
        }
        return planes.toByteArray();
    }

    /**
     * The rules the decode rests on, checked sample for sample against ffmpeg: intra 4x4 and
     * 16x16 luma and chroma prediction, quarter-sample motion compensation with sub-8x8
     * partitions and several reference pictures, and the loop filter with alpha/beta offsets, a
     * chroma QP offset, QP changing per macroblock and slice edges, then the same with the loop filter switched off.
     */
    @Test
    void decodedPlanesEqualFfmpegWithAndWithoutLoopFilter(@TempDir final Path dir) throws Exception {
        final byte[] stream = ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=176x144:rate=25,scroll=h=0.013:v=0.007",
            "-frames:v", "10", "-c:v", "libx264", "-profile:v", "baseline", "-preset", "slow", "-bf", "0", "-threads", "1",
            "-x264-params", "scenecut=0:keyint=30:slices=3:ref=3:deblock=2,-1:chroma-qp-offset=4:partitions=all:crf=30",
            "-pix_fmt", "yuv420p", "stream.h264");
        final List<byte[]> units = nalUnits(stream);

        final byte[] filtered = ffmpeg(dir, "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "yuv420p", "filtered.yuv");
        assertEquals(10 * 176 * 144 * 3 / 2, filtered.length);
        assertArrayEquals(filtered, decodePlanes(new H264.Decoder(), units));

        final byte[] unfiltered = ffmpeg(dir, "-skip_loop_filter", "all", "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "yuv420p", "unfiltered.yuv");
        final H264.Decoder decoder = new H264.Decoder();
        assertEquals(Boolean.TRUE, decoder.invoke("setDeblockingDisabled", Boolean.TRUE));
        assertArrayEquals(unfiltered, decodePlanes(decoder, units));
    }

    /**
     * The picture size read from the SPS, and a stream that starts with P pictures: they are
     * dropped without a callback until the IDR picture arrives.
     */
    @Test
    void readsSizeFromSpsAndDropsFramesUntilKeyFrame() throws IOException {
        final byte[] stream = resource("baseline.h264");
        final List<Integer> nal = startCodes(stream);
        final ByteArray sps = new ByteArray(stream, nal.get(0) + 4, nal.get(1) - nal.get(0) - 4);
        final ByteArray pps = new ByteArray(stream, nal.get(1) + 4, nal.get(2) - nal.get(1) - 4);
        final byte[] config = VideoCodec.getH264CodecConfig(sps, pps);
        final int info = VideoCodec.getH264Info(config);
        assertEquals("64x48", VideoCodec.getInfo(info));
        assertEquals(64, Video.getVideoWidth(info));
        assertEquals(48, Video.getVideoHeight(info));

        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
            .createVideoDecoder(VideoCodec.H264, config, null);
        final Frames frames = new Frames();

        // the P pictures, converted in place as a slice of the stream (offset != 0)
        VideoCodec.replaceH26400000001WithNalSize(new ByteArray(stream, nal.get(3), stream.length - nal.get(3)));
        decodeNalUnits(decoder, stream, nal.get(3), stream.length, frames);
        assertEquals(0, frames.frames.size());

        VideoCodec.replaceH26400000001WithNalSize(new ByteArray(stream, nal.get(2), nal.get(3) - nal.get(2)));
        decodeNalUnits(decoder, stream, nal.get(2), stream.length, frames);
        assertEquals(List.of("nal0", "nal1", "nal2", "nal3", "nal4"), frames.tags);
    }

    /** Length-prefixes the NAL units into one access unit. */
    static ByteArray accessUnit(final List<byte[]> nalUnits) {
        final ByteArrayOutputStream unit = new ByteArrayOutputStream();
        for (final byte[] nal : nalUnits) {
            final byte[] size = new byte[4];
            IOUtils.writeIntBE(size, 0, nal.length);
            unit.write(size, 0, 4);
            unit.write(nal, 0, nal.length);
        }
        return new ByteArray(unit.toByteArray());
    }

    /** A Baseline stream of x264 with an access unit delimiter (type 9) before each picture. */
    static List<byte[]> delimitedStream(final Path dir, final int frames) throws Exception {
        return nalUnits(ffmpeg(dir, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25", "-frames:v", String.valueOf(frames), "-c:v", "libx264",
            "-profile:v", "baseline", "-bf", "0", "-x264-params", "keyint=5:scenecut=0:aud=1", "-pix_fmt", "yuv420p", "stream.h264"));
    }

    /**
     * Whole access units with a null config (delimiter, SPS, PPS and IDR slice in one before each
     * key picture): every picture comes back and matches ffmpeg's decode.
     */
    @Test
    void decodesWholeAccessUnitsWithInBandParameterSets(@TempDir final Path dir) throws Exception {
        final List<byte[]> nal = delimitedStream(dir, 10);
        final byte[] rgb = ffmpeg(dir, "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "rgb24", "frames.rgb");
        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
            .createVideoDecoder(VideoCodec.H264, null, new VideoTrackInfo());
        final Frames frames = new Frames();
        for (int from = 0, to = 1, i = 0; from < nal.size(); from = to++, i++) {
            while (to < nal.size() && (nal.get(to)[0] & 0x1f) != 9) to++;
            decoder.decodeFrame(i, accessUnit(nal.subList(from, to)), frames);
        }
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), frames.tags);
        for (int i = 0; i < 10; i++) {
            final int[] expected = new int[64 * 48];
            for (int p = 0, o = i * expected.length * 3; p < expected.length; p++, o += 3)
                expected[p] = (rgb[o] & 0xFF) << 16 | (rgb[o + 1] & 0xFF) << 8 | rgb[o + 2] & 0xFF;
            assertClose(new VideoFrame(64, 48, expected), frames.frames.get(i));
        }
    }

    /**
     * SPS and PPS alone are configuration: they pass the key-frame gate without opening it, so a
     * P picture after them is still dropped. SPS, PPS and an IDR slice in one access unit are a
     * key frame. A delimiter in front changes neither.
     */
    @Test
    void parameterSetsBeforeAnIdrSliceMakeAKeyFrame(@TempDir final Path dir) throws Exception {
        final List<byte[]> nal = delimitedStream(dir, 2); // AUD SPS PPS SEI IDR, AUD P
        final ByteArray config = accessUnit(nal.subList(1, 3));
        final ByteArray key = accessUnit(List.of(nal.get(1), nal.get(2), nal.get(4)));
        final ByteArray p = accessUnit(nal.subList(5, 7));
        assertTrue(H264.isConfigurationFrame(config, 4));
        assertTrue(H264.isConfigurationFrame(accessUnit(nal.subList(0, 3)), 4));
        assertFalse(H264.isKeyFrame(config, 4));
        assertTrue(H264.isKeyFrame(key, 4));
        assertTrue(H264.isKeyFrame(accessUnit(nal.subList(0, 5)), 4));
        assertFalse(H264.isConfigurationFrame(key, 4));

        final IVideoDecoder decoder = MediaSdkFactory.getMediaSdk().getMediaCodecSdk()
            .createVideoDecoder(VideoCodec.H264, null, new VideoTrackInfo());
        final Frames frames = new Frames();
        decoder.decodeFrame("config", config, frames);
        decoder.decodeFrame("p", p, frames);
        assertEquals(List.of(), frames.tags);
        decoder.decodeFrame("key", key, frames);
        decoder.decodeFrame("p", p, frames);
        assertEquals(List.of("key", "p"), frames.tags);
    }

    /**
     * Pictures of two slices, the second one holding only the last macroblock: the still P
     * pictures code the first slice as one skip run that ends before the picture does. Each
     * picture comes back once and equals ffmpeg's decode.
     */
    @Test
    void sliceEndingInSkipRunBeforeLastMacroblock(@TempDir final Path dir) throws Exception {
        final byte[] stream = ffmpeg(dir, "-f", "lavfi", "-i", "smptebars=size=64x48:rate=25", "-frames:v", "5", "-c:v", "libx264",
            "-profile:v", "baseline", "-bf", "0", "-threads", "1", "-x264-params", "scenecut=0:keyint=30:slice-max-mbs=11",
            "-pix_fmt", "yuv420p", "stream.h264");
        final byte[] planes = ffmpeg(dir, "-i", "stream.h264", "-f", "rawvideo", "-pix_fmt", "yuv420p", "planes.yuv");
        assertEquals(5 * 64 * 48 * 3 / 2, planes.length);
        assertArrayEquals(planes, decodePlanes(new H264.Decoder(), nalUnits(stream)));
    }
}
