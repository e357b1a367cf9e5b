package com.torronix.scan.plugin.internal.meta;

/**
 * The public build scan server, used when no server is configured. The system property
 * com.torronix.scan.server overrides it (see ServerConfig).
 */
public final class DefaultServerUrl {

    private DefaultServerUrl() {
    }

    public static String get() {
        return "https://scans-in.torronix.com";
    }
}
