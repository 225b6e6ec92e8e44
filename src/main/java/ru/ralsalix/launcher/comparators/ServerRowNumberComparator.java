/*
 * Sorts server rows with Integer.compare, which cannot overflow as subtracting the numbers could.
 */
package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

public class ServerRowNumberComparator implements Comparator<ServerRow> {
    @Override
    public int compare(ServerRow o1, ServerRow o2) {
        // Orders rows ascending by number.
        return Integer.compare(o1.getNumber(), o2.getNumber());
    }
}
