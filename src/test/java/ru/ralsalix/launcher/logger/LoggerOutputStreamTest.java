package ru.ralsalix.launcher.logger;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.MainApp;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoggerOutputStreamTest {

    @Test
    void eachCompleteLineReachesTheLoggerAtItsLevel() {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING && record.getMessage().startsWith("part"))
                    lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        MainApp.getLogger().addHandler(handler);
        try (PrintStream err = new PrintStream(new LoggerOutputStream(Level.WARNING), true)) {
            err.print("part one\r\npart ");
            err.println("two");
            err.print("part three");
        } finally {
            MainApp.getLogger().removeHandler(handler);
        }
        assertEquals(List.of("part one", "part two"), lines);
    }
}
