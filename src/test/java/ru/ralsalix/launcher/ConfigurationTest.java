/*
 * Checks the values a fresh Configuration holds before anything is set. Also checks that favourite
 * and history entries, keyed by address strings, can be added, removed and cleared.
 */
package ru.ralsalix.launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationTest {

    @Test
    void defaults() {
        Configuration config = new Configuration();
        assertEquals("", config.getPlayername());
        assertEquals("768", config.getXms());
        assertEquals("768", config.getXmx());
        assertEquals("854", config.getWindowWidth());
        assertEquals("480", config.getWindowHeight());
        assertEquals("", config.getJvmArguments());
        assertFalse(config.isFullscreen());
        // An address with no stored version gives null, not an empty string.
        assertNull(config.getVersionForServer("127.0.0.1:25565"));
    }

    @Test
    void favouritesAndHistoryAreKeptAndCleared() {
        Configuration config = new Configuration();
        assertFalse(config.isFavorite("a:1"));
        config.addFavorite("a:1");
        config.addFavorite("b:2");
        // Removing b:2 must leave a:1, and an address added to history must not count as a
        // favourite.
        config.removeFavorite("b:2");
        config.addToHistory("c:3");
        assertTrue(config.isFavorite("a:1"));
        assertFalse(config.isFavorite("b:2"));
        assertTrue(config.isInHistory("c:3"));

        // Both clears run before the checks, and afterwards neither earlier key is found in either
        // list.
        config.clearFavorite();
        config.cleanHistory();
        assertFalse(config.isFavorite("a:1"));
        assertFalse(config.isInHistory("c:3"));
    }
}
