/*
 * Prefixes each message with the current time and one space, formatted by the given date format,
 * then forwards the call to the wrapped logger.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.text.DateFormat;
import java.util.Date;

public final class DateTimeLogger implements ILogger
{
    private final ILogger     logger;

    private final DateFormat dateFormat;

    public DateTimeLogger(final ILogger logger)
    {
        // The default format uses the short date style and medium time style of the default
        // locale.
        this(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM), logger);
    }

    public DateTimeLogger(final DateFormat dateFormat, final ILogger logger)
    {
        this.dateFormat = dateFormat;
        this.logger = logger;
    }

    @Override
    public void log(final int level, final String message, final Throwable t, final Object... args)
    {
        // The time is read when log is called, before any filtering done by the wrapped logger.
        this.logger.log(level, this.dateFormat.format(new Date()) + " " + message, t, args);
    }
}
