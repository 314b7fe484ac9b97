package com.quanoria.uv.fformat;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tag processor ignoring every tag; processors override {@link #onTag}.
 */
public abstract class Flv$TagProcessorAdapter implements Flv$ITagProcessor {

    @Override
    public void onTag(int type, int length, int timestamp, InputStream in) throws IOException {}
}
