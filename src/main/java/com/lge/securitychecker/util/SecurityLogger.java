package com.lge.securitychecker.util;

// Both methods are no-ops in this build.
public class SecurityLogger {

    /**
     * Call arguments, including concatenated messages, are still evaluated by the caller.
     */
    public static void logInfo(String key, String value) {
    }

    public static void logError(String key, String value) {
    }
}
