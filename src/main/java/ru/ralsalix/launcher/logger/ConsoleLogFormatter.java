package ru.ralsalix.launcher.logger;

import ru.ralsalix.launcher.MainApp;

/**
 * The console shows the same lines as the log file.
 */
public class ConsoleLogFormatter extends FileLogFormatter {

	public ConsoleLogFormatter(MainApp instance) {
	}

}
