/*
 * Writes the bytes of each received media data object, whole, to a buffered file opened in the
 * constructor. onTeardown and release flush and then close the stream and set the field to null,
 * so later data is dropped and repeated release calls do nothing.
 */
package com.quanoria.uv.client.rtsp.video;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class OutputStreamVideo implements IVideo {

    protected OutputStream os;

    public OutputStreamVideo(String file) throws Exception {
        this.os = new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public void onPlay(final MediaTrackInfo[] tracks) {
    }

    @Override
    public void onMediaData(final MediaTrackInfo track, final MediaData data) throws Exception {
        if (this.os == null) return;
        data.write(this.os, 0, data.size());
    }

    @Override
    public void onTeardown() {
        this.release();
    }

    @Override
    public void release() {
        if (this.os == null) return;
        try {
            try {
                this.os.flush();
            } finally {
                // close runs even when flush throws, so the file handle is released either way.
                this.os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally, so a failed flush or close still leaves this writer closed for
            // good.
            this.os = null;
        }
    }
}
