/*
 * Immutable event that carries a download side, a client version and a progress amount; the
 * constructor stores all three unchanged and the getters only return them.
 */
package ru.ralsalix.launcher.events.download;

import ru.ralsalix.launcher.events.IEvent;

/**
 * Событие для увеличения значения ProgressBar
 *
 */
public class ProgressIncreasedEvent implements IEvent {

    private final FileSideType type;

    private final String version;

    /**
     * The amount is stored as given with no range check, so its scale is whatever the sender uses.
     */
    private final double value;

    public ProgressIncreasedEvent(FileSideType type, String version, double value) {
        this.type = type;
        this.version = version;
        this.value = value;
    }

    /**
     * @return сторона загрузки
     */
    public FileSideType getType() {
        return type;
    }

    /**
     *
     * @return версия клиента
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return выполненное количество
     */
    public double getValue() {
        return value;
    }

}
