// Stand-in for the Minecraft client that the launcher starts (the version JSONs' mainClass, packed
// by MojangDownloadsStandIn into every client jar): prints the arguments, class path and library
// path it was given, its JVM options, lists the natives folder, and exits after a few seconds.

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class GameStandIn {

    public static void main(String[] args) throws InterruptedException {
        String natives = System.getProperty("java.library.path");
        String[] files = new File(natives).list();
        System.out.println("GameStandIn: arguments " + Arrays.toString(args));
        System.out.println("GameStandIn: class path " + System.getProperty("java.class.path"));
        System.out.println("GameStandIn: library path " + natives);
        System.out.println("GameStandIn: JVM options " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("GameStandIn: natives " + (files == null ? "none" : Arrays.toString(files)));
        Thread.sleep(5000);
        System.out.println("GameStandIn: exiting");
    }
}
