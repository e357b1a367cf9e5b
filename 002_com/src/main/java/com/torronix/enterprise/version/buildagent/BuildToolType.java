/*
 * Lists supported build tools, each holding a display name plus a lowercase copy made once with
 * the root locale, independent of the JVM's default locale.
 */
package com.torronix.enterprise.version.buildagent;

import java.util.Locale;

public enum BuildToolType {
    GRADLE("Gradle"),
    MAVEN("Maven"),
    BAZEL("Bazel")
    ;

    private final String displayName;
    private final String lowerName;

    BuildToolType(String name) {
        this.displayName = name;
        this.lowerName = name.toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLowerName() {
        return lowerName;
    }
}
