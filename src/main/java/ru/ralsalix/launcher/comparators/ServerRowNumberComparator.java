package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

public class ServerRowNumberComparator implements Comparator<ServerRow> {
    @Override
    public int compare(ServerRow o1, ServerRow o2) {
        // Orders rows ascending by number, using Integer.compareTo.
        Integer a1 = o1.getNumber();
        Integer a2 = o2.getNumber();
        return a1.compareTo(a2);
    }
}
