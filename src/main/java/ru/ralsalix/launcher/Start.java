package ru.ralsalix.launcher;

/**
 * Start class of the runnable jar: a Main-Class that extends Application does not start with
 * JavaFX on the class path.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        MainApp.main(args);
    }
}
