package ru.ralsalix.launcher.events.download;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.events.IEvent;

/**
 * Событие после закачки файла
 *
 */
public class FileDownloadedEvent implements IEvent {

    /**
     * All fields are final and set only in the constructors, so an event keeps exactly what it was
     * created with.
     */
    private final FileSideType type;
    private final File destination;
    private final URL source;
    private final String name;

    /**
     *
     * @param type сторона загрузки
     * @param destination файл, куда качали
     * @param source исходный {@link URL}
     * @param name название клиента
     */
    public FileDownloadedEvent(FileSideType type, File destination, URL source, String name) {
        this.type = type;
        this.destination = destination;
        this.source = source;
        this.name = name;
    }

    /**
     *
     * @param type сторона загрузки
     * @param file файл, куда качали
     * @param url исходный {@link URL}, представленный в виде строки
     * @param name название клиента
     */
    public FileDownloadedEvent(FileSideType type, File file, String url, String name) {
        // This constructor parses the string itself. A malformed address is logged as a warning
        // and leaves source null instead of throwing.
        this.type = type;
        this.destination = file;
        this.name = name;
        URL tmp = null;
        try {
            tmp = new URL(url);
        } catch (MalformedURLException ex) {
            MainApp.getLogger().log(
                    Level.WARNING,
                    "Ошибка при создании URL",
                    ex
            );
        }
        this.source = tmp;
    }

    /**
     * @return сторона загрузки
     */
    public FileSideType getType() {
        return type;
    }

    /**
     * @return файл, куда качали
     */
    public File getDestination() {
        return destination;
    }

    /**
     *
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

}
