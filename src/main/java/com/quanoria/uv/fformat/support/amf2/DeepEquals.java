/*
 * Compares object graphs by structure. Object arrays and Lists are compared element by element,
 * and an array can equal a List. Maps are equal when they have the same key set and deeply equal
 * values, and anything else is compared with equals. An identity set of the containers under
 * comparison stops recursion on cyclic graphs by treating a revisited container as equal.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class DeepEquals {

    public static final boolean deepEquals(final Object a, final Object b) {
        // The set is identity-based, so tracking relies on reference identity and never calls the
        // containers' own equals or hashCode.
        final Collection visited = Collections.newSetFromMap(new IdentityHashMap());

        return deepEqualsVisited(a, b, visited);
    }

    private static final boolean deepEqualsVisited(final Object a, final Object b, final Collection visited) {
        if (a == b) return true;
        // This line is reached only when a and b differ by reference, so a null a yields false
        // here. A null b falls through to the type checks or to a.equals(null).
        if (a == null) return a == b;

        // already being compared further up the recursion
        if (visited.contains(a) || visited.contains(b)) return true;

        // An Object[] matches another Object[] or a List of the same length; for example {1, "x"}
        // and the List [1, "x"] compare equal. Primitive arrays are not Object[] and fall through
        // to equals at the end.
        if (a instanceof Object[]) {
            final Object[] arrayA = (Object[]) a;
            if (b instanceof Object[]) {
                final Object[] arrayB = (Object[]) b;

                if (arrayA.length != arrayB.length) return false;

                visited.add(a);
                visited.add(b);

                for (int i = 0; i < arrayA.length; i++)
                    if (!deepEqualsVisited(arrayA[i], arrayB[i], visited)) return false;
                visited.remove(a);
                visited.remove(b);
                return true;
            } else if (b instanceof List) {
                final List listB = (List) b;

                if (arrayA.length != listB.size()) return false;

                visited.add(a);
                visited.add(b);

                for (int i = 0; i < arrayA.length; i++)
                    if (!deepEqualsVisited(arrayA[i], listB.get(i), visited)) return false;
                visited.remove(a);
                visited.remove(b);
                return true;
            } else {
                return false;
            }
        } else if (a instanceof List) {
            final List listA = (List) a;
            if (b instanceof Object[]) {
                // Swaps the arguments so the array-versus-List branch above handles this case as
                // well.
                return deepEqualsVisited(b, a, visited);
            } else if (b instanceof List) {
                final List listB = (List) b;

                if (listA.size() != listB.size()) return false;

                visited.add(a);
                visited.add(b);

                for (int i = 0; i < listA.size(); i++)
                    if (!deepEqualsVisited(listA.get(i), listB.get(i), visited)) return false;
                visited.remove(a);
                visited.remove(b);
                return true;
            } else {
                return false;
            }
        } else if (a instanceof Map) {
            final Map<String, Object> mapA = (Map) a;
            if (b instanceof Map) {
                final Map mapB = (Map) b;

                if (mapA.size() != mapB.size()) return false;

                // Both maps must hold the same key set before any value is compared. Values are
                // then read from mapB using mapA's keys.
                for (Object key : mapA.keySet()) {
                    if (!mapB.containsKey(key)) return false;
                }

                visited.add(a);
                visited.add(b);

                for (final Map.Entry<String, Object> entry: mapA.entrySet()) {
                    final String key = entry.getKey();
                    if (!deepEqualsVisited(entry.getValue(), mapB.get(key), visited)) return false;
                }

                visited.remove(a);
                visited.remove(b);
                return true;
            } else {
                return false;
            }
        } else {
            return a.equals(b);
        }
    }

    private DeepEquals() { }

}
