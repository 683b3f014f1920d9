package com.belvenix.log;

/**
 * One message kept by {@link RevolvingMemoryAppender}: the formatted text and its level name.
 */
public class LogEntry {

    protected String text;
    protected String level;

    public LogEntry(String text, String level) {
        this.text = text;
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public String getLevel() {
        return level;
    }

    public String toString() {
        // The level comes first, then one space, then the text, as in "WARN disk low".
        return level + " " + text;
    }
}
