/*
 * Builds a rotating java.util.logging FileHandler under the working directory's logs/launcher
 * folder and exposes it through a getter.
 */
package ru.ralsalix.launcher.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.MainApp;

public class FileLogHandler {

	private FileHandler fileHandler;
	
	public FileLogHandler() {
		FileLogFormatter fileLogFormatter = new FileLogFormatter();
		try {
			// FileHandler replaces %g with the generation number, so the three files run
			// launcher-0.log to launcher-2.log.
			File log = FileUtils.getFile(MainApp.WORKING_DIR, "logs", "launcher", "launcher-%g.log");
			log.getParentFile().mkdirs();
			this.fileHandler = new FileHandler(log.getAbsolutePath(), 1024 * 1024 * 10 /* 10 mb */, 3, false);
		} catch (IOException | SecurityException ex) {
			MainApp.getLogger().log(
					Level.SEVERE, "Failed to initialize FileLogHandler",
					ex
			);
			// On failure fileHandler stays null, so getFileHandler returns null and callers must
			// check for it.
			return;
		}
		this.fileHandler.setFormatter(fileLogFormatter);
	}
	
	public FileHandler getFileHandler() {
		return this.fileHandler;
	}
	
}
