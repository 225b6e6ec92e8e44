/*
 * Keeps a master list of server rows and a filtered current view, and records each distinct
 * version, brand and mod seen. addServer stores a row in allServers and, if it matches the active
 * view type, in currentList. getServerList rebuilds currentList from allServers for a chosen view
 * and remembers that type, which then governs later adds. searchByAll narrows currentList by
 * version, mods and MotD text into a fresh list. Most methods lock on allServers as the shared
 * monitor, including when they touch the other lists.
 */
package ru.ralsalix.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import ru.ralsalix.launcher.comparators.ServerRowNumberComparator;
import ru.ralsalix.launcher.comparators.VersionStringComparator;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

public class ServerListSorter
{
    /* Every server added so far */
    private final ObservableList<ServerRow> allServers;
    /**
     * The same instance is always handed out: it is cleared and refilled rather than replaced, so
     * anything observing it sees each change.
     */
    private final ObservableList<ServerRow> currentList;
    private final ArrayList<String> versionList;
    private final ArrayList<ModsList> modsList;
    private final ArrayList<String> serverBrands;
    private final ServerRowNumberComparator comparator;

    public enum CurrentList {
        ALL, FAVORITE, HISTORY
    }

    /**
     * Changed only by getServerList and read by addServer to decide whether a new row joins
     * currentList.
     */
    private CurrentList currentListType;

    public ServerListSorter()
    {
        comparator = new ServerRowNumberComparator();
        allServers = FXCollections.observableArrayList();
        currentList = FXCollections.observableArrayList();
        versionList = new ArrayList<>();
        modsList = new ArrayList<>();
        currentListType = CurrentList.ALL;
        serverBrands = new ArrayList<>();
    }

    public void addServer(ServerRow server)
    {
        // We should be synchronized.
        synchronized (allServers)
        {
            // Add it to the list.
            allServers.add(server);

            // Add to brand list
            String serverBrand = server.getServerBrand();
            // Brands, versions and mods are deduplicated with a linear contains check, so each
            // addition costs time proportional to the list size.
            if (!serverBrands.contains(serverBrand))
                serverBrands.add(serverBrand);

            // Add to mods list
            for (ModsList mod : server.getModsList())
            {
                // Deduplication relies on ModsList equality, so a mod shared by many servers is
                // stored once.
                if (!modsList.contains(mod))
                    modsList.add(mod);
            }

            // Sort it.
            allServers.sort(comparator);

            if(!versionList.contains(server.getServerVersion()))
                versionList.add(server.getServerVersion());

            // Add it to the current list
            switch (currentListType)
            {
                // In FAVORITE mode a non-favourite row is kept in allServers but stays out of
                // currentList until the view is rebuilt.
                case ALL:
                    currentList.add(server);
                    break;
                case FAVORITE:
                    if (server.isFavorite())
                        currentList.add(server);
                    break;
                case HISTORY:
                    if (server.hasVisited())
                        currentList.add(server);
                    break;
            }

            // And sort the current list again
            currentList.sort(comparator);
        }
    }

    public void removeServerFromList(ServerRow server)
    {
        // Synchronize
        synchronized (allServers)
        {
            // Remove from both lists.
            allServers.remove(server);
            currentList.remove(server);
        }
    }

    /**
     * Copies rows straight from allServers, which addServer keeps sorted, so the rebuilt list
     * needs no fresh sort.
     */
    public ObservableList<ServerRow> getServerList(CurrentList type)
    {
        // Synchronize
        synchronized (allServers)
        {
            switch (type)
            {
                case ALL:
                    currentList.clear();
                    currentList.addAll(allServers);
                    currentListType = CurrentList.ALL;
                    break;
                case FAVORITE:
                    currentList.clear();
                    allServers.stream().filter(ServerRow::isFavorite).forEach(currentList::add);
                    currentListType = CurrentList.FAVORITE;
                    break;
                case HISTORY:
                    currentList.clear();
                    allServers.stream().filter(ServerRow::hasVisited).forEach(currentList::add);
                    currentListType = CurrentList.HISTORY;
                    break;
            }

            // Return value.
            return currentList;
        }
    }

    /**
     * Returns the shared list without taking the lock.
     */
    public ObservableList<ServerRow> getCurrentServerList()
    {
        return currentList;
    }

    public List<String> getServerVersions()
    {
        synchronized (allServers)
        {
            // Sorts the shared list in place and then reverses it, giving descending order under
            // VersionStringComparator; the returned view reads that same list, so versions added
            // later appear in it.
            versionList.sort(new VersionStringComparator());
            Collections.reverse(versionList);
            return Collections.unmodifiableList(versionList);
        }
    }

    /**
     * Builds a new list of names on every call and sorts it alphabetically, without taking the
     * lock.
     */
    public List<String> getModsList()
    {
        ArrayList<String> mods = new ArrayList<>();
        modsList.forEach(mod -> mods.add(mod.getModName()));
        Collections.sort(mods);
        return Collections.unmodifiableList(mods);
    }

    /**
     * Filters apply in sequence on a copy: version first, then mods, then a case-insensitive
     * substring match of name against the MotD text.
     */
    public ObservableList<ServerRow> searchByAll(String[] versionsList, String[] modsList, String name)
    {
        // With no filter at all, the shared currentList itself is returned rather than a copy.
        if (versionsList == null && modsList == null && (name == null || name.equals("")))
            return currentList;
        ObservableList<ServerRow> output = FXCollections.observableArrayList();
        if (versionsList != null)
        {
            List<String> versions = Arrays.asList(versionsList);
            synchronized (allServers)
            {
                currentList.stream().filter((entry) -> versions.contains(entry.getServerVersion()))
                                    .forEach(output::add);
            }
        }
        else
        {
            synchronized (allServers)
            {
                output.addAll(currentList);
            }
        }

        // Remove servers missing any of the requested mods
        if (modsList != null)
        {
            ArrayList<ModsList> mods = new ArrayList<>();
            for (String mod : modsList)
                mods.add(ModsList.byName(mod));
            // A server survives only if it has every requested mod: asking for A and B drops a
            // server that has only A.
            output.removeIf((server) -> !server.getModsList().containsAll(mods));
        }

        // Remove servers whose MotD doesn't contain the name
        if (name != null && !name.equals(""))
            output.removeIf((server) -> !server.getMotdText().toLowerCase().contains(name.toLowerCase()));

        // Return constructed output
        return output;
    }

    /**
     * Only the two server lists are emptied; collected versions, brands and mods stay.
     */
    public void clear()
    {
        synchronized (allServers)
        {
            allServers.clear();
            currentList.clear();
        }
    }
}
