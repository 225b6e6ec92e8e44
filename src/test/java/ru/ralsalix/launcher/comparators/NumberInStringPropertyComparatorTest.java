package ru.ralsalix.launcher.comparators;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.MainApp;
import ru.ralsalix.launcher.TestApp;
import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;
import ru.ralsalix.launcher.server.StatusResponse;

import static org.junit.jupiter.api.Assertions.assertTrue;

class NumberInStringPropertyComparatorTest {

    private static ServerRow row(MainApp app, int number, int online) {
        String json = "{\"version\":{\"name\":\"Spigot\",\"protocol\":47},\"players\":{\"online\":" + online
                + ",\"max\":100},\"description\":\"x\"}";
        return new ServerRow(app, number, "127.0.0.1:" + number, new Gson().fromJson(json, StatusResponse.class));
    }

    @Test
    void numberColumnSortsByValueAndOnlineColumnMostFirst() throws Exception {
        MainApp app = TestApp.get();
        ServerRow second = row(app, 2, 9), tenth = row(app, 10, 12);

        // As text "10" < "2" and "12/100" < "9/100"; as numbers it is the other way round.
        assertTrue(new NumberInStringPropertyComparator().compare(second.getNumberColumn(), tenth.getNumberColumn()) < 0);
        assertTrue(new InvertedNumberInStringPropertyComparator().compare(tenth.getOnlineColumn(), second.getOnlineColumn()) < 0);
    }
}
