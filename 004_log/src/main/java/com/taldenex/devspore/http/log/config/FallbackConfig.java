package com.taldenex.devspore.http.log.config;

/**
 * Fallback log settings, set by the application; the fallback log is off by default.
 */
public class FallbackConfig {

    private static volatile boolean fallbackLogEnabled;

    /**
     * @return whether the last request log of each client type is kept for a fallback to read
     */
    public static boolean enableFallbackLog() {
        return fallbackLogEnabled;
    }

    public static void setEnableFallbackLog(boolean enabled) {
        fallbackLogEnabled = enabled;
    }
}
