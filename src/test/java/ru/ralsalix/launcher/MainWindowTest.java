/*
 * Drives the shared launcher's main window on the FX thread through TestApp. On start it checks
 * the window's title, style and server table, and that standard output and error reach the log
 * file. It then tests dragging, minimizing, the dim layer behind a dialog, the settings dialog's
 * input check and saving, and the login dialog's nickname check. All tests share one MainApp, so a
 * width, memory size or name changed by one test is still in place for the next. Only the start
 * test is ordered, which makes it run before the unordered ones.
 */
package ru.ralsalix.launcher;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;
import static ru.ralsalix.launcher.TestApp.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    private static MainApp app;

    @BeforeAll
    static void start() throws Exception {
        // TestApp.get starts the launcher once per run, so this instance is the one other test
        // classes use too.
        app = TestApp.get();
    }

    private static Node main(String id) {
        // Looks a node up by fx:id in the main scene. It gives null if no node has that id, and
        // the following cast or click then fails.
        return app.getMainStage().getScene().lookup("#" + id);
    }

    @Test
    @Order(1)
    void startShowsTheMainWindowAndLogsStandardStreams() throws Exception {
        Stage stage = app.getMainStage();
        assertEquals("Ralsalix Launcher v2.4.1", stage.getTitle());
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertTrue(stage.isShowing());
        assertEquals(8, ((TableView<?>) main("serversTable")).getColumns().size());
        // Compared with the caption TestApp saved at start, because other test classes sharing the
        // launcher may already have changed the name.
        assertEquals("Вход", TestApp.startAuthCaption);

        // These are printed after start, so they pass through the streams the launcher installed.
        // Standard output must be logged at INFO and standard error at WARNING.
        System.out.println("stdout line for the log");
        System.err.println("stderr line for the log");
        // The file is read straight after printing, so the log lines must already have been
        // written to it.
        String log = Files.readString(new File(MainApp.WORKING_DIR, "logs/launcher/launcher-0.log").toPath());
        assertTrue(log.contains("[INFO] stdout line for the log"), log);
        assertTrue(log.contains("[WARNING] stderr line for the log"), log);
    }

    @Test
    void dragMinimizeAndDimWhileADialogIsOpen() throws Exception {
        Stage stage = app.getMainStage();
        onFx(() -> {
            double x = stage.getX(), y = stage.getY();
            // Pressing 10,10 past the stage origin and dragging to 60,30 moves the stage by the
            // difference, 50,20, keeping the pointer's offset from the origin.
            mouse(app.getMainPane(), MouseEvent.MOUSE_PRESSED, x + 10, y + 10);
            mouse(app.getMainPane(), MouseEvent.MOUSE_DRAGGED, x + 60, y + 30);
            assertEquals(x + 50, stage.getX(), 0.01);
            assertEquals(y + 20, stage.getY(), 0.01);

            click(main("hideWindowButton"));
            assertTrue(stage.isIconified());
            // Restored so that later tests find the window shown normally.
            stage.setIconified(false);

            click(main("settingsButton"));
            assertTrue(main("dim").isVisible());
            // dialogWith finds the settings window by its width field, and that dialog's own close
            // button must hide the dim node again.
            click(dialogWith("widthField").lookup("#closeWindowButton"));
            assertFalse(main("dim").isVisible());
        });
    }

    @Test
    void settingsAreShownCheckedAndSaved() throws Exception {
        onFx(() -> {
            click(main("settingsButton"));
            Parent settings = dialogWith("widthField");
            TextField width = (TextField) settings.lookup("#widthField");
            assertEquals(app.getWindowWidth(), width.getText());
            width.setText("12a");
            // Text containing a non-digit is refused, and the field keeps its earlier value.
            assertEquals(app.getWindowWidth(), width.getText());
            width.setText("1024");

            MenuButton xmx = (MenuButton) settings.lookup("#xmxMemoryMenu");
            assertEquals(5, xmx.getItems().size());
            assertEquals("768M", xmx.getText());
            // Firing the 1536M item has the same effect as picking it from the menu.
            xmx.getItems().stream().filter(i -> i.getText().equals("1536M")).forEach(MenuItem::fire);
            ((TextField) settings.lookup("#jvmArgumentsField")).setText("-Dfoo=bar");
            click(settings.lookup("#closeWindowButton"));
        });
        // Read after onFx has returned, once the close click has saved the settings.
        assertEquals("1024", app.getWindowWidth());
        assertEquals("1536", app.getXmx());
        // With Xmx 1536 the saved Xms is 384, a quarter of it, so choosing Xmx also changes Xms.
        assertEquals("384", app.getXms());
        assertEquals("-Dfoo=bar", app.getJvmArguments());
    }

    @Test
    void nicknameIsCheckedAndShownOnTheLoginButton() throws Exception {
        Button auth = (Button) main("authButton");
        onFx(() -> click(auth));
        Parent login = dialogWith("loginField");
        TextField field = (TextField) login.lookup("#loginField");
        onFx(() -> {
            // A two-character nickname is one the dialog must reject.
            field.setText("ab");
            click(login.lookup("#loginButton"));
        });
        // settle lets the FX thread run anything the login handler queued before the status text
        // is read.
        settle();
        assertEquals("Некорректный ник", ((Label) login.lookup("#statusLabel")).getText());
        // A rejected name leaves the dialog open.
        assertTrue(login.getScene().getWindow().isShowing());

        onFx(() -> {
            field.setText("Steve_01");
            click(login.lookup("#loginButton"));
        });
        // An accepted name closes the dialog and is stored in both the button caption and the app.
        assertFalse(login.getScene().getWindow().isShowing());
        assertEquals("Steve_01", auth.getText());
        assertEquals("Steve_01", app.getPlayername());
    }
}
