package com.quanoria.uv.fformat;

/**
 * Keeps track of FLV file stats.
 *
 * @see FlvTool#getInfo(String)
 */
public final class FlvTool$FileInfo {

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
