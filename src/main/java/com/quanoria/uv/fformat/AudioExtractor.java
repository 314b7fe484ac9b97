/*
 * Writes the body of each audio tag to one output stream with its first byte dropped, so the
 * output is the audio payloads joined end to end; other tag types are ignored.
 */
package com.quanoria.uv.fformat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class AudioExtractor extends Flv.TagProcessorAdapter {

    public AudioExtractor(final OutputStream out) {
        this.out    = out;
        // Starts at 1 KB and is replaced by a larger array when a bigger audio tag arrives, so one
        // array serves all tags.
        this.buffer = new byte[1024];
    }

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(final int type, final int length, final int timestamp, final InputStream in) throws IOException {
        switch (type) {
            case 8: { // audio
                if (length > 0) {
                    if (length > buffer.length)
                        buffer = new byte[length];
                    new DataInputStream(in).readFully(buffer, 0, length);
                    // For a 418-byte tag, bytes 1 to 417 are written.
                    out.write(buffer, AUDIO_HEADER_SIZE, length - AUDIO_HEADER_SIZE);
                }
                break;
            }
        }
    }

    /*
     * private
     */

    private static final int AUDIO_HEADER_SIZE = 1;

    private OutputStream out;
    private byte[] buffer;
}
