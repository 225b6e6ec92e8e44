/*
 * Keeps the chosen server at the top of the game's servers.dat multiplayer list.
 * updateLatestServer first copies the file to servers.dat.bak, then reads the "servers" list from
 * the root compound. If the first entry is an earlier one of its own, it drops it. It then writes
 * back a new list with a fresh entry at index 0 followed by the remaining entries. Its own entries
 * are recognised only by the fixed NAME value in their "name" tag.
 */
package ru.ralsalix.launcher.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.jnbt.CompoundTag;
import org.jnbt.ListTag;
import org.jnbt.NBTInputStream;
import org.jnbt.NBTOutputStream;
import org.jnbt.StringTag;
import org.jnbt.Tag;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

/**
 * Автоматическая вставка в мультиплеер сервера, к которому подключился пользователь
 */
public class NBTUtils {

    /**
     * This text is written as the entry name and compared on the next call, so changing it makes
     * older entries look like ordinary servers that stay in the list.
     */
    private static final String NAME = "Последний выбранный сервер RalsaLix";
    private static final File SERVERS_DAT_FILE = new File(MainApp.WORKING_DIR, "servers.dat");

    public static void updateLatestServer(ServerRow server) {
        if (server == null) {
            return;
        }

        // копируем servers.dat
        try {
            FileUtils.copyFile(SERVERS_DAT_FILE, new File(MainApp.WORKING_DIR, "servers.dat.bak"));
        } catch (IOException ex) {
            // Ошибка резервного копирования игнорируется
        }

        // Null when the file is missing or cannot be read; the list then starts empty, and the
        // save writes a file holding only the new entry.
        List<Tag> savedServers = getAvailableServers(SERVERS_DAT_FILE);
        ArrayList<Tag> servers = new ArrayList<>();

        if (savedServers != null) {
            servers.addAll(savedServers);
        }

        // Если первый сервер это NAME, удалить его
        if (!servers.isEmpty()) {
            // Only index 0 is checked, so an entry with this name at any other position is kept.
            CompoundTag firstServerValue = (CompoundTag) servers.get(0);

            if (((StringTag) firstServerValue.getValue().get("name")).getValue().equals(NAME)) {
                servers.remove(0);
            }
        }
        // Создание CompoundTag для выбранного сервера
        CompoundTag latestServer = getServerCompound(server);

        // Добавление в начало списка
        ArrayList<Tag> newServersList = new ArrayList<>();
        // Example: [A, B] where A is named NAME becomes [new, B]; [A, B] without it becomes [new,
        // A, B].
        newServersList.add(latestServer);
        newServersList.addAll(servers);

        saveServerList(SERVERS_DAT_FILE, newServersList);
    }

    // Получение списка серверов и десериализация файла
    private static List<Tag> getAvailableServers(File serversDotDat) {

        try (FileInputStream input = new FileInputStream(serversDotDat); NBTInputStream nbtInput = new NBTInputStream(input, false)) {
            CompoundTag readTag = (CompoundTag) nbtInput.readTag();
            // Entries are read from the root compound's "servers" list, the same layout
            // saveServerList writes back.
            ListTag list = (ListTag) readTag.getValue().get("servers");
            return (List<Tag>) list.getValue();
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to read servers.dat: {0}", ex.getMessage());
            return null;
        }
    }

    private static void saveServerList(File serversDotDat, List<Tag> servers) {
        ListTag newList = new ListTag("servers", CompoundTag.class, servers);
        // Корневой тег с единственным списком "servers"
        CompoundTag root = new CompoundTag("", new HashMap<String, Tag>() {
            {
                put("servers", newList);
            }
        });

        // Opening the stream empties the file before writing; the .bak copy from
        // updateLatestServer holds the earlier content when that copy succeeded.
        try (FileOutputStream output = new FileOutputStream(serversDotDat); NBTOutputStream nbtOutput = new NBTOutputStream(output, false)) {
            nbtOutput.writeTag(root);
        } catch (IOException ex) {
            MainApp.getLogger().log(Level.WARNING, "Failed to save servers.dat: {0}", ex.getMessage());
        }
    }

    private static CompoundTag getServerCompound(ServerRow server) {
        // The host is stored exactly as ServerRow gives it, port part included, for example
        // "example.org:25565".
        StringTag ip = new StringTag("ip", server.getHost());
        StringTag name = new StringTag("name", NAME);
        HashMap<String, Tag> values = new HashMap<>();

        values.put(ip.getName(), ip);
        values.put(name.getName(), name);

        // Иконка добавляется только если есть favicon в base64
        if (server.getFaviconBase() != null) {
            StringTag iconTag = new StringTag("icon", server.getFaviconBase());
            values.put(iconTag.getName(), iconTag);
        }

        return new CompoundTag("", values);
    }
}
