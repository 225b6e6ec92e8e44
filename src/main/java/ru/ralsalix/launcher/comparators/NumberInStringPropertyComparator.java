package ru.ralsalix.launcher.comparators;

import java.util.Comparator;

import javafx.beans.property.StringProperty;

public class NumberInStringPropertyComparator implements Comparator<StringProperty> {
    @Override
    public int compare(StringProperty o1, StringProperty o2) {
        // Ascending by the integer that the property's toString gives ("12/100" gives 12).
        return Integer.compare(Integer.parseInt(o1.toString()), Integer.parseInt(o2.toString()));
    }
}
