/*
 * Sorts string properties by their parsed integer, largest first, by calling the ascending parent
 * comparator with its arguments swapped.
 */
package ru.ralsalix.launcher.comparators;

import javafx.beans.property.StringProperty;

public class InvertedNumberInStringPropertyComparator extends NumberInStringPropertyComparator {
    @Override
    public int compare(StringProperty o1, StringProperty o2) {
        // Descending: the most players first.
        return super.compare(o2, o1);
    }
}
