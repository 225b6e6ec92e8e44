/*
 * Checks that EventManager delivers an event to every annotated handler whose parameter type is
 * the event's class or a supertype of it, skips unannotated methods, and stops delivering after
 * unregisterAll.
 */
package ru.ralsalix.launcher.events;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventManagerTest {

    static class Base implements IEvent {
    }

    static class Derived extends Base {
    }

    public static class Listener implements EventListener {
        final List<String> got = new ArrayList<>();

        @EventHandler
        public void onBase(Base event) {
            got.add("base:" + event.getClass().getSimpleName());
        }

        @EventHandler
        public void onDerived(Derived event) {
            got.add("derived");
        }

        public void notMarked(Base event) {
            got.add("unmarked");
        }
    }

    @Test
    void deliversToHandlersOfTheEventsClassOrASupertypeUntilUnregistered() {
        Listener listener = new Listener();
        EventManager.registerListeners(listener);
        // Base reaches onBase only, while Derived reaches both onBase and onDerived; the third
        // call, after unregistering, must add nothing.
        EventManager.callEvent(new Base());
        EventManager.callEvent(new Derived());
        EventManager.unregisterAll(listener);
        EventManager.callEvent(new Derived());

        // Sorting keeps the assertion independent of the order in which the handlers run.
        listener.got.sort(null);
        assertEquals(List.of("base:Base", "base:Derived", "derived"), listener.got);
    }
}
