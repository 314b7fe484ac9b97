/*
 * Read-only view of a presentation: URI, content type, an info map and media entries by index,
 * each entry linking back to its presentation and giving track, transport and address.
 */
package com.quanoria.uv.client.rtsp;

import com.quanoria.uv.media.core.MediaTrackInfo;

import java.util.Map;

public interface IPresentation {

    String getUri();

    String getContentType();

    Map<String, String> getInfo();

    IMedia getMedia(int index);

    int getNumberOfMedia();

    public interface IMedia {

        IPresentation getPresentation();

        String getUri();

        MediaTrackInfo getTrackInfo();

        String getTransport();

        String getAddress();
    }
}
