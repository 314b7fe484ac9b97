package com.quanoria.uv.fformat;

/**
 * FLV file header: which streams the file announces (TypeFlags of the FLV header).
 *
 * @see Flv#readHeader(java.io.InputStream)
 * @see Flv#writeHeader(java.io.OutputStream, Flv$Header)
 */
public final class Flv$Header {

    public final boolean audio;
    public final boolean video;

    public Flv$Header(final boolean audio, final boolean video) {
        this.audio = audio;
        this.video = video;
    }
}
