package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger, and the marks and boxes of its messages.
 */
public class TSLog {
    /**
     * setLogLevel casts this to a logback Logger, so SLF4J must be bound to logback or that cast
     * throws.
     */
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);
    // Indexed by log level: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
    private static final String LINE = "════════════════════════════════════════\n";
    private static int maxHistory;

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    /**
     * Opens a box with a top border, the title row and a divider; rows from boxRow follow.
     */
    public static String header(String title) {
        return "\n╔" + LINE + boxRow(title) + "╠" + LINE;
    }

    public static String boxRow(String row) {
        return "║ " + row + "\n";
    }

    /**
     * Out-of-range levels are clamped: -3 gives OFF and 9 gives TRACE.
     */
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
    }

    /**
     * Days of log history to keep.
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
