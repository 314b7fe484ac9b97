/*
 * Prefixes each message with a fixed bracketed name and forwards the call to the wrapped logger,
 * with all other arguments unchanged.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class ClassLogger implements ILogger
{
    private final ILogger logger;

    private final String  clazz;

    public ClassLogger(final String clazz, final ILogger logger)
    {
        // The prefix is built once; name "Net" and message "up" are forwarded as " [Net] up".
        this.clazz = " [" + clazz + "] ";
        this.logger = logger;
    }

    @Override
    public void log(final int level, final String message, final Throwable t, final Object... args)
    {
        this.logger.log(level, this.clazz + message, t, args);
    }
}
