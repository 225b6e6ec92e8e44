/*
 * java.util.logging Formatter that renders each record as text. ConsoleLogFormatter extends it
 * unchanged, so the console and the file get identical output.
 */
package ru.ralsalix.launcher.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * "HH:mm:ss [LEVEL] message", the parameters filled in, then the stack trace of a thrown exception.
 */
public class FileLogFormatter extends Formatter {

	/**
	 * Built once, using the JVM's default time zone at class load. The formatter is immutable, so
	 * all records share this one instance.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		// Stamps the record's own creation time, not the time it is formatted.
		StringBuilder sb = new StringBuilder(TIME.format(Instant.ofEpochMilli(record.getMillis())));
		// The line ends with '\n' on every platform, whatever the system line separator is.
		sb.append(" [").append(record.getLevel().getName()).append("] ").append(formatMessage(record)).append('\n');
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			// printStackTrace also prints the chain of causes.
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}

}
