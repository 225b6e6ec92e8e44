/*
 * Checks that the number column sorts numerically and that the inverted comparator orders the
 * online column by player count from most to fewest.
 */
package ru.ralsalix.launcher.comparators;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ralsalix.launcher.TestApp.row;

class NumberInStringPropertyComparatorTest {

    @Test
    void numberColumnSortsByValueAndOnlineColumnMostFirst() throws Exception {
        // Row numbers 2 and 10, with 9 and 12 players online.
        ServerRow second = row(2, "Spigot", 47, 9, "\"x\""), tenth = row(10, "Spigot", 47, 12, "\"x\"");

        // As text "10" < "2" and "12/100" < "9/100"; as numbers it is the other way round.
        assertTrue(new NumberInStringPropertyComparator().compare(second.getNumberColumn(), tenth.getNumberColumn()) < 0);
        // The inverted comparator puts 12 players ahead of 9.
        assertTrue(new InvertedNumberInStringPropertyComparator().compare(tenth.getOnlineColumn(), second.getOnlineColumn()) < 0);
    }
}
