/*
 * Adds up tag counts, byte totals and stream durations for each tag type in a shared FileInfo as
 * tags arrive; the caller reads the totals once the whole file is processed.
 */
package com.quanoria.uv.fformat;

import java.io.InputStream;

final class FileInfoCollector extends Flv.TagProcessorAdapter {
    /**
     * @param info FileInfo object to use for tracking FLV stats
     */
    public FileInfoCollector(final FlvTool.FileInfo info) {
        this.info        = info;
        this.audioStart  = -1;
        this.videoStart  = -1;
    }

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(int type, int length, int timestamp, InputStream in) {
        switch (type) {
            case 8: { // audio
                // store updated statistics
                if (audioStart < 0)
                    audioStart = timestamp;
                ++info.audioFrames;
                info.audioFramesSize     += length;
                // Adds the gap since the previous audio tag, so the sum equals the last minus the
                // first timestamp; for timestamps 0, 40 and 90 it becomes 0+40+50=90.
                info.audioStreamDuration += timestamp - audioStart;
                audioStart = timestamp;
                break;
            }
            case 9: { // video
                // store updated statistics
                if (videoStart < 0)
                    videoStart = timestamp;
                ++info.videoFrames;
                info.videoFramesSize     += length;
                info.videoStreamDuration += timestamp - videoStart;
                videoStart = timestamp;
                break;
            }
            case 18: { // script data
                ++info.dataFrames;
                info.dataFramesSize += length;
                break;
            }
        }
    }

    /*
     * private
     */

    private FlvTool.FileInfo info = null;
    /**
     * -1 means no tag of that type has been seen yet; the first tag sets it, so that tag adds a
     * zero gap.
     */
    private int audioStart = -1;
    private int videoStart = -1;
}
