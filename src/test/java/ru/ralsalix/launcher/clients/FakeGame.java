package ru.ralsalix.launcher.clients;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The game in the tests: writes what it was given to game.txt in its working directory.
 */
public class FakeGame {
    public static void main(String[] args) throws Exception {
        Files.writeString(Path.of("game.txt"), Arrays.toString(args) + "\n" + System.getProperty("java.class.path")
                + "\n" + System.getProperty("java.library.path") + "\n" + ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
