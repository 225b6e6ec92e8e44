package ru.ralsalix.launcher.logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;

/**
 * Sends each complete line written to it to the launcher's logger at the given level.
 */
public class LoggerOutputStream extends OutputStream {

	private final ByteArrayOutputStream line = new ByteArrayOutputStream();
	private final Level level;

	public LoggerOutputStream(Level level) {
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (b != '\n') {
			line.write(b);
			return;
		}
		String text = line.toString(StandardCharsets.UTF_8);
		line.reset();
		MainApp.getLogger().log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
	}

}
