/*
 * Consumes only the first body byte of each audio, video or script-data tag and ignores other
 * types, letting FlvTool.check walk every tag of a file without keeping any data.
 */
package com.quanoria.uv.fformat;

import java.io.IOException;
import java.io.InputStream;

final class TagSkipper extends Flv.TagProcessorAdapter {

    public TagSkipper() {}

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(int type, int length, int timestamp, InputStream in) throws IOException {
        switch (type) {
            case 8: { // audio
                in.read();
                break;
            }

            case 9: { // video
                in.read();
                break;
            }

            case 18: { // script data
                in.read();
                break;
            }
        }
    }
}
