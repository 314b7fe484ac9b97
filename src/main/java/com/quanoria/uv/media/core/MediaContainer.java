package com.quanoria.uv.media.core;

/**
 * Media container enumeration.
 */
public enum MediaContainer {

    /**
     * AAC container.
     */
    AAC(StreamCodec.AAC, "aac"),
    /**
     * AC3 container.
     */
    AC3(StreamCodec.AC3, "ac3"),
    /**
     * ASF container.
     */
    ASF(StreamCodec.ASF, "asf"),
    /**
     * AVI container.
     */
    AVI(1, "avi"),
    /**
     * FLV container.
     */
    FLV(StreamCodec.FLV, "flv"),
    /**
     * H262 container.
     */
    H262(StreamCodec.H262, "h262"),
    /**
     * H263 container.
     */
    H263(StreamCodec.H263, "h263"),
    /**
     * H264 container.
     */
    H264(StreamCodec.H264, "h264"),
    /**
     * H265 container.
     */
    H265(StreamCodec.H265, "h265"),
    /**
     * ISO container.
     */
    ISO(1, "mp4"),
    /**
     * IVF container.
     */
    IVF(StreamCodec.INF, "ivf"),
    /**
     * MKV container.
     */
    MKV(StreamCodec.MATROSKA, "mkv"),
    /**
     * MP3 container.
     */
    MP3(StreamCodec.MP3, "mp3"),
    /**
     * MPEG4 container.
     */
    MPEG4(StreamCodec.MPEG4, "mpeg4"),
    /**
     * MPEG-TS container.
     */
    MPEG_TS(StreamCodec.MPEG_TS, "ts"),
    /**
     * MXF container.
     */
    MXF(1, "mxf"),
    /**
     * OGG container.
     */
    OGG(StreamCodec.OGG, "ogg"),
    /**
     * QCIF container.
     */
    QCIF(8208, "qcif"),
    /**
     * WEBM container.
     */
    WEBM(StreamCodec.WEBM, "webm"),
    /**
     * Y4M container.
     */
    Y4M(8224, "y4m");
    /**
     * Usually a StreamCodec value, but AVI, ISO and MXF all use 1, so the id alone does not
     * identify a container.
     */
    public final int id;
    public final String extension;

    /**
     * The extension is also the file suffix that VideoFactory appends.
     */
    private MediaContainer(final int id, final String extension) {
        this.id = id;
        this.extension = extension;
    }

    @Override
	public String toString() {
        // Shows only the extension; e.g. MPEG_TS prints "MediaContainer [ts]".
        return "MediaContainer [" + this.extension + "]";
    }
}
