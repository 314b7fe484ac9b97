/*
 * Holds a typed object as a class name plus an insertion-ordered property map. Two objects are
 * equal when their names match ignoring case and their properties are deeply equal.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassObject {

    public String className = null;
    public Map<String, Object> properties = null;

    /**
     * A null class name is rejected. The properties are copied into a new LinkedHashMap, so adding
     * to or removing from the caller's map later does not change this object, and the copy keeps
     * the caller's iteration order.
     */
    public ClassObject(final String className, final Map properties) {
        if (className == null) throw new IllegalArgumentException("Class name is null!");
        this.className  = className;
        this.properties = new LinkedHashMap(properties);
    }

    public ClassObject(final String className) {
        this(className, new LinkedHashMap(16));
    }

    public ClassObject() {
        this("Unknown Class");
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClassObject)) return false;

        final ClassObject other = (ClassObject) obj;
        if (!className.equalsIgnoreCase(other.className)) return false;
        if (!DeepEquals.deepEquals(properties, other.properties)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes only the class name, with each character case-folded, so names that are equal
        // under equalsIgnoreCase give the same hash and properties never affect it.
        int h = 0;
        for (int i = 0; i < className.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(className.charAt(i)));
        }
        return h;
    }

    @Override
    public final String toString() { return "ClassObject [" + className + "]"; }

}
