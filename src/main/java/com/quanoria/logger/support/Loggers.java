/*
 * Builds logger chains: a level filter, then a bracketed class prefix, then a time prefix, then
 * the output logger.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class Loggers
{
    private static final ILogger EMPTY_LOGGER = new EmptyLogger();

    /**
     * Create logger that stores nothing.
     * 
     * @return empty logger
     */
    public static ILogger createNullLogger()
    {
        // Each call returns the same shared discarding instance.
        return Loggers.EMPTY_LOGGER;
    }

    public static ILogger createSoLogger(final int level, final String clazz)
    {
        // Same chain as createLogger, with standard output as the sink; calls dropped by the
        // filter never reach the prefix or time steps.
        return new FilterLevelLogger(level, new ClassLogger(clazz, new DateTimeLogger(new PrintStreamLogger())));
    }

    public static ILogger createLogger(final int level, final String clazz, final ILogger logger)
    {
        return new FilterLevelLogger(level, new ClassLogger(clazz, new DateTimeLogger(logger)));
    }

    private Loggers()
    {
    }
}
