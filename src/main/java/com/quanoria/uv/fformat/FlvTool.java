package com.quanoria.uv.fformat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Contains various FLV-related utilities.
 */
public final class FlvTool {

    /**
     * Returns the frame type stored in the high 4 bits of the video info byte.
     */
    public static int getVideoFrame(int videoInfo) {
        return (videoInfo >> 4) & 0xF;
    }

    /**
     * Returns the codec id stored in the low 4 bits of the video info byte.
     */
    public static int getVideoCodec(int videoInfo) {
        return videoInfo & 0xF;
    }

    /**
     * Returns script data snapshots from given FLV file.
     *
     * @param filename name of the FLV file to retrieve data from
     *
     * @return list of script data snapshots
     */
    public static List getDataFrames(String filename) {
        final List result = new ArrayList();
        processFile(filename, new DataFrameCollector(result));
        return result;
    }

    /**
     * Returns {@link FlvTool.FileInfo} object for given FLV file.
     *
     * @return FLV file information
     */
    public static FlvTool.FileInfo getInfo(String filename) {
        final FlvTool.FileInfo result = new FlvTool.FileInfo();
        processFile(filename, new FileInfoCollector(result));
        return result;
    }

    public static void check(String filename) {
        processFile(filename, new TagSkipper());
    }

    /**
     * Muxes audio and video streams into one.
     * <p>
     * For given files "/tmp/audio.flv" and "/tmp/video.flv",
     * resulting file "/tmp/dummy.flv" will contain audio from the first
     * and video from the second input file.
     *
     * @param audioFilename filename of the FLV file to take audio stream from
     * @param videoFilename filename of the FLV file to take video stream from
     * @param output        resulting FLV file
     */
    @SneakyThrows
    public static void merge(final String audioFilename,
                             final String videoFilename,
                             final String output) {
        if (!(new File(audioFilename).exists()))
            throw new IllegalArgumentException("Audio file doesn't exists!");
        if (!(new File(videoFilename).exists()))
            throw new IllegalArgumentException("Video file doesn't exists!");
        
        InputStream audio = null, video = null;
        OutputStream out = null;
        try {
        	audio = new FileInputStream(audioFilename);
        	video = new FileInputStream(videoFilename);
            out   = new BufferedOutputStream(new FileOutputStream(output), 32 * 1024); // 32 KB 
            
            Flv.readHeader(audio);
            Flv.readHeader(video);

            Flv.writeHeader(out, new Flv.Header(true, true));

            final TagCapture aCap = new TagCapture(8);
            final TagCapture vCap = new TagCapture(9);

            out: while (true) {
                if (!vCap.hasPending()) {
                    while (Flv.readTag(video, vCap)) {
                        if (vCap.hasPending())
                            break;
                    }
                }

                if (!aCap.hasPending()) {
                    while (Flv.readTag(audio, aCap)) {
                        if (aCap.hasPending())
                            break;
                    }
                }

                if (vCap.hasPending()) {
                    if (aCap.hasPending()) {
                        if (vCap.getTimestamp() <= aCap.getTimestamp())
                            vCap.writeTo(out);
                        else
                            aCap.writeTo(out);
                    }
                    else
                        vCap.writeTo(out);
                }
                else if (aCap.hasPending())
                    aCap.writeTo(out);
                else
                    break out;
            }
            out.flush();
        }
        catch (final Exception e) {
            throw new Exception(e);
        }
        finally {
        	if (audio != null)
            try {
            	audio.close();
            } catch (final Exception ignored) {}
        	if (video != null)
            try {
            	video.close();
            } catch (final Exception ignored) {}
        	if (out != null) {
        		try {
            		out.close();
        		} catch (final Exception e) {}
        	}
        }
    }

    /**
     * Converts given FLV file to one containing MP3 audio stream only.
     * <p>
     * For given input file "/tmp/document.flv" resulting file "/tmp/document.mp3"
     * will contain MP3 audio stream from input file.
     *
     * @param input  FLV file to save audio from
     * @param output resulting MP3 file
     */
    @SneakyThrows
    public static void convertFlvToMp3(String input, String output) {
        if ((new File(output)).exists())
            throw new IllegalArgumentException("Audio file exists!");

        OutputStream out = null;
		try {
	        out = new BufferedOutputStream(new FileOutputStream(output), 32 * 1024);
	        processFile(input, new AudioExtractor(out));
	        out.flush();
		}
		catch (Exception e) {
			throw new Exception(e);
		}
		finally {
			if (out != null)
				try {
					out.close();
				} catch (final Exception e) {}
		}
    }

    /**
     * Splits given FLV file into two containing audio and video samples correspondingly.
     *
     * @param input    FLV file to split
     * @param audioOut resulting FLV file containing audio stream only
     * @param videoOut resulting FLV file containing video stream only
     */
    @SneakyThrows
    public static void split(String input, String audioOut, String videoOut) {
        if ((new File(audioOut)).exists())
            throw new IllegalArgumentException("Audio file exists!");
        if ((new File(videoOut)).exists())
            throw new IllegalArgumentException("Video file exists!");
        
        OutputStream audio = null, video = null;
		try {
	        processFile(input, new FlvSplitter(
	                audio = new BufferedOutputStream(new FileOutputStream(audioOut), 32 * 1024),
	                video = new BufferedOutputStream(new FileOutputStream(videoOut), 32 * 1024)));
	        audio.flush();
	        video.flush();
		}
		catch (Exception e) {
			throw new Exception(e);
		}
        finally {
        	if (audio != null)
        		try {
        			audio.close();
        		} catch (final Exception e) {}
        	if (video != null)
        		try {
        			video.close();
        		} catch (final Exception e) {}
        }
    }

    /*
     * helpers
     */

    @SneakyThrows
    public static void processFile(final String filename, final Flv.ITagProcessor tp) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(new File(filename));
            Flv.readHeader(stream);
            while (Flv.readTag(stream, tp)) {}
        }
        catch (final Exception e) {
            throw new Exception(e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (final Exception ignore) {}
            }
        }
    }

    private FlvTool() {}

    /**
     * Keeps track of FLV file stats.
     *
     * @see FlvTool#getInfo(String)
     */
    public static final class FileInfo {

        public int audioFrames         = 0;
        public int audioFramesSize     = 0;
        public int audioStreamDuration = 0;

        public int videoFrames         = 0;
        public int videoFramesSize     = 0;
        public int videoStreamDuration = 0;

        public int dataFrames          = 0;
        public int dataFramesSize      = 0;

        @Override
        public String toString() {
            return "FileInfo [" +
                        "audio (frames/size/duration): " + audioFrames + '/' +
                                                         audioFramesSize + '/' +
                                                         audioStreamDuration + "; " +
                        "video (frames/size/duration): " + videoFrames + '/' +
                                                         videoFramesSize + '/' +
                                                         videoStreamDuration + "; " +
                        "data (frames/size): "           + dataFrames + '/' +
                                                         dataFramesSize +
                    ']';
        }
    }
}
