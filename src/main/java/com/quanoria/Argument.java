/*
 * Static precondition checks that throw IllegalArgumentException with the argument's name in the
 * message, plus getters that read optional positional arguments and fall back to a default. The
 * checks return normally on valid input and otherwise stop the caller with the exception. The
 * Object[] getters return the default for a short array, a wrong element type or any other
 * exception during the read.
 */
package com.quanoria;

public final class Argument
{
    /**
     * Generic so it accepts any object array; a null array and a zero-length one fail with the
     * same message.
     */
    public static <T> void assertNotNullOrEmpty(String argument, T[] a) throws IllegalArgumentException
    {
        if ((a == null) || (a.length == 0))
            throw new IllegalArgumentException("Argument '" + argument + "' is null or empty!");
    }

    public static void assertNotNull(String argument, Object o) throws IllegalArgumentException
    {
        if (o == null)
            throw new IllegalArgumentException("Argument '" + argument + "' is null!");
    }

    public static void assertNotNullOrEmpty(String argument, String s) throws IllegalArgumentException
    {
        assertNotNull(argument, s);

        // Whitespace-only strings count as empty, so "  " fails here after the null check above.
        if (s.trim().length() == 0)
            throw new IllegalArgumentException("Argument '" + argument + "' is empty!");
    }

    /**
     * Both bounds are inclusive: with min 0 and max 10, both 0 and 10 pass and 11 throws.
     */
    public static void assertInRange(String argument, int n, int min, int max) throws IllegalArgumentException
    {
        if ((n < min) || (n > max))
            throw new IllegalArgumentException("Argument '" + argument + "'=" + n + " is out of the [" + min + "," + max + "] range!");
    }

    public static void assertTrue(String message, boolean b)
    {
        if (!b)
            throw new IllegalArgumentException(message);
    }

    /**
     * Delegates to the inclusive check with 0 and 65535, so 65535 passes while 65536 or -1 throws.
     */
    public static void assertPortNotInRange(String argument, int port) throws IllegalArgumentException
    {
        assertInRange(argument, port, 0, 65535);
    }

    public static void assertNotInRange(String argument, long n, long min, long max) throws IllegalArgumentException
    {
        if ((n < min) || (n > max))
            throw new IllegalArgumentException("Argument '" + argument + "'=" + n + " is out of the [" + min + "," + max + "] range!");
    }

    public static String getArgument(String[] args, int index, String defaultVal)
    {
        return (args.length > index ? args[index] : defaultVal);
    }

    public static boolean getArgument(Object[] args, int index, boolean defaultVal)
    {
        try
        {
            return (args.length > index ? ((Boolean) args[index]).booleanValue() : defaultVal);
        }
        catch (Exception ignore)
        {
            return defaultVal;
        }
    }

    public static float getArgument(Object[] args, int index, float defaultVal)
    {
        try
        {
            return (args.length > index ? ((Number) args[index]).floatValue() : defaultVal);
        }
        catch (Exception ignore)
        {
            return defaultVal;
        }
    }

    private Argument()
    {}
}
