/*
 * Tests ServerListSorter on rows that TestApp.row builds from status JSON. It covers ordering by
 * number, the list of versions, and search by version, mods and name. It also checks that the
 * favourite and history lists follow the shared launcher's configuration, and that rows added from
 * another thread reach the shown list on the FX thread only.
 */
package ru.ralsalix.launcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.ralsalix.launcher.TestApp.*;

class ServerListSorterTest {

    private static List<Integer> numbers(ObservableList<ServerRow> rows) {
        // Rows are reduced to their numbers so that order can be compared as plain integer lists.
        return rows.stream().map(ServerRow::getNumber).collect(Collectors.toList());
    }

    private static ServerRow added(ServerListSorter sorter, ServerRow row, String plugins) {
        // The plugins text is set before fillMods, because the row's mods are filled from it.
        row.setPluginsList(plugins);
        sorter.addServer(row.fillMods());
        return row;
    }

    @Test
    void searchCombinesVersionsModsAndName() throws Exception {
        ServerListSorter sorter = new ServerListSorter();
        // Rows are added as 23, 21, 22 to show that the sorter orders them itself.
        added(sorter, row(23, "1.8.9", 47, 0, "\"§aSkyWars Survival\""), "Bukkit 1.8.8: BedWars 1; Jobs 2");
        added(sorter, row(21, "1.7.10", 5, 0, "\"SkyWars\""), "");
        added(sorter, row(22, "1.12", 335, 0, "\"Creative\""), "");

        assertEquals(List.of(21, 22, 23), numbers(sorter.getCurrentServerList()));
        // Versions come out highest first, comparing each numeric part, so 1.12 ranks above 1.8.9.
        // Ordering as plain strings would place 1.8.9 first.
        assertEquals(List.of("1.12", "1.8.9", "1.7.10"), sorter.getServerVersions());
        // A row matches if its version is any one of those given.
        assertEquals(List.of(22, 23), numbers(sorter.searchByAll(new String[]{"1.8.9", "1.12"}, null, null)));
        // Row 23 has BedWars among the mods taken from its plugins text. Row 21 has SkyWars only
        // in its description, which the mod filter does not look at.
        assertEquals(List.of(23), numbers(sorter.searchByAll(null, new String[]{"SkyWars", "BedWars"}, null)));
        // The name search ignores case.
        assertEquals(List.of(21, 23), numbers(sorter.searchByAll(null, null, "skywars")));
        // With all three filters given, row 23 drops out on its version 1.8.9 and row 22 on the
        // name SKY.
        assertEquals(List.of(21), numbers(sorter.searchByAll(new String[]{"1.7.10", "1.12"}, new String[]{"SkyWars"}, "SKY")));
    }

    @Test
    void favouriteAndHistoryListsFollowTheConfiguration() throws Exception {
        MainApp app = TestApp.get();
        // A new sorter, while the favourite and history marks are held by the shared launcher that
        // the rows belong to.
        ServerListSorter sorter = new ServerListSorter();
        ServerRow favourite = added(sorter, row(31, "1.8.9", 47, 0, "\"a\""), "");
        ServerRow visited = added(sorter, row(32, "1.8.9", 47, 0, "\"b\""), "");
        added(sorter, row(33, "1.8.9", 47, 0, "\"c\""), "");
        favourite.getFavoriteColumn().setFavorite(true);
        app.addToHistory(visited);

        assertEquals(List.of(31), numbers(sorter.getServerList(ServerListSorter.CurrentList.FAVORITE)));
        added(sorter, row(34, "1.8.9", 47, 0, "\"d\""), "");
        // Asking for FAVORITE makes it the current list, so row 34, added afterwards but not a
        // favourite, stays out of it.
        assertEquals(List.of(31), numbers(sorter.getCurrentServerList()));
        assertEquals(List.of(32), numbers(sorter.getServerList(ServerListSorter.CurrentList.HISTORY)));
        // ALL still holds every row in number order, row 34 included.
        assertEquals(List.of(31, 32, 33, 34), numbers(sorter.getServerList(ServerListSorter.CurrentList.ALL)));

        favourite.getFavoriteColumn().setFavorite(false);
        // Clearing the mark empties the favourite list the next time it is requested.
        assertEquals(List.of(), numbers(sorter.getServerList(ServerListSorter.CurrentList.FAVORITE)));
    }

    @Test
    void rowsFromTheQueryThreadsReachTheShownListOnTheFxThread() throws Exception {
        MainApp app = TestApp.get();
        // Copy-on-write, because the listener could be called from any thread.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        ListChangeListener<ServerRow> listener = change -> onFxThread.add(Platform.isFxApplicationThread());
        ServerRow row = row(app, 41, "1.8.9", 47, 0, "\"a\"");
        // The listener is attached on the FX thread, the thread that owns the shown list.
        onFx(() -> app.getCurrentServerList().addListener(listener));
        // addServerToList is called from a plain thread, the way a query thread would call it.
        Thread query = new Thread(() -> app.addServerToList(row));
        query.start();
        query.join();
        // After join the row may still be queued for the FX thread, so await polls until it
        // appears.
        await(() -> app.getCurrentServerList().contains(row));
        onFx(() -> {
            app.getCurrentServerList().removeListener(listener);
            // The row is removed so that other tests find the shown list as it was.
            app.removeServerFromList(row);
        });
        // Every recorded change ran on the FX thread, so distinct reduces them to a single true.
        // No change at all would give an empty list and fail.
        assertEquals(List.of(true), onFxThread.stream().distinct().collect(Collectors.toList()));
    }
}
