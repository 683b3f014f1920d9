package com.belvenix.log;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;

/**
 * The framework's logger: a log4j 1.2 category named after the class, with an optional context
 * string put before each message and a minimum level per instance (OFF silences it).
 */
public class Logger {

    /**
     * Used as an instance level, no message level reaches it, so nothing is logged.
     */
    public static final int OFF = Level.OFF_INT;

    public static final String CONFIG_FILE = "log4j.isc.config.properties";

    private static boolean initialized = false;

    protected org.apache.log4j.Logger log4j;
    protected String context;
    /**
     * The default is ALL, so only log4j's own configuration filters.
     */
    protected int instanceLevel = Level.ALL_INT;

    public Logger(String name) {
        this(name, null);
    }

    public Logger(String name, String context) {
        this.log4j = org.apache.log4j.Logger.getLogger(name);
        this.context = context;
    }

    /**
     * Configures log4j from the properties file on the classpath, once.
     */
    public static synchronized void initialize() {
        // Synchronized with a flag, so configuration happens at most once. A missing file still
        // marks initialization done, leaving log4j's own defaults.
        if (initialized) return;
        URL url = Logger.class.getClassLoader().getResource(CONFIG_FILE);
        if (url != null) PropertyConfigurator.configure(url);
        initialized = true;
    }

    /** Puts a context (such as the request path) on every message of this thread until popContext. */
    public static void pushContext(String context) {
        NDC.push(context);
    }

    public static void popContext() {
        // Must pair with pushContext on the same thread, because the NDC stack is per thread.
        NDC.pop();
    }

    /** Tags this thread's following messages with its name, for tracing an error back to its request. */
    public static void observeThread() {
        MDC.put("thread", Thread.currentThread().getName());
    }

    public void setInstanceLevel(int level) {
        this.instanceLevel = level;
    }

    protected boolean enabled(Level level) {
        // messages logged before ISCInit gets to it (such as its own first one) configure log4j too
        if (!initialized) initialize();
        // A message needs both this instance's level and log4j's level for the category.
        return level.toInt() >= instanceLevel && log4j.isEnabledFor(level);
    }

    protected Object message(Object message) {
        // For example, the context "ds" and the message "saved" give "[ds] saved".
        return context == null ? message : "[" + context + "] " + message;
    }

    protected void log(Level level, Object message, Throwable t) {
        if (enabled(level)) log4j.log(level, message(message), t);
    }

    public boolean isDebugEnabled() {
        return enabled(Level.DEBUG);
    }

    public void debug(Object message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(String message, Object detail) {
        // The detail is turned into a string only when debug is enabled.
        if (isDebugEnabled()) log(Level.DEBUG, message + ": " + detail, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(Object message) {
        if (message instanceof Throwable) {
            // A Throwable is logged with its toString as the text and itself as the stack trace.
            log(Level.ERROR, ((Throwable)message).toString(), (Throwable)message);
        } else {
            log(Level.ERROR, message, null);
        }
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }
}
