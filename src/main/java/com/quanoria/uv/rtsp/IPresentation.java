package com.quanoria.uv.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

/**
 * A presentation described by the server (DESCRIBE) or announced by the client (ANNOUNCE).
 * Media are indexed from zero to getNumberOfMedia() minus one.
 */
public interface IPresentation {

    String getUri();

    String getContentType();

    /**
     * Keys "name", "control" (the aggregate control URI) and "range".
     */
    Map<String, String> getInfo();

    IMedia getMedia(int id);

    int getNumberOfMedia();

    /**
     * Prints only the given media.
     */
    String toString(int[] media);

    public interface IMedia {

        IPresentation getPresentation();

        /**
         * Media control URI, the target of SETUP.
         */
        String getUri();

        String getType();

        String getTransport();

        String getAddress();

        MediaTrackInfo[] getTrackInfos();
    }
}
