/*
 * Throws IllegalStateException with the given message when the checked object is null.
 */
package com.quanoria;

public final class State
{
    public static void assertNotNull(String exception, Object state) throws IllegalStateException
    {
        if (state == null)
            throw new IllegalStateException(exception);
    }

    private State()
    {}
}
