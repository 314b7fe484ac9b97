/*
 * Splits one FLV tag stream into two FLV outputs, with audio tags going to one and video tags to
 * the other, each shifted so its first tag has timestamp 0. Each output gets an audio-only or
 * video-only header just before its first tag. Audio tags are buffered whole, while video bodies
 * are copied in buffer-sized chunks. Video frames whose type is 5 or above are left out of the
 * output.
 */
package com.quanoria.uv.fformat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FlvSplitter extends Flv.TagProcessorAdapter {

    public FlvSplitter(final OutputStream audio, final OutputStream video) {
        this.audioOut   = audio;
        this.videoOut   = video;
        this.audioStart = -1;
        this.videoStart = -1;
        this.buffer     = new byte[1024];
    }

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(int type, int length, int timestamp, InputStream in) throws IOException {
        switch (type) {
            case 8: { // audio
                if (audioStart < 0) {
                    audioStart = timestamp;
                    Flv.writeHeader(audioOut, new Flv.Header(true, false));
                }
                if (length > buffer.length)
                    buffer = new byte[length];
                new DataInputStream(in).readFully(buffer, 0, length);
                Flv.writeTag(audioOut, type, timestamp - audioStart, buffer, 0, length);
                break;
            }

            case 9: { // video
                if (videoStart < 0) {
                    videoStart = timestamp;
                    Flv.writeHeader(videoOut, new Flv.Header(false, true));
                }

                // The first body byte is read before the skip decision, so it has to be written
                // out by hand ahead of the remaining length - 1 bytes.
                int videoInfo = in.read();
                // video frames of type 5 and above are skipped
                if (FlvTool.getVideoFrame(videoInfo) < 5) {
                    Flv.writeTagHeader(videoOut, type, timestamp - videoStart, length);
                    videoOut.write(videoInfo);
                    // Copies the rest in chunks of at most buffer.length; for length 2500 and a
                    // 1024-byte buffer it copies 1024, 1024 and then 451 bytes before stopping.
                    for(int left = length - 1; true; left -= buffer.length) {
                        int toRead = Math.min(buffer.length, left);
                        new DataInputStream(in).readFully(buffer, 0, toRead);
                        videoOut.write(buffer, 0, toRead);
                        if (left <= toRead)
                            break;
                    }
                    Flv.writeTagTrailer(videoOut, length);
                }
                break;
            }
        }
    }

    /*
     * private
     */

    private OutputStream audioOut;
    private OutputStream videoOut;
    private int          audioStart;
    private int          videoStart;
    private byte[]       buffer;
}
