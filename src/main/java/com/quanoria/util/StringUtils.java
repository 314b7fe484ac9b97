/*
 * Small string helpers that tolerate null input.
 */
package com.quanoria.util;

/**
 * String helpers.
 */
public final class StringUtils {

    public static final String[] ZERO = new String[0];

    public static String quote(final String s) {
        // A null string quotes to two quote characters, the same as an empty string.
        return '"'+(s == null ? "" : s)+'"';
    }

    public static String unquote(final String s) {
        // The length check stops a lone quote from counting as both ends; a pair of quotes alone
        // unquotes to an empty string.
        if (s != null && s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length()-1) == '"') {
            return s.substring(1, s.length()-1);
        }

        return s;
    }

    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    private StringUtils() {
    }
}
