/*
 * Orders version strings with Utils.versionCompare, the same rule VersionColumnComparator applies
 * to cells.
 */
package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import ru.ralsalix.launcher.Utils;

public class VersionStringComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
        return Utils.versionCompare(o1, o2);
    }
}
