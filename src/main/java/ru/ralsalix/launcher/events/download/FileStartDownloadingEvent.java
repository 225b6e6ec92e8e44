package ru.ralsalix.launcher.events.download;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.events.IEvent;

/**
 * Raised before a file download. It holds the same four fields as FileDownloadedEvent and never
 * changes after construction.
 */
public class FileStartDownloadingEvent implements IEvent {

    private final File destination;

    private final URL source;

    private final String name;

    private final FileSideType type;

    /**
     *
     * @param type        сторона загрузки
     * @param destination файл, куда качать
     * @param source      исходный {@link URL}
     * @param name        название клиента
     */
    public FileStartDownloadingEvent(FileSideType type, File destination, URL source, String name) {
        this.type = type;
        this.destination = destination;
        this.source = source;
        this.name = name;
    }

    /**
     *
     * @param type        сторона загрузки
     * @param destination файл, куда качать
     * @param source      исходный {@link URL}, представленный в виде строки
     * @param name        название клиента
     */
    public FileStartDownloadingEvent(FileSideType type, File destination, String source, String name) {
        // Any exception from parsing is caught, not only MalformedURLException. It is logged with
        // the offending string and leaves source null.
        this.type = type;
        this.destination = destination;
        this.name = name;
        URL tmp = null;
        try {
            tmp = new URL(source);
        } catch (Exception ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to create URL from: " + source, ex);
        }
        this.source = tmp;
    }

    /**
     * @return файл, куда качать
     */
    public File getDestination() {
        return destination;
    }

    /**
     * @return исходный {@link URL}
     */
    public URL getSource() {
        return source;
    }

    /**
     * @return название клиента
     */
    public String getName() {
        return name;
    }

    /**
     * @return сторона загрузки
     */
    public FileSideType getType() {
        return type;
    }

}
