package com.fensaren.kirolbet.main;

// Logging is disabled: every method is a no-op.
public class Logger {
    /**
     * All arguments are ignored, so callers may pass null and nothing is ever written.
     */
    public static void logInfo(String origin, String message) {
    }

    public static void logDebug(String origin, String message) {
    }

    public static void logWarning(String origin, String message) {
    }

}
