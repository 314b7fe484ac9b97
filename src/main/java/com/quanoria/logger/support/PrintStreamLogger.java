/*
 * Writes each call to a print stream, standard output by default: level label, message, any
 * arguments, then a throwable's text and first stack frames, flushing at the end.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.io.PrintStream;

public final class PrintStreamLogger implements ILogger
{
    private final PrintStream stream;

    public PrintStreamLogger()
    {
        this(System.out);
    }

    public PrintStreamLogger(final PrintStream stream)
    {
        this.stream = stream;
    }

    @Override
    public synchronized void log(final int level, final String message, final Throwable t,
        final Object... args)
    {
        // level indexes ILogger.LEVEL directly, so it must be a valid index of that array.
        this.stream.print(ILogger.LEVEL[level]);
        this.stream.print(message);
        // Arguments follow one space and are comma-separated: message "sent" with 3 and "ok"
        // prints "sent 3, ok".
        if (args.length > 0) {
            this.stream.print(" ");
            for (int i = 0, n = args.length; i < n; i++) {
                this.stream.print(args[i]);
                if (i < n - 1) {
                    this.stream.print(", ");
                }
            }
        }
        this.stream.println();
        if (t != null) {
            // Holding the stream's monitor keeps the trace lines together for other code that
            // locks the same stream.
            synchronized (this.stream) { // reentrant
                this.stream.println(t);
                final StackTraceElement[] trace = t.getStackTrace();
                // At most three frames are printed.
                for (int i = 0, n = Math.min(3, trace.length); i < n; i++) {
                    this.stream.print("\tat ");
                    this.stream.print(trace[i]);
                    this.stream.println();
                }
            }
        }
        this.stream.flush();
    }
}
