/*
 * Reads typed values from a configuration map, falling back to a default when a value is missing
 * or of another class.
 */
package com.quanoria.util;

import java.util.Map;

public final class PropertyUtils
{
    public static void checkProperty(final Map<String, Object> configuration, final String property,
        final Class clazz, final Object defaultValue)
    {
        final Object value = configuration.get(property);
        // The class must match exactly, so a subclass instance counts as a mismatch and is
        // overwritten with the default.
        if (value == null || !value.getClass().equals(clazz))
        {
            configuration.put(property, defaultValue);
        }
    }

    public static Object getProperty(final Map<String, Object> configuration, final String property,
        final Class clazz, final Object defaultValue)
    {
        // A null configuration yields the default.
        if (configuration == null)
        {
            return defaultValue;
        }

        final Object value = configuration.get(property);
        return value != null && value.getClass().equals(clazz) ? value : defaultValue;
    }

    private PropertyUtils()
    {
    }
}
