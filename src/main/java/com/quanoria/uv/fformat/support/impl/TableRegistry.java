/*
 * Holds eight object tables addressed by number and forwards each call to the table chosen by
 * refType after a range check. Tables 0 to 5 are ChunkedTables keyed by object identity, table 6
 * is a ValueIdTable keyed by value, and table 7 is a ClassObjectTable keyed by class name.
 */
package com.quanoria.uv.fformat.support.impl;

import com.quanoria.uv.fformat.support.amf2.ReferenceTable;

public final class TableRegistry implements ReferenceTable {

    private ObjectTable[] tables = null;

    public TableRegistry() {
        this.tables = new ObjectTable[8];
        tables[0] = new ChunkedTable();
        tables[1] = new ChunkedTable();
        tables[2] = new ChunkedTable();
        tables[3] = new ChunkedTable();
        tables[4] = new ChunkedTable();
        tables[5] = new ChunkedTable();
        tables[6] = new ValueIdTable(64);
        tables[7] = new ClassObjectTable();
    }

    /**
     * Resets every table, so ids handed out by add start again from 0 in each one.
     */
    public void clearAll() {
        final ObjectTable[] objectTables = this.tables;
        for (final ObjectTable table : objectTables) table.clear();
    }

    public void clear(final int refType) {
        checkTableId(refType);
        tables[refType].clear();
    }

    public Object get(final int refType, final int index) {
        checkTableId(refType);
        return tables[refType].get(index);
    }

    public int indexOf(final int refType, final Object value) {
        checkTableId(refType);
        return tables[refType].indexOf(value);
    }

    public int add(final int refType, final Object value) {
        checkTableId(refType);
        return tables[refType].add(value);
    }

    public int put(final int refType, final int index, final Object value) {
        checkTableId(refType);
        return tables[refType].put(index, value);
    }

    /**
     * Valid numbers are 0 to 7. Anything else, negative numbers included, throws
     * IllegalArgumentException naming the rejected number.
     */
    private final void checkTableId(final int refType) {
        if (refType >= 0 && refType < tables.length) return;

        throw new IllegalArgumentException("Unknown storage id: " + refType);
    }

}
