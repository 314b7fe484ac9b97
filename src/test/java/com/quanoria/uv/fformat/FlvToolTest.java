/*
 * Runs FlvTool on two one-second FLV files that ffmpeg builds once for the whole class, and checks
 * the results against what ffprobe reports for the same files. The files come from generate and
 * are shared by every test in the class. packets sums ffprobe's packet list for one stream type,
 * and ffprobe splits ffprobe's output into lines. The tests cover header and tag counts,
 * onMetaData decoding, rejection of broken files, splitting and merging streams, and MP3
 * extraction.
 */
package com.quanoria.uv.fformat;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FlvTool on one-second FLV files made by ffmpeg, checked against ffprobe.
 */
@Timeout(60)
class FlvToolTest {

    /**
     * The directory is static, so the files made in generate stay there for every test, and the
     * split, merge and broken files are written next to them.
     */
    @TempDir
    static Path dir;

    /** FLV1 video and MP3 audio: every tag is one ffprobe packet. */
    static String flv1Mp3;
    /** H.264 video and AAC audio: with AAC/AVC sequence headers and an AVC end-of-sequence tag. */
    static String h264Aac;

    @BeforeAll
    static void generate() throws Exception {
        // With 22050 Hz MP3 and FLV1 video, no sequence header tags are written, so tag counts can
        // equal ffprobe packet counts exactly.
        flv1Mp3 = generate("flv1-mp3.flv", "sine=sample_rate=22050:duration=1", "-c:v", "flv", "-c:a", "libmp3lame");
        h264Aac = generate("h264-aac.flv", "sine=sample_rate=44100:duration=1", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac");
    }

    @Test
    void getInfoMatchesFfprobe() throws Exception {
        final FlvTool.FileInfo info = FlvTool.getInfo(flv1Mp3);
        // Each array holds the packet count, the sum of packet sizes and the pts span, so a[0] is
        // also the number of one-byte tag headers added to the size.
        final long[] a = packets(flv1Mp3, "a"), v = packets(flv1Mp3, "v");
        // tag sizes include the 1-byte audio/video tag header
        assertArrayEquals(new long[] {a[0], a[1] + a[0], a[2], v[0], v[1] + v[0], v[2], 1},
                new long[] {info.audioFrames, info.audioFramesSize, info.audioStreamDuration,
                            info.videoFrames, info.videoFramesSize, info.videoStreamDuration, info.dataFrames}, info.toString());

        // The H.264 file is only checked for counts, because its sequence header tags have no
        // ffprobe packet.
        final FlvTool.FileInfo avc = FlvTool.getInfo(h264Aac);
        assertEquals(packets(h264Aac, "a")[0] + 1, avc.audioFrames);   // + AAC sequence header
        assertEquals(packets(h264Aac, "v")[0] + 2, avc.videoFrames);   // + AVC sequence header, end of sequence
    }

    @Test
    void getDataFramesReturnsOnMetaData() throws Exception {
        final List frames = FlvTool.getDataFrames(h264Aac);
        assertEquals(1, frames.size());
        final List frame = (List) frames.get(0);
        assertEquals("onMetaData", frame.get(0));
        final Map meta = (Map) frame.get(1);

        // With csv=p=0, ffprobe prints one line per stream in input order: the video
        // "width,height" line first, then the audio sample rate line.
        final String[] stream = ffprobe(h264Aac, "-show_entries", "stream=width,height,sample_rate", "-of", "csv=p=0");
        assertEquals(stream[0], meta.get("width") + "," + meta.get("height"));
        assertEquals(stream[1], String.valueOf(meta.get("audiosamplerate")));
        assertEquals(7, meta.get("videocodecid"));
        assertEquals(10, meta.get("audiocodecid"));
        // generate passes -ac 1 for both files, so the metadata must say mono.
        assertEquals(Boolean.FALSE, meta.get("stereo"));
        assertEquals(ffprobe(h264Aac, "-show_entries", "format_tags=encoder", "-of", "csv=p=0")[0], meta.get("encoder"));
        // The sources in generate are one second long, so a tenth of a second of slack is allowed
        // for the encoder's padding.
        assertEquals(1.0, ((Number) meta.get("duration")).doubleValue(), 0.1);
    }

    @Test
    void checkPassesGoodFileAndThrowsOnBrokenOnes() throws Exception {
        FlvTool.check(h264Aac);

        final byte[] bytes = Files.readAllBytes(Path.of(h264Aac));
        // Dropping the last 100 bytes leaves the final tag incomplete, which check must report.
        final Path truncated = Files.write(dir.resolve("truncated.flv"), Arrays.copyOf(bytes, bytes.length - 100));
        assertThrows(Exception.class, () -> FlvTool.check(truncated.toString()));

        // copyOf made a new array, so bytes still holds the whole good file here; only the first
        // byte of the FLV signature is spoiled.
        bytes[0] = 'X';
        final Path notFlv = Files.write(dir.resolve("not.flv"), bytes);
        assertThrows(Exception.class, () -> FlvTool.check(notFlv.toString()));
    }

    @Test
    void splitThenMergeGivesTheStreamsBack() throws Exception {
        final String audio = dir.resolve("split-a.flv").toString(), video = dir.resolve("split-v.flv").toString();
        FlvTool.split(h264Aac, audio, video);
        assertArrayEquals(new String[] {"aac"}, ffprobe(audio, "-show_entries", "stream=codec_name", "-of", "csv=p=0"));
        assertArrayEquals(new String[] {"h264"}, ffprobe(video, "-show_entries", "stream=codec_name", "-of", "csv=p=0"));
        // Splitting must keep every packet of each stream, not only produce the right codec.
        assertEquals(packets(h264Aac, "a")[0], packets(audio, "a")[0]);
        assertEquals(packets(h264Aac, "v")[0], packets(video, "v")[0]);

        final String merged = dir.resolve("merged.flv").toString();
        FlvTool.merge(audio, video, merged);
        // The merged file must match the original per stream in packet count, total size and pts
        // span.
        for (final String type : new String[] {"a", "v"})
            assertArrayEquals(packets(h264Aac, type), packets(merged, type), type);
        // header TypeFlags: 4 audio, 1 video
        assertEquals(List.of(4, 1, 5), List.of(Files.readAllBytes(Path.of(audio))[4], Files.readAllBytes(Path.of(video))[4],
                Files.readAllBytes(Path.of(merged))[4]).stream().map(Byte::intValue).toList());
        final FlvTool.FileInfo before = FlvTool.getInfo(h264Aac), after = FlvTool.getInfo(merged);
        // Merging drops the script data tag, so the merged info must equal the original with only
        // its data line rewritten to 0/0.
        assertEquals(before.toString().replace("data (frames/size): 1/" + before.dataFramesSize, "data (frames/size): 0/0"), after.toString());
    }

    @Test
    void convertFlvToMp3GivesMp3() throws Exception {
        final String mp3 = dir.resolve("out.mp3").toString();
        FlvTool.convertFlvToMp3(flv1Mp3, mp3);
        assertArrayEquals(new String[] {"mp3"}, ffprobe(mp3, "-show_entries", "stream=codec_name", "-of", "csv=p=0"));
        final long[] flv = packets(flv1Mp3, "a"), out = packets(mp3, "a");
        assertEquals(flv[0], out[0]);
        // The MP3 file must be exactly the raw audio packets, with no FLV tag bytes or extra
        // header, so its length equals their summed size.
        assertEquals(flv[1], new File(mp3).length());
    }

    /*
     * helpers
     */

    private static String generate(final String name, final String audio, final String... codecs) throws Exception {
        // Output goes into the shared temp directory, and the returned path is used by the tests
        // as a plain string.
        final String file = dir.resolve(name).toString();
        // Two lavfi inputs: a 64x48 test pattern at 10 fps and the given audio source, both one
        // second, made mono at 32 kbit/s.
        final String[] head = {"-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=1",
                               "-f", "lavfi", "-i", audio, "-ac", "1", "-b:a", "32k"};
        // The command is head, then codecs, then the output file; for the four flv1Mp3 codec
        // arguments that is 12 + 4 + 1 = 17 entries, with the file at index 16.
        final String[] cmd = Arrays.copyOf(head, head.length + codecs.length + 1);
        System.arraycopy(codecs, 0, cmd, head.length, codecs.length);
        cmd[cmd.length - 1] = file;
        TestSupport.ffmpeg(dir, cmd);
        return file;
    }

    /** @return packet count, sum of packet sizes, last pts - first pts of the stream type ("a"/"v") */
    private static long[] packets(final String file, final String type) throws Exception {
        // Stays {0, 0, 0} when ffprobe lists no packet for the stream type.
        final long[] result = {0, 0, 0};
        // -1 marks that no pts has been seen yet, so pts values are taken to be non-negative.
        long first = -1;
        for (final String line : ffprobe(file, "-select_streams", type, "-show_entries", "packet=pts,size", "-of", "csv=p=0")) {
            final String[] f = line.split(",");
            final long pts = Long.parseLong(f[0]);
            if (first < 0)
                first = pts;
            ++result[0];
            result[1] += Long.parseLong(f[1]);
            // Reset on every line, so after the loop it holds last minus first pts; the last
            // packet's own duration is not counted.
            result[2] = pts - first;
        }
        return result;
    }

    private static String[] ffprobe(final String file, final String... args) throws Exception {
        // Blank lines are dropped, so a trailing newline does not turn into an empty entry or a
        // failed parse.
        return TestSupport.ffprobe(Path.of(file), args).lines().filter(l -> !l.isBlank()).toArray(String[]::new);
    }
}
