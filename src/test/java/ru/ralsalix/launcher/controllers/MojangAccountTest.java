/*
 * Stands up fake authenticate, signout, validate and refresh endpoints on LocalWeb, then drives
 * the login dialog, calls the request classes directly, and restarts the launcher on saved tokens.
 * The handlers pick their reply from the request body alone, so each test selects an outcome
 * through the password, username or token it sends. signedOut carries the sign-out body from the
 * server thread to the test.
 */
package ru.ralsalix.launcher.controllers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.LocalWeb;
import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.TestApp;
import ru.ralsalix.launcher.mojang.AuthenticateRequest;
import ru.ralsalix.launcher.mojang.Response;
import ru.ralsalix.launcher.mojang.ValidateRequest;

import static org.junit.jupiter.api.Assertions.*;
import static ru.ralsalix.launcher.TestApp.*;

class MojangAccountTest {

    private static final String PROFILE = "{\"id\":\"0f1e\",\"name\":\"Notch_Test\"}";
    private static MainApp app;
    /**
     * Volatile because the LocalWeb handler thread writes it and the test thread reads it.
     */
    private static volatile String signedOut;

    private static String body(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.get();
        // A password other than "secret" gets 403 with an error body. The username "nolicense"
        // gets a token but no selected profile. Any other user gets token t1 and PROFILE.
        LocalWeb.serve("/authenticate", ex -> {
            String req = body(ex);
            if (!req.contains("\"password\":\"secret\""))
                LocalWeb.reply(ex, 403, "{\"error\":\"ForbiddenOperationException\"}");
            else if (req.contains("\"username\":\"nolicense\""))
                LocalWeb.reply(ex, 200, "{\"accessToken\":\"t1\",\"availableProfiles\":[]}");
            else
                LocalWeb.reply(ex, 200, "{\"accessToken\":\"t1\",\"selectedProfile\":" + PROFILE + "}");
        });
        LocalWeb.serve("/signout", ex -> {
            signedOut = body(ex);
            LocalWeb.reply(ex, 204, "");
        });
        // Only the token "live" validates, with 204 and an empty body; every other token gets 403.
        LocalWeb.serve("/validate", ex -> LocalWeb.reply(ex, body(ex).contains("\"accessToken\":\"live\"") ? 204 : 403, ""));
        // Only the token "known" refreshes, returning t3 with the same profile.
        LocalWeb.serve("/refresh", ex -> {
            if (body(ex).contains("\"accessToken\":\"known\""))
                LocalWeb.reply(ex, 200, "{\"accessToken\":\"t3\",\"selectedProfile\":" + PROFILE + "}");
            else {
                // Refused late, so the main window shows the saved name before the account is removed.
                LockSupport.parkNanos(500_000_000L);
                LocalWeb.reply(ex, 403, "{}");
            }
        });
    }

    private static Parent openLogin() throws Exception {
        // The main window's auth button opens the login dialog both to log in and to log out.
        onFx(() -> click(app.getMainStage().getScene().lookup("#authButton")));
        return dialogWith("loginField");
    }

    private static void tryLogin(Parent login, String name, String password) throws Exception {
        // The Mojang checkbox is set before the fields, so the login goes through the authenticate
        // endpoint above.
        onFx(() -> {
            ((CheckBox) login.lookup("#mojangCheckbox")).setSelected(true);
            ((TextField) login.lookup("#loginField")).setText(name);
            ((TextField) login.lookup("#passwordField")).setText(password);
            click(login.lookup("#loginButton"));
        });
    }

    @Test
    void mojangLoginKeepsProfileAndTokenAndLogoutForgetsThem() throws Exception {
        Parent login = openLogin();
        Label status = (Label) login.lookup("#statusLabel");
        tryLogin(login, "player", "wrong");
        await(() -> "Неудачная авторизация".equals(status.getText()));
        tryLogin(login, "nolicense", "secret");
        // A token without a selected profile is refused with its own status text, and the dialog
        // stays open.
        await(() -> "Не лицензионный аккаунт.".equals(status.getText()));
        assertTrue(login.getScene().getWindow().isShowing());

        tryLogin(login, "player", "secret");
        // Only a login with a profile closes the dialog.
        await(() -> !login.getScene().getWindow().isShowing());
        Button auth = (Button) app.getMainStage().getScene().lookup("#authButton");
        assertEquals("Notch_Test", auth.getText());
        assertEquals("0f1e", app.getProfile().getId());
        assertEquals("t1", app.getAccessToken());

        // While logged in, the same dialog turns into a logout form: its button text changes and
        // the login field is disabled.
        Parent logout = openLogin();
        Button button = (Button) logout.lookup("#loginButton");
        assertEquals("Выйти", button.getText());
        assertTrue(logout.lookup("#loginField").isDisabled());
        onFx(() -> click(button));
        await(() -> app.getProfile() == null);
        // The sign-out request carried the token from the login.
        assertTrue(signedOut.contains("\"accessToken\":\"t1\""), signedOut);
        assertNotEquals("t1", app.getAccessToken());
        onFx(() -> click(logout.lookup("#cancelButton")));
        await(() -> "Вход".equals(auth.getText()));
    }

    @Test
    void aLiveTokenIsValidatedByNoContentAndARefusalKeepsTheServersError() {
        // A 204 with no body counts as SUCCESS.
        assertEquals(Response.Status.SUCCESS, new ValidateRequest("live", "c").processRequest().getStatus());
        Response refused = new AuthenticateRequest("player", "wrong", "c").processRequest();
        assertEquals(Response.Status.FAILED, refused.getStatus());
        // The FAILED response keeps the server's error body.
        assertTrue(refused.getResponse().contains("ForbiddenOperationException"), refused.getResponse());
    }

    /** Starts the launcher again on a saved account whose token the auth server no longer validates. */
    private static MainApp startWithSavedToken(String token) throws Exception {
        // A config holding a profile and token, written before startAnother so the new instance
        // checks that account at start.
        Files.writeString(new File(MainApp.WORKING_DIR, "config.json").toPath(),
                "{\"playername\":\"Notch_Test\",\"profile\":" + PROFILE + ",\"accessToken\":\"" + token + "\",\"clientToken\":\"c\"}");
        MainApp again = startAnother();
        // Hiding the extra instance's window keeps it out of the dialog lookups made by the other
        // tests.
        onFx(() -> again.getMainStage().hide());
        return again;
    }

    @Test
    void savedAccountIsRefreshedAtStartOrRemoved() throws Exception {
        MainApp refreshed = startWithSavedToken("known");
        // The refresh endpoint accepts "known", so the saved account stays logged in with t3.
        await(() -> "t3".equals(refreshed.getAccessToken()));
        assertEquals("Notch_Test", refreshed.getProfile().getName());

        // Refresh refuses "forgotten" after the 500 ms delay, after which the profile, the button
        // text and the log all show the account removed.
        MainApp removed = startWithSavedToken("forgotten");
        await(() -> removed.getProfile() == null);
        Button auth = (Button) removed.getMainStage().getScene().lookup("#authButton");
        await(() -> "Вход".equals(auth.getText()));
        await(() -> {
            try {
                // Returns false while the log file cannot be read yet, so await keeps polling
                // instead of failing.
                return Files.readString(new File(MainApp.WORKING_DIR, "logs/launcher/launcher-0.log").toPath())
                        .contains("Failed to validate and refresh Mojang account. Account has been removed.");
            } catch (java.io.IOException ex) {
                return false;
            }
        });
    }
}
