package com.quanoria.uv.fformat.support.impl;

/**
 * Takes care of reference table in AMF data blocks.
 *
 * - indexOf() should return -1 for unsaved objects
 * - add   ()  should store object and return automatically calculated ID
 * - put   ()  should store object with desired ID
 */
public interface ObjectTable {

    void clear();

    Object get(int id);

    int indexOf(Object obj);

    int add(Object obj);

    int put(int id, Object obj);

}
