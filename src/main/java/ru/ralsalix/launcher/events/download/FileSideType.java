package ru.ralsalix.launcher.events.download;

/**
 * Сторона закачки файла
 *
 */
public enum FileSideType {

    /**
     * Ресурсы
     */
    ASSETS,

    /**
     * Клиент
     */
    CLIENT

}
