package com.quanoria.logger;

/**
 * A logger. Levels are indexes into {@link #LEVEL}: 0 debug, 1 info, 2 warning, 3 error.
 */
public interface ILogger {

	String[] LEVEL = { "DEBUG ", "INFO ", "WARN ", "ERROR " };

	void log(int level, String message, Throwable t, Object... args);
}
