/*
 * Stores objects by integer id in fixed-size arrays that are added on demand, so earlier entries
 * never move. add hands out ids in sequence, put writes any non-negative id directly, and indexOf
 * finds objects by identity.
 */
package com.quanoria.uv.fformat.support.impl;

import java.util.ArrayList;
import java.util.List;

public final class ChunkedTable implements ObjectTable {

    private final int chunkSize;
    private List chunks = null;
    private int nextId = 0;

    public ChunkedTable() {
        this(16);
    }

    public ChunkedTable(final int chunkSize) {
        this.chunkSize = chunkSize;
        this.chunks = new ArrayList(8);
    }

    public void clear() {
        nextId = 0;
        chunks.clear();
    }

    public Object get(final int id) {
        // With the default chunk size of 16, id 37 lands in chunk 2, slot 5. An id beyond the
        // allocated chunks returns null instead of growing the table.
        final int chunkIndex = id / chunkSize;

        if (chunkIndex < 0 || chunkIndex >= chunks.size()) return null;

        final Object[] chunk = (Object[]) chunks.get(chunkIndex);
        if (chunk == null) return null;

        return chunk[id % chunkSize];
    }

    public int indexOf(final Object object) {
        for (int chunkIndex = 0, size = chunks.size(); chunkIndex < size; chunkIndex++) {
            final Object[] chunk = (Object[]) chunks.get(chunkIndex);
            for (int index = 0, length = chunk.length; index < length; index++) {
                // The scan stops at the first empty slot, treating it as the end of the entries
                // that add filled in order.
                if (chunk[index] == null) return -1;

                if (chunk[index] == object) return chunkIndex * chunkSize + index;
            }
        }
        return -1;
    }

    public int add(final Object object) {
        return put(nextId++, object);
    }

    /**
     * Put object
     * @param id desired index
     * @return index used to put object
     */
    public int put(final int id, final Object object) {
        if (id < 0) return id;

        final int chunkIndex = id / chunkSize;
        while (chunkIndex >= chunks.size()) chunks.add(new Object[chunkSize]);

        ((Object[])chunks.get(chunkIndex))[id % chunkSize] = object;
        return id;
    }

}
