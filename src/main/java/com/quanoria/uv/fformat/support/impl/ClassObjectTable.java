/*
 * Assigns ids to ClassObjects keyed by exact class name, using one map from name to id and another
 * from name to object. add hands out ids in sequence and put stores under a given id. A later put
 * with the same name replaces both the id and the object.
 */
package com.quanoria.uv.fformat.support.impl;

import com.quanoria.uv.fformat.support.amf2.ClassObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps class objects by their class name.
 */
public final class ClassObjectTable implements ObjectTable {

    private Map idsByName = null;
    private Map objectsByName = null;
    private int nextId = 0;

    public ClassObjectTable(final int capacity) {
        this.idsByName     = new HashMap(capacity);
        this.objectsByName = new HashMap(capacity);
    }

    public ClassObjectTable() {
        this(16);
    }

    public void clear() {
        nextId = 0;
        idsByName.clear();
    }

    /**
     * Scans the id map for the name holding this id, then returns the object stored under that
     * name, so only names still present in idsByName can be found.
     */
    public Object get(final int id) {
        for (final Map.Entry entry : (Set<Map.Entry>) idsByName.entrySet()) {
            if (id == ((Integer)(entry.getValue())).intValue()) {
                return objectsByName.get(entry.getKey());
            }
        }
        return null;
    }

    public int indexOf(final Object object) {
        if (object instanceof ClassObject) {
            final ClassObject classObject = (ClassObject) object;
            // Lookup uses className alone, so another ClassObject with the same name but different
            // properties yields the same id.
            final Integer integer = (Integer) idsByName.get(classObject.className);
            return integer == null ? -1 : integer.intValue();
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

        // Objects that are not ClassObjects are not stored, yet the id is still returned, and add
        // still uses up an id for them.
        if (object instanceof ClassObject) {
            final ClassObject classObject = (ClassObject) object;
            idsByName.put    (classObject.className, id);
            objectsByName.put(classObject.className, classObject);
        }

        return id;
    }

}
