/*
 * Event carrying the download side and client version once a download task has ended; it holds no
 * other state.
 */
package ru.ralsalix.launcher.events.download;

import ru.ralsalix.launcher.events.IEvent;

/**
 * Событие, возникающее после завершения загрузки файлов
 *
 */
public class TaskDownloadFinishedEvent implements IEvent {

    private final FileSideType type;
    private final String version;

    public TaskDownloadFinishedEvent(FileSideType type, String version) {
        super();
        this.type = type;
        // A null version becomes "?", so getVersion never returns null and listeners can print it
        // directly.
        this.version = version == null ? "?" : version;
    }

    /**
     * @return сторона загрузки
     */
    public FileSideType getType() {
        return type;
    }

    /**
     * @return версия клиента
     */
    public String getVersion() {
        return version;
    }

}
