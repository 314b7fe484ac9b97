/*
 * Maps values to ids using equals and hashCode, so equal values share one entry and the most
 * recent put sets their id.
 */
package com.quanoria.uv.fformat.support.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ValueIdTable implements ObjectTable {

    private Map valueIds = null;
    private int nextId = 0;

    public ValueIdTable(final int capacity) {
        this.valueIds = new HashMap(capacity);
    }

    public ValueIdTable() {
        this(16);
    }

    public void clear() {
        nextId = 0;
        valueIds.clear();
    }

    /**
     * The reverse lookup scans every entry, so its cost grows linearly with the table size. If
     * several values hold the same id, the first one met in HashMap order is returned.
     */
    public Object get(final int id) {
        for (final Map.Entry entry : (Set<Map.Entry>) valueIds.entrySet()) {
            if (id == ((Integer)(entry.getValue())).intValue()) return entry.getKey();
        }
        return null;
    }

    public int indexOf(final Object object) {
            final Integer integer = (Integer) valueIds.get(object);
            return integer == null ? -1 : integer.intValue();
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

        // The id is stored as an autoboxed Integer, which get and indexOf unbox.
        valueIds.put(object, id);
        return id;
    }

}
