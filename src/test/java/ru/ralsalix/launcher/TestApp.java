package ru.ralsalix.launcher;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the launcher once per test run (user.home is target/, see pom.xml) and drives its
 * windows on the FX thread.
 */
public final class TestApp {

    private static MainApp app;

    public static synchronized MainApp get() throws Exception {
        if (app == null) {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            app = onFx(() -> {
                MainApp a = new MainApp();
                a.start(new Stage());
                return a;
            });
        }
        return app;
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

    /** Waits until the FX thread has run what was queued before, e.g. a runLater from a handler. */
    public static void settle() throws Exception {
        onFx(() -> null);
    }
}
