/*
 * Orders version cells by their server version strings, leaving the ordering rules to
 * Utils.versionCompare.
 */
package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import ru.ralsalix.launcher.Utils;
import ru.ralsalix.launcher.controllers.serverrowcontent.Version;

public class VersionColumnComparator implements Comparator<Version> {
    @Override
    public int compare(Version o1, Version o2) {
        return Utils.versionCompare(o1.getServerVersion(), o2.getServerVersion());
    }
}
