/*
 * Writes a servers.dat with two user entries, calls NBTUtils.updateLatestServer for two rows in
 * turn, and reads the file back. The test checks that the launcher's entry appears once, first,
 * with the latest row's address, and that the user's entries keep their order behind it.
 */
package ru.ralsalix.launcher.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jnbt.CompoundTag;
import org.jnbt.ListTag;
import org.jnbt.NBTInputStream;
import org.jnbt.NBTOutputStream;
import org.jnbt.StringTag;
import org.jnbt.Tag;
import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.TestApp;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NBTUtilsTest {

    private static final File SERVERS = new File(MainApp.WORKING_DIR, "servers.dat");

    private static CompoundTag entry(String name, String ip) {
        return new CompoundTag("", Map.of("name", new StringTag("name", name), "ip", new StringTag("ip", ip)));
    }

    /**
     * Reads the root compound, takes its "servers" list and collects the string under key from
     * each entry, in list order.
     */
    private static List<String> read(String key) throws Exception {
        try (NBTInputStream in = new NBTInputStream(new FileInputStream(SERVERS), false)) {
            List<String> values = new ArrayList<>();
            for (Tag tag : ((ListTag<?>) ((CompoundTag) in.readTag()).getValue().get("servers")).getValue())
                values.add(((StringTag) ((CompoundTag) tag).getValue().get(key)).getValue());
            return values;
        }
    }

    @Test
    void chosenServerGoesFirstOnceAndTheUsersEntriesStayInOrder() throws Exception {
        TestApp.get();
        // Written directly with jnbt before the update calls, so the file starts with only the
        // user's two servers.
        try (NBTOutputStream out = new NBTOutputStream(new FileOutputStream(SERVERS), false)) {
            out.writeTag(new CompoundTag("", Map.of("servers", new ListTag<>("servers", CompoundTag.class,
                    List.of(entry("Home", "home.example:25565"), entry("Friends", "friends.example"))))));
        }

        NBTUtils.updateLatestServer(TestApp.row(41, "1.8.9", 47, 0, "\"a\""));
        NBTUtils.updateLatestServer(TestApp.row(42, "1.8.9", 47, 0, "\"b\""));

        assertEquals(List.of("Последний выбранный сервер RalsaLix", "Home", "Friends"), read("name"));
        assertEquals(List.of("127.0.0.1:25042", "home.example:25565", "friends.example"), read("ip"));
    }
}
