package com.quanoria.uv.fformat.support.amf2;

/**
 * Reference tables of the AMF codecs, addressed by table id: 0 AMF0 decoded objects,
 * 1 AMF3 decoded objects, 2 AMF3 decoded strings, 3 AMF3 decoded traits, 4 AMF0 encoded objects,
 * 5 AMF3 encoded objects, 6 AMF3 encoded strings, 7 AMF3 encoded traits.
 */
public interface ReferenceTable {

    Object get(int refType, int index);

    /**
     * @return index of the value, -1 if it is not in the table
     */
    int indexOf(int refType, Object value);

    /**
     * @return index given to the value
     */
    int add(int refType, Object value);

    /**
     * Stores the value at the given index.
     */
    int put(int refType, int index, Object value);
}
