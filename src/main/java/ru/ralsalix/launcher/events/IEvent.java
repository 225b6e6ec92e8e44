package ru.ralsalix.launcher.events;

/**
 * Все события должны реализовать данный интерфейс.
 * Нужно для определения, что события могут быть
 * обработаны {@link EventHandler таким образом}
 *
 */
public interface IEvent {
    
}
