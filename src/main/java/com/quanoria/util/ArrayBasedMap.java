/*
 * Keeps entries in one array in insertion order, filling slots 0 to size-1 with no gaps, and finds
 * keys by a linear scan. put appends a new key or replaces an existing value, doubling the array
 * when full; remove shifts later entries left to close the gap. entrySet returns a view built on
 * the current array and size, which its iterator walks without copying. Lookups try identity first
 * and equals second, so their cost grows with the number of entries.
 */
package com.quanoria.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map that keeps its key/value pairs in an array.
 */
public final class ArrayBasedMap<K, V> extends AbstractMap<K, V> implements Map<K, V>
{
    /**
     * Mutable pair; setValue on an entry obtained from entrySet changes the value stored in the
     * map.
     */
    private class Entry<K, V> implements Map.Entry<K, V>
    {
        public final K key;

        public V       value;

        public Entry(final K key, final V value)
        {
            this.key = key;
            this.value = value;
        }

        public final K getKey()
        {
            return this.key;
        }

        public final V getValue()
        {
            return this.value;
        }

        public final V setValue(final V value)
        {
            final V prev = this.value;
            this.value = value;
            return prev;
        }
    }

    private final class Entries<K, V> extends AbstractSet<Map.Entry<K, V>>
    {
        private final class EntriesIterator implements Iterator<Map.Entry<K, V>>
        {
            /**
             * ndx is the next slot to read; returned counts entries handed out and ends iteration
             * when it reaches the view's size.
             */
            private int ndx      = 0;

            private int returned = 0;

            public EntriesIterator()
            {
            }

            public boolean hasNext()
            {
                return this.returned < Entries.this.size;
            }

            public Map.Entry<K, V> next()
            {
                Map.Entry<K, V> entry = Entries.this.entries[this.ndx++];
                // Null slots are skipped.
                while (entry == null) {
                    entry = Entries.this.entries[this.ndx++];
                }
                ++this.returned;
                return entry;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }

        private final ArrayBasedMap<K, V>.Entry<K, V>[] entries;

        /**
         * The size is fixed when the view is made, so the view does not follow later puts or
         * removes.
         */
        private final int                                   size;

        public Entries(final ArrayBasedMap<K, V>.Entry<K, V>[] entries, final int size)
        {
            this.entries = entries;
            this.size = size;
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            return new EntriesIterator();
        }

        @Override
        public int size()
        {
            return this.size;
        }
    }

    /**
     * When false, put skips the key lookup and always appends, so a key already present gets a
     * second entry and get returns the first one.
     */
    private boolean         checkIfEntryExistsPut = true;

    private ArrayBasedMap.Entry[] entries;

    private int             size                  = 0;

    public ArrayBasedMap()
    {
        this(16);
    }

    public ArrayBasedMap(final int capacity)
    {
        this(capacity, true);
    }

    public ArrayBasedMap(final int capacity, final boolean checkIfEntryExistsPut)
    {
        this.checkIfEntryExistsPut = checkIfEntryExistsPut;
        // Capacity is only the starting array length; put grows the array as needed.
        this.entries = new ArrayBasedMap.Entry[capacity];
    }

    public ArrayBasedMap(final Map<K, V> map)
    {
        // Leaves at least eight free slots and never fewer than 16 in total: a 20-entry map gives
        // capacity 28.
        this(Math.max(16, map.size() + 8));
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear()
    {
        this.size = 0;
        // Every slot is nulled, not just the used ones, so no old entry stays referenced.
        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = null;
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new Entries<K, V>(this.entries, this.size);
    }

    @Override
    public V get(final Object key)
    {
        final int ndx = this.findKeyIndex(key);
        return ndx < 0 ? null : (V)this.entries[ndx].value;
    }

    @Override
    public V put(final K key, final V value)
    {
        // A new key goes into slot size, so a third key lands in slot 2; an existing key has its
        // value replaced in place.
        final int ndx = this.checkIfEntryExistsPut ? this.findKeyIndex(key) : -1;
        if (ndx < 0) {
            if (this.size < this.entries.length) {
                this.entries[this.size++] = new Entry<K, V>(key, value);
            } else {
                // Doubles the length; Math.max(1, ...) lets a map built with capacity 0 grow to 1,
                // then 2, 4 and so on.
                final ArrayBasedMap.Entry[] nentries = new ArrayBasedMap.Entry[Math.max(1, 2 * this.entries.length)];
                System.arraycopy(this.entries, 0, nentries, 0, this.entries.length);
                nentries[this.size++] = new Entry<K, V>(key, value);
                this.entries = nentries;
            }
            // null is returned for a new key; for an existing key the previous value is returned,
            // which may itself be null.
            return null;
        }

        return (V)this.entries[ndx].setValue(value);
    }

    @Override
    public V remove(final Object key)
    {
        final int ndx = this.findKeyIndex(key);
        if (ndx < 0) {
            return null;
        }
        final ArrayBasedMap.Entry entry = this.entries[ndx];

        // Shifting keeps insertion order and the no-gap rule: removing b from [a,b,c] leaves [a,c]
        // and clears the old last slot.
        this.size--;
        for (int i = ndx; i < this.size; i++) {
            this.entries[i] = this.entries[i + 1];
        }
        this.entries[this.size] = null;

        return (V)entry.value;
    }

    @Override
    public int size()
    {
        return this.size;
    }

    /**
     * Returns the index in 0..size-1 or -1; the first pass finds the same object without calling
     * equals, the second calls equals on each stored key.
     */
    private int findKeyIndex(final Object key)
    {
        // use identity to speed up lookup

        for (int i = 0; i < this.size; i++) {
            if (this.entries[i].key == key) {
                return i;
            }
        }

        // otherwise pass to equals

        for (int i = 0; i < this.size; i++) {
            if (this.entries[i].key.equals(key)) {
                return i;
            }
        }

        return -1;
    }
}
