package com.torronix.scan.version;

/**
 * Turns the version text a Maven installation reports into a ToolVersion.
 */
public final class ToolVersionParser {

    public static ToolVersion parse(String version) {
        return ToolVersion.parse(version.trim());
    }

    private ToolVersionParser() {}
}
