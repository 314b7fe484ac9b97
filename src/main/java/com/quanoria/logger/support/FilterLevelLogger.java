/*
 * Passes a call on to the wrapped logger only when its level reaches a minimum threshold.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class FilterLevelLogger implements ILogger
{
    private final ILogger logger;

    private final int     level;

    public FilterLevelLogger(final int level, final ILogger logger)
    {
        this.level = level;
        this.logger = logger;
    }

    @Override
    public void log(final int level, final String message, final Throwable t, final Object... args)
    {
        // A level equal to the threshold passes; with threshold 2, level 1 is dropped while 2 and
        // 3 are forwarded.
        if (level < this.level) {
            return;
        }

        this.logger.log(level, message, t, args);
    }
}
