/*
 * Builds server rows and checks how each one derives its version (from protocol, then query, then
 * brand), strips colour codes from the MOTD, and maps MOTD and plugins to known mods.
 */
package ru.ralsalix.launcher.controllers.serverrowcontent;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.ModsList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.ralsalix.launcher.TestApp.row;

class ServerRowTest {

    @Test
    void versionComesFromProtocolThenQueryThenBrand() throws Exception {
        ServerRow byProtocol = row(1, "1.8.9", 47, 0, "\"x\"");
        // With no query result, protocol 47 gives 1.8.9.
        byProtocol.setPluginsList(null);
        assertEquals("1.8.9", byProtocol.getServerVersion());

        ServerRow byQuery = row(2, "Spigot 1.12.2", 340, 0, "\"x\"");
        // The version is taken from the query text, 1.12.2, and the plugin names lose their
        // versions.
        byQuery.setPluginsList("CraftBukkit on Bukkit 1.12.2-R0.1-SNAPSHOT: SkyWars 1.0; WorldEdit 6.1");
        assertEquals("1.12.2", byQuery.getServerVersion());
        assertEquals(List.of("SkyWars", "WorldEdit"), byQuery.getPlugins());

        // Protocol 5 gives 1.7.10, which wins over the 1.9.4 in the query text.
        ServerRow forge = row(3, "1.7.10", 5, 0, "\"x\"");
        forge.setPluginsList("Thermos forge 1.9.4: Factions 1.6; Essentials 2.0");
        assertEquals("1.7.10", forge.getServerVersion());

        // No client is known in the tests, so the newest 1.12 client is the prefix itself.
        ServerRow bungee = row(4, "BungeeCord 1.8.x, 1.9.x, 1.12.x", 335, 0, "\"x\"");
        bungee.setPluginsList("");
        assertEquals("1.12", bungee.getServerVersion());
    }

    @Test
    void motdLosesColoursAndModsComeFromMotdAndPlugins() throws Exception {
        // The text parts of a JSON MOTD are joined, and their colour codes and the trailing
        // newline are dropped.
        ServerRow json = row(5, "1.8.9", 47, 0,
                "{\"text\":\"\",\"extra\":[{\"text\":\"§aВыживание \"},{\"text\":\"§eSkyWars\\n\"}]}");
        assertEquals("Выживание SkyWars", json.getMotdText());

        ServerRow plain = row(6, "1.8.9", 47, 0, "\"§6BedWars §7без дюпа\"");
        plain.setPluginsList("CraftBukkit 1.8.8: Jobs 3.9; DupeFixer 1.0");
        // BedWars comes from the MOTD and Jobs from the plugins; DupeFixer maps to no mod.
        plain.fillMods();
        assertEquals("BedWars", plain.getMotdText().substring(0, 7));
        assertEquals(List.of(ModsList.BEDWARS, ModsList.JOBS), plain.getModsList());
        // The column joins the mods' display names with ", ".
        assertEquals("BedWars, Работы", plain.getModsColumn().get());
    }
}
