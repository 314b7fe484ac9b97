package com.quanoria.util;

import java.util.Arrays;

/**
 * Null-safe equality helpers. Packages extend it with their own value types' equality.
 */
public class Equals {

    public static boolean equals(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(final Object[] a, final Object[] b) {
        return Arrays.equals(a, b);
    }

    protected Equals() {
    }
}
