/*
 * Points at one entry in a reference table by table number and index, and resolves it through the
 * table it was created with.
 */
package com.quanoria.uv.fformat.support.amf2;

public final class Reference {

    public final int    store;
    public final int    index;
    private final ReferenceTable store2;

    public Reference(final int store, final int index, final ReferenceTable refTabl) {
        this.store  = store;
        this.index  = index;
        this.store2 = refTabl;
    }

    public Reference(final int index, final ReferenceTable refTabl) {
        this.store  = 0;
        this.index  = index;
        this.store2 = refTabl;
    }

    public Reference(final int index) { this(index, null); }


    /**
     * The entry is looked up at call time, so the result reflects what the table holds then.
     * Without a table, an empty string is returned.
     */
    public final Object resolve() {
        return store2 == null ? "" : store2.get(store, index);
    }

    @Override
    public final String toString() { return "Reference [" + index + "]"; }

}
