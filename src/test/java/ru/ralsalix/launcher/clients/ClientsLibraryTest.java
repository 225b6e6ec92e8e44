/*
 * Writes version JSON files into the shared launcher's versions directory, reloads its clients
 * library, and checks what ClientLauncher builds from them. One test covers a modded client that
 * inherits from a parent version, the other a version whose game arguments use the list form. Both
 * tests use the run's single launcher, so files written by one remain present for the other.
 */
package ru.ralsalix.launcher.clients;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.TestApp;
import ru.ralsalix.launcher.clients.serialization.Client;

import static org.junit.jupiter.api.Assertions.*;

class ClientsLibraryTest {

    private static void install(String id, String json) throws Exception {
        // Each JSON goes to versions/<id>/<id>.json, the location fillLibrary reads from.
        File file = FileUtils.getFile(MainApp.WORKING_DIR, "versions", id, id + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }

    @Test
    void moddedClientInheritsLibrariesAssetsAndJarAndStartsWithItsOwnArguments() throws Exception {
        MainApp app = TestApp.get();
        // Parent version with asset index 8, one plain library and one library that has natives.
        install("8.0", "{\"id\":\"8.0\",\"assets\":\"8\",\"assetIndex\":{\"id\":\"8\"},\"mainClass\":\"net.Main\","
                + "\"minecraftArguments\":\"--username ${auth_player_name} --version ${version_name}\","
                + "\"libraries\":[{\"name\":\"org.base:base:1.0\"},{\"name\":\"org.base:nat:1.0\",\"natives\":{\"linux\":\"natives-linux\"}}]}");
        // The modded client lists only its own library and names 8.0 as both its parent and its
        // jar.
        install("8.0-modded", "{\"id\":\"8.0-modded\",\"inheritsFrom\":\"8.0\",\"jar\":\"8.0\",\"mainClass\":\"mod.Main\","
                + "\"minecraftArguments\":\"--username ${auth_player_name} --assetIndex ${assets_index_name} --tweakClass mod.Tweak\","
                + "\"libraries\":[{\"name\":\"org.mod:mod:2.0\"}]}");
        // A broken JSON and a client whose parent is not here are passed over; the others still load.
        install("8.0-broken", "{\"id\":");
        install("8.0-orphan", "{\"id\":\"8.0-orphan\",\"inheritsFrom\":\"7.9\",\"libraries\":[]}");
        app.getClientsLibrary().fillLibrary();

        Client modded = app.getClientsLibrary().getClient("8.0-modded");
        // The asset index comes from the parent, since the modded JSON has none.
        assertEquals("8", modded.getAssetIndex().getId());
        ClientLauncher launcher = new ClientLauncher(app, modded, null);
        assertEquals("mod.Main", launcher.getMainClass());
        // Only the child's minecraftArguments are used, with placeholders filled in.
        // assets_index_name becomes 8 from the parent, and the window width and height from the
        // settings are appended at the end.
        assertEquals("--username " + app.getPlayername() + " --assetIndex 8 --tweakClass mod.Tweak --width "
                + app.getWindowWidth() + " --height " + app.getWindowHeight(), launcher.getMinecraftArguments());
        String libraries = new File(MainApp.WORKING_DIR, "libraries").getAbsolutePath();
        // The expected classpath is the child's libraries, then the parent's, then the jar of the
        // version named by jar, joined with ':'. The natives library org.base:nat is not on it.
        assertEquals(libraries + "/org/mod/mod/2.0/mod-2.0.jar:" + libraries + "/org/base/base/1.0/base-1.0.jar:"
                + FileUtils.getFile(MainApp.WORKING_DIR, "versions", "8.0", "8.0.jar").getAbsolutePath(), launcher.getClasspath());
        // The natives directory sits under versions/8.0, not under the modded id.
        assertEquals(FileUtils.getFile(MainApp.WORKING_DIR, "versions", "8.0", "natives").getAbsolutePath(), launcher.getNativesPath());
    }

    @Test
    void newStyleVersionTakesTheStringsOfItsGameArguments() throws Exception {
        MainApp app = TestApp.get();
        // No minecraftArguments here: the game arguments come only from the arguments object,
        // which mixes plain strings with a rule-guarded object.
        install("9.0", "{\"id\":\"9.0\",\"assets\":\"9\",\"minimumLauncherVersion\":21,\"mainClass\":\"net.Main\",\"libraries\":[],"
                + "\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",{\"rules\":[{\"action\":\"allow\"}],\"value\":[\"--demo\"]},"
                + "\"--version\",\"${version_name}\",\"--assetIndex\",\"${assets_index_name}\"],\"jvm\":[]}}");
        app.getClientsLibrary().fillLibrary();

        ClientLauncher launcher = new ClientLauncher(app, app.getClientsLibrary().getClient("9.0"), null);
        // Plain strings are kept in order with their placeholders filled in, so --version follows
        // the player name directly.
        assertTrue(launcher.getMinecraftArguments().startsWith("--username " + app.getPlayername() + " --version 9.0 --assetIndex 9 "),
                launcher.getMinecraftArguments());
        // The value of the rule-guarded object is not included.
        assertFalse(launcher.getMinecraftArguments().contains("demo"));
    }
}
