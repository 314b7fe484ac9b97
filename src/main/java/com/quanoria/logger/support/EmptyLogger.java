/*
 * Logger whose log method discards every call, whatever its level or arguments.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class EmptyLogger implements ILogger
{
    @Override
    public void log(final int level, final String message, final Throwable t, final Object... args)
    {
        // DO NOTHING
    }
}
