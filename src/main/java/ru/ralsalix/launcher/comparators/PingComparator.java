/*
 * Orders pings lowest first; Integer.compare avoids the overflow a subtraction could cause.
 */
package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import ru.ralsalix.launcher.controllers.serverrowcontent.Ping;

public class PingComparator implements Comparator<Ping> {
    @Override
    public int compare(Ping o1, Ping o2) {
        return Integer.compare(o1.getPing(), o2.getPing());
    }
}
