package ru.ralsalix.launcher.clients;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

import javafx.application.Platform;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.clients.serialization.Client;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

/**
 * Обработчик запуска клиента Minecraft
 */
public class ClientLauncher {

    /**
     * The user's name, UUID, access token and window settings are read from this object while
     * building the arguments.
     */
    private final MainApp instance;
    private final Client client;
    private final ServerRow server;

    private final ArrayList<String> minecraftArguments = new ArrayList<>(); // Minecraft аргументы запуска клиента, по одному
    private final String classpath; // все библиотеки, разделенные `;` (win) или `:` (linux/mac)
    private final String nativesPath; // <папка gameFile>/natives
    private final String mainClass; // mainClass клиента, например, net.minecraft.client.main.Main

    /**
     * Builds every launch string once, so later changes to the settings need a new ClientLauncher.
     * A null client throws at once; a null server only means no auto-join.
     */
    public ClientLauncher(MainApp instance, Client client, ServerRow server) {
        if (client == null) {
            throw new IllegalArgumentException("client == null");
        }
        this.instance = instance;
        this.client = client;
        this.server = server;

        // nativePath = папка natives/ рядом с gameFile
        this.nativesPath = new File(client.getGameFile().getParentFile(), "natives").getAbsolutePath();
        this.mainClass = client.getMainClass();

        // Собираем classpath с помощью StringBuilder
        StringBuilder sb = new StringBuilder();
        // The separator goes only between entries. For example, a.jar and b.jar give
        // "/x/a.jar:/x/b.jar" on Linux. An empty class path gives an empty string.
        for (Iterator<File> it = client.getClassPath().iterator(); it.hasNext();) {
            File library = it.next();
            sb.append(library.getAbsolutePath());
            if (it.hasNext()) {
                sb.append(getSplitter());
            }
        }
        this.classpath = sb.toString();

        // Обработка аргументов
        // The template is split on spaces first and each argument filled in on its own, so a
        // value with a space, such as a game directory path, stays one argument.
        for (String argument : client.getMinecraftArguments().split(" ")) {
            // replace() swaps literal text, not regex. A placeholder missing from the template is
            // simply skipped. One with no matching line below stays in the arguments unchanged.
            argument = argument.replace("${auth_player_name}", this.instance.getPlayername());
            argument = argument.replace("${version_name}", client.getId());
            argument = argument.replace("${game_directory}", MainApp.WORKING_DIR.getAbsolutePath());
            argument = argument.replace("${assets_root}", new File(MainApp.WORKING_DIR, "assets").getAbsolutePath());
            argument = argument.replace("${assets_index_name}", client.getAssets());
            argument = argument.replace("${auth_uuid}", this.instance.getUserUUID());
            argument = argument.replace("${auth_access_token}", this.instance.getAccessToken());
            argument = argument.replace("${user_properties}", "{}");
            argument = argument.replace("${user_type}", "legacy");
            argument = argument.replace("${version_type}", "release");
            minecraftArguments.add(argument);
        }

        minecraftArguments.addAll(Arrays.asList("--width", this.instance.getWindowWidth()));
        minecraftArguments.addAll(Arrays.asList("--height", this.instance.getWindowHeight()));

        if (this.instance.isFullscreen()) {
            minecraftArguments.add("--fullscreen");
        }

        // Авто-вход на сервер
        if (server != null) {
            minecraftArguments.addAll(Arrays.asList("--server", server.getHost().split(":")[0]));
            minecraftArguments.addAll(Arrays.asList("--port", server.getHost().split(":")[1]));
        }
    }

    public void launchClient() {
        ArrayList<String> args = new ArrayList<>();

        args.add(Utils.getJavaExecutable());

        if (shouldAddXmParams(instance.getXms(), instance.getXmx())) {
            args.add("-Xms" + instance.getXms() + "M");
            args.add("-Xmx" + instance.getXmx() + "M");
        }

        // Only a JVM argument string longer than 4 characters is added. It is split on single
        // spaces.
        if (instance.getJvmArguments().length() > 4) {
            // Добавить все аргументы
            // Они разделены, поэтому мы можем
            // брать их как в .bat, разделяя по args[i]
            args.addAll(Arrays.asList(instance.getJvmArguments().split(" ")));
        }

        // Добавление classpath
        args.add("-cp");
        args.add(getClasspath());

        // Добавление пути до нативных файлов
        args.add("-Djava.library.path=" + getNativesPath());

        // Добавление main-класса
        args.add(getMainClass());

        // Minecraft аргументы
        args.addAll(minecraftArguments);

        ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(MainApp.WORKING_DIR);
        // The game's stdout and stderr go to the launcher's own console.
        builder.inheritIO();

        // Поток на запуск клиента
        new Thread() {

            @Override
            public void run() {
                setName("ClientListener");

                // This waits on its own thread so the JavaFX thread is not blocked while the game
                // runs. Window changes go through Platform.runLater because the stage may only be
                // touched on the JavaFX thread.
                try {
                    // Ожидаем завершения процесса
                    Process process = builder.start();
                    int exit = process.waitFor();
                    // Логируем код выхода и разворачиваем главное окно
                    Platform.runLater(() -> {
                        MainApp.getLogger().log(Level.INFO, "Client exited with code {0}", exit);
                        instance.getMainStage().setIconified(false);
                    });
                } catch (IOException | InterruptedException ex) {
                    MainApp.getLogger().log(Level.SEVERE, "Failed to launch client.", ex);
                }
            }
        }.start();
    }

    // Проверка корректности параметров оперативки
    private boolean shouldAddXmParams(String xms, String xmx) {
        // Returns false if either value is not an integer or Xms is above Xmx. For example,
        // "512"/"1024" passes, and "16"/"1024" fails the 32 minimum.
        int s, x;

        try {
            s = Integer.parseInt(xms);
            x = Integer.parseInt(xmx);

            if (s > x) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        // Минимум 32M для Xms, 64M для Xmx
        return s >= 32 && x >= 64;
    }

    private String getSplitter() {
        switch (Utils.getCurrentPlatform()) {

            case WINDOWS:
                return ";";
            default:
                return ":";
        }
    }

    /**
     * @return Объект {@link Client}, с которого мы запустили клиент
     */
    public Client getClient() {
        return client;
    }

    /**
     * @return Сервер, на который автоматически зайдет клиент
     * Может быть `null`
     */
    public ServerRow getServer() {
        return server;
    }

    /**
     * @return minecraft аргументы, через пробел
     */
    public String getMinecraftArguments() {
        return String.join(" ", minecraftArguments);
    }

    /**
     * @return classpath
     */
    public String getClasspath() {
        return classpath;
    }

    /**
     * @return путь к нативным файлам
     */
    public String getNativesPath() {
        return nativesPath;
    }

    /**
     * @return main class клиента: net.minecraft.client.main.Main и т.д.
     */
    public String getMainClass() {
        return mainClass;
    }
}
