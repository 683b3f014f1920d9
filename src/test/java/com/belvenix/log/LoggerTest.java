/*
 * Exercises the Logger wrapper and RevolvingMemoryAppender, which keeps recent log4j events in
 * memory under each appender's name. One test uses the MEMORY appender from the shipped
 * configuration, checking levels, instance silencing, context and clearing. The other test builds
 * its own appender capped at three entries.
 */
package com.belvenix.log;

import static org.junit.Assert.*;

import java.util.List;

import org.apache.log4j.PatternLayout;
import org.junit.Test;

public class LoggerTest {

    /**
     * Returns the text of the newest entry, or "" when the list is empty.
     */
    private static String last(String name) {
        List entries = RevolvingMemoryAppender.getLogEntries(name);
        return entries.isEmpty() ? "" : ((LogEntry)entries.get(entries.size() - 1)).getText();
    }

    @Test
    public void shippedConfigKeepsEntriesInMemory() {
        Logger.initialize();
        assertTrue(RevolvingMemoryAppender.getLogNames().contains("MEMORY"));
        assertEquals(500, ((RevolvingMemoryAppender)org.apache.log4j.Logger.getRootLogger().getAppender("MEMORY")).getMaxEntires());
        Logger log = new Logger("com.belvenix.log.LoggerTest");
        log.info("first test message");
        LogEntry entry = (LogEntry)RevolvingMemoryAppender.getLogEntries("MEMORY")
            .get(RevolvingMemoryAppender.getLogEntries("MEMORY").size() - 1);
        assertTrue(entry.getText(), entry.getText().contains("first test message"));
        assertEquals("INFO", entry.getLevel());

        // The debug message falls below the threshold, and after OFF even an error from this
        // Logger instance is dropped.
        log.debug("below threshold");
        assertFalse(last("MEMORY").contains("below threshold"));
        log.setInstanceLevel(Logger.OFF);
        log.error("silenced");
        assertFalse(last("MEMORY").contains("silenced"));

        // The pushed context appears in entries logged while it is set, and the second constructor
        // argument appears in brackets before the message.
        Logger.pushContext("/secure/page");
        new Logger("com.belvenix.log.LoggerTest", "realm X").warn("with context");
        Logger.popContext();
        assertTrue(last("MEMORY"), last("MEMORY").contains("/secure/page") && last("MEMORY").contains("[realm X] with context"));
        RevolvingMemoryAppender.clearLogEntries("MEMORY");
        assertTrue(RevolvingMemoryAppender.getLogEntries("MEMORY").isEmpty());
    }

    @Test
    public void appenderDropsOldestAtLimit() {
        RevolvingMemoryAppender appender = new RevolvingMemoryAppender();
        appender.setName("limit");
        appender.setMaxEntries(3);
        appender.setLayout(new PatternLayout("%m"));
        org.apache.log4j.Logger l4j = org.apache.log4j.Logger.getLogger("limit");
        // Turning additivity off sends messages for "limit" only to this appender and not to the
        // root appenders.
        l4j.setAdditivity(false);
        l4j.addAppender(appender);
        Logger log = new Logger("limit");
        // Four messages into three slots drop m1 and leave m2, m3 and m4 in order.
        for (int i = 1; i <= 4; i++) log.warn("m" + i);
        List entries = RevolvingMemoryAppender.getLogEntries("limit");
        assertEquals(3, entries.size());
        assertEquals("m2", ((LogEntry)entries.get(0)).getText());
        assertEquals("m4", ((LogEntry)entries.get(2)).getText());
    }
}
