package com.quanoria.uv.fformat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the tags of an FLV file, one call per tag.
 *
 * @see Flv#readTag(InputStream, Flv$ITagProcessor)
 */
public interface Flv$ITagProcessor {

    /**
     * @param type      tag type (8 audio, 9 video, 18 script data)
     * @param length    size of the tag body in bytes
     * @param timestamp tag timestamp in milliseconds
     * @param in        the tag body; what the processor leaves unread is skipped
     */
    void onTag(int type, int length, int timestamp, InputStream in) throws IOException;
}
