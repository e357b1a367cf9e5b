/*
 * Fixed set of build tools, each keeping its display name and a lower-case form computed once with
 * Locale.ROOT, so the result never depends on the default locale.
 */
package com.torronix.enterprise.version.buildagent;

import java.util.Locale;

public enum BuildAgent {
    GRADLE("Gradle"),
    MAVEN("Maven"),
    BAZEL("Bazel"),
    ;

    private final String displayName;
    private final String lowerCaseName;

    BuildAgent(String name) {
        this.displayName = name;
        this.lowerCaseName = name.toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLowerCaseName() {
        return lowerCaseName;
    }
}
