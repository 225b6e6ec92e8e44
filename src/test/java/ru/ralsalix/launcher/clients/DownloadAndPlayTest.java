/*
 * Serves a fake game version through LocalWeb, starts a second launcher against it, and checks
 * that downloading a listed server's client unpacks natives, libraries and assets under the
 * working directory and that the play button runs FakeGame with the expected arguments, class path
 * and JVM options. serveVersion registers every handler and writes the config before startAnother,
 * so the new instance's client list already holds 7.1 when the tests run. Both tests share the
 * static app and the libraryFetches counter. The second test replaces app with a fresh instance to
 * show that a client already on disk is offered again without its library being fetched.
 */
package ru.ralsalix.launcher.clients;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.LocalWeb;
import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.events.EventManager;
import ru.ralsalix.launcher.events.download.FileSideType;
import ru.ralsalix.launcher.events.download.TaskDownloadFinishedEvent;

import static org.junit.jupiter.api.Assertions.*;
import static ru.ralsalix.launcher.TestApp.*;

/**
 * Version 7.1 served as Mojang serves a client: manifest, version JSON, a library with an
 * artifact, one with natives, one with only a name and url, the client jar (FakeGame) and assets.
 */
class DownloadAndPlayTest {

    private static final File HOME = MainApp.WORKING_DIR;
    /**
     * Only lib-1.0.jar has "/lib-" in its path (the natives jar and plain-2.0.jar do not), so this
     * counts fetches of that one jar and reveals a repeated download.
     */
    private static final AtomicInteger libraryFetches = new AtomicInteger();
    private static MainApp app;

    /**
     * Lowercase hex SHA-1, used both in the download descriptors and to rebuild the asset's
     * on-disk path, which starts with the hash's first two characters.
     */
    static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /**
     * Closing the stream in try-with-resources writes the archive's end records before
     * toByteArray; reading the buffer inside the block would give an incomplete zip.
     */
    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return out.toByteArray();
    }

    /**
     * Registers data at path and returns a download descriptor with url, sha1 and size but no
     * closing brace, so callers can append "path" or close it. For example, file("/c/7.1.jar",
     * game) yields {"url":…,"sha1":…,"size":N, and the caller adds "}". The URL keeps a remote
     * host name while the handler is registered for the path alone.
     */
    private static String file(String path, byte[] data) throws Exception {
        LocalWeb.serve(path, ex -> {
            if (path.contains("/lib-"))
                libraryFetches.incrementAndGet();
            LocalWeb.reply(ex, 200, data);
        });
        // Callers that embed the descriptor inside another object strip its leading brace with
        // substring(1), as the assetIndex does after "id".
        return "{\"url\":\"https://launchermeta.mojang.com" + path + "\",\"sha1\":\"" + sha1(data) + "\",\"size\":" + data.length;
    }

    @BeforeAll
    static void serveVersion() throws Exception {
        get();
        // The client jar holds only FakeGame.class at its package path, and the version JSON names
        // FakeGame as mainClass, so launching this client runs FakeGame.
        byte[] game = zip("ru/ralsalix/launcher/clients/FakeGame.class",
                FakeGame.class.getResourceAsStream("FakeGame.class").readAllBytes());
        byte[] asset = "asset".getBytes(StandardCharsets.UTF_8);
        String hash = sha1(asset);
        // One handler answers every path under the hash's two-character folder, which is where the
        // asset object is requested.
        LocalWeb.serve("/" + hash.substring(0, 2) + "/", ex -> LocalWeb.reply(ex, 200, asset));
        // The size 5 matches the byte length of "asset".
        String index = "{\"objects\":{\"a/b.txt\":{\"hash\":\"" + hash + "\",\"size\":5}}}";
        String json = "{\"id\":\"7.1\",\"type\":\"release\",\"assets\":\"7\",\"mainClass\":\"" + FakeGame.class.getName() + "\","
                + "\"minecraftArguments\":\"--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory}"
                + " --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token}\","
                + "\"assetIndex\":{\"id\":\"7\"," + file("/i/7.json", index.getBytes(StandardCharsets.UTF_8)).substring(1) + "},"
                + "\"downloads\":{\"client\":" + file("/c/7.1.jar", game) + "}},"
                + "\"libraries\":[{\"name\":\"a.b:lib:1.0\",\"downloads\":{\"artifact\":" + file("/a/b/lib/1.0/lib-1.0.jar", zip("x", new byte[1]))
                + ",\"path\":\"a/b/lib/1.0/lib-1.0.jar\"}}},"
                + "{\"name\":\"a.b:nat:1.0\",\"natives\":{\"linux\":\"natives-linux\"},\"downloads\":{\"classifiers\":{\"natives-linux\":"
                + file("/a/b/nat/1.0/nat-1.0-natives-linux.jar", zip("libnat.so", new byte[3])) + ",\"path\":\"a/b/nat/1.0/nat-1.0-natives-linux.jar\"}}}},"
                + "{\"name\":\"c.d:plain:2.0\",\"url\":\"https://example.test/maven/\"}]}";
        // The manifest entry for 7.1 points at this path.
        file("/v/7.1.json", json.getBytes(StandardCharsets.UTF_8));
        // The Maven layout for c.d:plain:2.0 under the library's base url; the first test finds
        // the jar at libraries/c/d/plain/2.0.
        LocalWeb.serve("/maven/c/d/plain/2.0/plain-2.0.jar", ex -> LocalWeb.reply(ex, 200, zip("y", new byte[1])));
        // Besides 7.1, the manifest lists the old release 1.5.2 and the snapshot 7.2-pre, both
        // with url "-". The offline test checks that neither is offered.
        LocalWeb.serve("/mc/game/version_manifest.json", ex -> LocalWeb.reply(ex, 200, "{\"versions\":["
                + "{\"id\":\"7.1\",\"type\":\"release\",\"url\":\"https://launchermeta.mojang.com/v/7.1.json\"},"
                + "{\"id\":\"1.5.2\",\"type\":\"release\",\"url\":\"-\"},{\"id\":\"7.2-pre\",\"type\":\"snapshot\",\"url\":\"-\"}]}"));

        Files.writeString(new File(HOME, "config.json").toPath(), "{\"playername\":\"Tester\",\"xmx\":\"1024\",\"xms\":\"256\",\"jvmArguments\":\"-Dgame.test=1 -Xss2M\"}");
        app = startAnother();
        // Blocks until the manifest has been read and 7.1 is known; otherwise the tests could race
        // the startup fetch.
        await(() -> app.getClientsLibrary().getAvailableClients().contains("7.1"));
    }

    /** A listed server whose brand names version 7.1, as MinecraftServerQuery builds it. */
    private static ServerRow server(int number, String motd) {
        ServerRow server = row(app, number, "Spigot 7.1", 999, 3, motd);
        server.setPluginsList("");
        return server;
    }

    /**
     * Opens the download frame on the FX thread, finds the dialog by its progress label, and waits
     * for the ready text; the pane is returned so callers can press play or cancel.
     */
    private static Parent download(ServerRow server) throws Exception {
        onFx(() -> app.openDownloadFrame(server));
        Parent pane = dialogWith("overallProgressLabel");
        Label overall = (Label) pane.lookup("#overallProgressLabel");
        await(() -> "Клиент готов к запуску.".equals(overall.getText()));
        return pane;
    }

    @Test
    void playOnAServerDownloadsTheClientAndStartsIt() throws Exception {
        ServerRow server = server(1, "\"§aHello\"");
        assertEquals("7.1", server.getServerVersion());
        // Without this, an old game.txt would satisfy the await on its length before FakeGame has
        // run.
        new File(HOME, "game.txt").delete();

        Parent pane = download(server);
        assertEquals("Hello", ((Label) pane.lookup("#serverFullMotdLabel")).getText());
        assertTrue(new File(HOME, "versions/7.1/natives/libnat.so").isFile());
        assertTrue(new File(HOME, "libraries/c/d/plain/2.0/plain-2.0.jar").isFile());
        String hash = sha1("asset".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(HOME, "assets/objects/" + hash.substring(0, 2) + "/" + hash).isFile());

        onFx(() -> click(pane.lookup("#playButton")));
        // FakeGame writes game.txt relative to its working directory, so finding it here shows the
        // game process runs in HOME.
        File args = new File(HOME, "game.txt");
        await(() -> args.length() > 0);
        // FakeGame's four lines are, in order: arguments, class path, library path and JVM input
        // arguments.
        String[] given = Files.readString(args.toPath()).split("\n");
        // The home folder of the tests has a space in its path: the game still gets it as one argument.
        assertTrue(given[0].startsWith("[--username, Tester, --version, 7.1, --gameDir, " + HOME.getAbsolutePath() + ", "), given[0]);
        // Width and height are 854 and 480, and --port is 25000 plus row number 1.
        assertTrue(given[0].endsWith("--width, 854, --height, 480, --server, 127.0.0.1, --port, 25001]"), given[0]);
        assertTrue(given[1].contains("lib-1.0.jar") && !given[1].contains("nat-1.0") && given[1].endsWith("7.1.jar"), given[1]);
        assertEquals(new File(HOME, "versions/7.1/natives").getAbsolutePath(), given[2]);
        // The order is -Xms, then -Xmx (with "M" appended to the configured numbers), then the
        // configured jvmArguments split on spaces, then the natives folder as java.library.path.
        assertEquals("[-Xms256M, -Xmx1024M, -Dgame.test=1, -Xss2M, -Djava.library.path=" + given[2] + "]", given[3]);
        assertTrue(app.isInHistory(server));
    }

    @Test
    void playOfflineOffersTheVersionsAndDoesNotFetchAnInstalledClientAgain() throws Exception {
        Parent first = download(server(2, "\"a\""));
        onFx(() -> click(first.lookup("#cancelButton")));
        int fetched = libraryFetches.get();
        // The fresh instance must pick up the installed 7.1 from disk before any download.
        app = startAnother();
        assertNotNull(app.getClientsLibrary().getClient("7.1"));

        // A null server opens the frame in offline mode, where a version chooser is shown.
        onFx(() -> app.openDownloadFrame(null));
        Parent pane = dialogWith("versionChoiceBox");
        ComboBox<?> versions = (ComboBox<?>) pane.lookup("#versionChoiceBox");
        assertTrue(versions.isVisible());
        // Another pane's download ends while this one waits for a choice: its handler must not fail.
        List<String> failed = new CopyOnWriteArrayList<>();
        // Collects log records whose message starts with "Failed to handle", the text this test
        // treats as a failed event handler.
        Handler failures = new Handler() {
            public void publish(LogRecord r) {
                if (String.valueOf(r.getMessage()).startsWith("Failed to handle"))
                    failed.add(r.getMessage() + ": " + r.getThrown().getCause());
            }
            public void flush() {}
            public void close() {}
        };
        MainApp.getLogger().addHandler(failures);
        // A finished download for another version (7.0) arrives while this pane still waits for a
        // choice.
        onFx(() -> EventManager.callEvent(new TaskDownloadFinishedEvent(FileSideType.CLIENT, "7.0")));
        // Removed right after the event, so later log output is not collected.
        MainApp.getLogger().removeHandler(failures);
        assertEquals(List.of(), failed);
        assertFalse(versions.getItems().contains("1.5.2") || versions.getItems().contains("7.2-pre"));
        onFx(() -> {
            versions.getSelectionModel().select(versions.getItems().indexOf("7.1"));
            click(pane.lookup("#selectVersionButton"));
        });
        Label overall = (Label) pane.lookup("#overallProgressLabel");
        await(() -> "Клиент готов к запуску.".equals(overall.getText()));
        // The offline choice is stored under the key "singlepalyer", as spelled.
        assertEquals("7.1", app.getVersionForServer("singlepalyer"));
        // An unchanged count shows that lib-1.0.jar was not fetched again for the installed
        // client.
        assertEquals(fetched, libraryFetches.get());
        onFx(() -> click(pane.lookup("#cancelButton")));
    }
}
