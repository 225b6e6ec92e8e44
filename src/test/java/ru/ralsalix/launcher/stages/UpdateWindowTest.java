/*
 * Fakes the update server on LocalWeb and checks that checkVersion returns null for the answer "0"
 * and a URI otherwise, that the changelog is read as sent, and that the update window shows it and
 * closes on cancel.
 */
package ru.ralsalix.launcher.stages;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.LocalWeb;
import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.TestApp;
import ru.ralsalix.launcher.Utils;

import static org.junit.jupiter.api.Assertions.*;
import static ru.ralsalix.launcher.TestApp.*;

class UpdateWindowTest {

    /**
     * Volatile because the LocalWeb handler thread reads what the test thread sets.
     */
    private static volatile String latest;

    @Test
    void newerVersionIsOfferedWithTheChangelogAndLaterClosesTheWindow() throws Exception {
        MainApp app = TestApp.get();
        LocalWeb.serve("/mc/luncher/latestChangelog.php", ex -> LocalWeb.reply(ex, 200, "- faster list\n- fixes"));
        // The version check goes to the update server's own address: every other request lands here.
        LocalWeb.serve("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a form starting with "version=2.4.1&jar" gets 200; either way the body is the
            // current value of latest.
            LocalWeb.reply(ex, form.startsWith("version=2.4.1&jar") ? 200 : 404, latest);
        });

        // The answer "0" means no newer version, so checkVersion returns null.
        latest = "0";
        assertNull(Utils.checkVersion());
        latest = "http://downloads.example/update/ralsalix-launcher.jar";
        URI uri = Utils.checkVersion();
        assertEquals(latest, uri.toString());

        String changelog = Utils.readChangelog();
        assertEquals("- faster list\n- fixes", changelog);
        onFx(() -> new UpdateWindow(app, uri, changelog).show(false));
        Parent update = dialogWith("changelogLabel");
        assertEquals(changelog, ((Label) update.lookup("#changelogLabel")).getText());
        assertFalse(update.lookup("#downloadProgress").isVisible());
        onFx(() -> click(update.lookup("#cancelButton")));
        // Cancel must close the window at once, with no wait.
        assertFalse(update.getScene().getWindow().isShowing());
    }
}
