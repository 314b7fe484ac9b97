/*
 * Parses strings to numbers, returning the supplied default for null or malformed input instead of
 * throwing.
 */
package com.quanoria;

public final class Value
{
    public static double parseDouble(String value, double def)
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ignore)
        {
            return def;
        }
    }

    public static int parseDecInt(String value, int def)
    {
        try
        {
            return (int) Long.parseLong(value, 10);
        }
        catch (Exception ignore)
        {
            return def;
        }
    }

    public static int parseHexInt(String value, int def)
    {
        try
        {
            // Parsing as a long and casting keeps the low 32 bits, so "FFFFFFFF" yields -1 instead
            // of failing.
            return (int) Long.parseLong(value, 16);
        }
        catch (Exception ignore)
        {
            return def;
        }
    }

    private Value()
    {}
}
