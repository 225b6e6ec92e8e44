package ru.ralsalix.launcher;

import com.google.gson.Gson;

import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.server.StatusResponse;

/**
 * Starts the launcher once per test run (user.home is "target/test home", see pom.xml) and drives its
 * windows on the FX thread.
 */
public final class TestApp {

    private static final PrintStream OUT = System.out, ERR = System.err;
    private static MainApp app;
    /** The login button's caption right after the start, before any test changes the name. */
    public static String startAuthCaption;

    public static synchronized MainApp get() throws Exception {
        if (app == null) {
            // A fresh ~/.ralsalix for each test run.
            FileUtils.deleteDirectory(MainApp.WORKING_DIR);
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            app = start();
            startAuthCaption = ((Button) app.getMainStage().getScene().lookup("#authButton")).getText();
        }
        return app;
    }

    /** Starts a launcher again, from the configuration saved in "target/test home/.ralsalix". */
    public static MainApp startAnother() throws Exception {
        get();
        return start();
    }

    private static MainApp start() throws Exception {
        // Each start sends System.out and System.err to the log and logs to the console: a later
        // start must find the console streams, not the earlier start's log streams.
        System.setOut(OUT);
        System.setErr(ERR);
        return onFx(() -> {
            MainApp a = new MainApp();
            a.start(new Stage());
            return a;
        });
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable run) throws Exception {
        onFx(() -> {
            run.run();
            return null;
        });
    }

    public static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        Event.fireEvent(node, new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    public static void click(Node node) {
        mouse(node, MouseEvent.MOUSE_CLICKED, 0, 0);
    }

    /** The showing window other than the main one that holds a node with this fx:id, or null. */
    public static Parent dialogWith(String id) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != app.getMainStage() && w.getScene().lookup("#" + id) != null)
                return w.getScene().getRoot();
        }
        return null;
    }

    /** A row as MinecraftServerQuery builds it from a status JSON. */
    public static ServerRow row(int number, String versionName, int protocol, int online, String description) throws Exception {
        return row(get(), number, versionName, protocol, online, description);
    }

    public static ServerRow row(MainApp app, int number, String versionName, int protocol, int online, String description) {
        String json = "{\"version\":{\"name\":\"" + versionName + "\",\"protocol\":" + protocol + "},\"players\":{\"online\":"
                + online + ",\"max\":100},\"description\":" + description + "}";
        return new ServerRow(app, number, "127.0.0.1:" + (25000 + number), new Gson().fromJson(json, StatusResponse.class));
    }

    /** Waits up to 10 s for work on other threads. */
    public static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        settle();
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Waits until the FX thread has run what was queued before, e.g. a runLater from a handler. */
    public static void settle() throws Exception {
        onFx(() -> null);
    }
}
