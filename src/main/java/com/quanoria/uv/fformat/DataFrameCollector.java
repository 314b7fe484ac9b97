/*
 * Parses the body of each script-data tag through Flv.readScriptData and appends the result, in
 * file order, to a caller-supplied list; other tags are ignored.
 */
package com.quanoria.uv.fformat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

final class DataFrameCollector extends Flv.TagProcessorAdapter {

    public DataFrameCollector(final List list) {
        this.list = list;
    }

    /*
     * Flv.TagProcessorAdapter
     */

    @Override
    public void onTag(int type, int length, int timestamp, InputStream in) throws IOException {
        switch (type) {
            case 18: { // script data
                list.add(Flv.readScriptData(in, length));
                break;
            }
        }
    }

    private List list = null;
}
