/*
 * Keeps the latest formatted log4j events in memory in a static map shared by every instance, with
 * one bounded list per appender name. Setting a name registers an empty list, append drops the
 * oldest entries before adding, and the static methods list names, return a list or replace it.
 */
package com.belvenix.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Uses Commons Collections LinkedMap to keep a revolving map of Log entries
 */
public class RevolvingMemoryAppender extends AppenderSkeleton {

    /**
     * Guarded by locking the map itself; LinkedMap keeps names in insertion order.
     */
    protected static Map logs = new LinkedMap();

    public static List getLogNames() {
        synchronized(logs) {
            return new ArrayList(logs.keySet());
        }
    }

    public static List getLogEntries(String name) {
        synchronized(logs) {
            return (List)logs.get(name);
        }
    }

    public static void clearLogEntries(String name) {
        synchronized(logs) {
            List log = Collections.synchronizedList(new ArrayList());
            logs.put(name, log);
        }
    }


    public void setName(String name) {
        this.name = name;

        synchronized (logs) {
            List log = (List)logs.get(name);
            if(log==null) {
                log = Collections.synchronizedList(new ArrayList());
                logs.put(name,log);
            }
        }
    }

    protected int maxEntries = 50;

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public int getMaxEntires() {
        return maxEntries;
    }

    public synchronized void append(LoggingEvent event) {
        List logEntries = getLogEntries(name);
        synchronized(logEntries) {
            // With maxEntries 50 and 50 entries stored, one is removed so the list holds 50 after
            // the add; isEmpty ends the loop when maxEntries is zero or less.
            while(!logEntries.isEmpty() && logEntries.size()>=maxEntries) {
                logEntries.remove(0);
            }

            logEntries.add(new LogEntry(layout.format(event),event.getLevel().toString()));
        }
    }

    public boolean requiresLayout() {
        return true;
    }

    public void close() {
    }
}
