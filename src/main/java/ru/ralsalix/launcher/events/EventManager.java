/*
 * Holds a static list of listeners and delivers an event to them by reflection. For each listener
 * in registration order, every public method marked EventHandler is invoked if it takes exactly
 * one parameter whose type accepts the event. A handler that fails is logged as a warning, and
 * delivery goes on to the remaining handlers.
 */
package ru.ralsalix.launcher.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;

/**
 * Менеджер событий: вызывает методы с {@link EventHandler} у всех
 * зарегистрированных слушателей на потоке, вызвавшем callEvent.
 *
 */
public class EventManager {

    /**
     * The list is copy-on-write, so a handler may register or unregister during callEvent without
     * breaking the loop. The running loop keeps seeing the list as it was when it started.
     */
    private static final List<EventListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void registerListeners(EventListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterAll(EventListener listener) {
        LISTENERS.remove(listener);
    }

    public static void callEvent(IEvent event) {
        for (EventListener listener : LISTENERS) {
            for (Method method : listener.getClass().getMethods()) {
                // isInstance also matches supertypes, so a handler declared for a parent event
                // type receives its subtypes too. getMethods returns methods in no fixed order.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        // An exception thrown inside a handler arrives wrapped in
                        // InvocationTargetException.
                        MainApp.getLogger().log(Level.WARNING, "Failed to handle " + event.getClass().getSimpleName(), ex);
                    }
                }
            }
        }
    }
}
