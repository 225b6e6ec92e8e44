/*
 * Console log handler whose formatter is fixed to a ConsoleLogFormatter built from the given
 * MainApp.
 */
package ru.ralsalix.launcher.logger;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;

import ru.ralsalix.launcher.MainApp;

public class ConsoleLogHandler extends ConsoleHandler {

	private final Formatter consoleFormatter;
	
    public ConsoleLogHandler(MainApp instance) {
    	this.consoleFormatter = new ConsoleLogFormatter(instance);
    }
    
    /**
     * getFormatter always returns this formatter, whatever setFormatter was given.
     */
    @Override
    public Formatter getFormatter() {
    	return this.consoleFormatter;
    }
    
}
