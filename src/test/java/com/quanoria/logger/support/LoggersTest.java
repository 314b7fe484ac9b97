/*
 * Captures the console logger's standard output and checks which levels pass its threshold, how
 * each line shows the level, the tag and the arguments, and that a thrown exception's stack trace
 * follows; the null logger must print nothing.
 */
package com.quanoria.logger.support;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.logger.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The console logger prints messages at and above its level, with level, class tag and arguments.
 */
class LoggersTest {

	@Test
	@Timeout(10)
	void soLoggerPrintsAtAndAboveItsLevel() {
		// The real stream is saved so the finally block puts it back even if a log call throws,
		// and later tests still print to the console.
		final PrintStream out = System.out;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
			final ILogger logger = Loggers.createSoLogger(2, "Net");
			logger.log(0, "debug msg", null);
			logger.log(1, "info msg", null);
			logger.log(2, "warn msg", null, 1, "x");
			logger.log(3, "error msg", new IOException("boom"));
			Loggers.createNullLogger().log(3, "nothing", null);
		} finally {
			System.setOut(out);
		}
		final String text = buf.toString(StandardCharsets.UTF_8);
		assertFalse(text.contains("debug msg") || text.contains("info msg") || text.contains("nothing"), text);
		final String[] lines = text.substring(text.indexOf("WARN ")).split("\\R");
		assertTrue(lines[0].endsWith(" [Net] warn msg 1, x"), lines[0]);
		assertTrue(lines[1].startsWith("ERROR "), lines[1]);
		assertTrue(lines[1].endsWith(" [Net] error msg"), lines[1]);
		assertEquals("java.io.IOException: boom", lines[2]);
		assertTrue(lines[3].startsWith("\tat ") && lines[5].startsWith("\tat "), lines[3]);
	}
}
