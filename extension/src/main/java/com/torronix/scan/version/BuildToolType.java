package com.torronix.scan.version;

public enum BuildToolType {
    GRADLE("Gradle"),
    MAVEN("Maven"),
    SBT("sbt");

    private final String displayName;
    private final String lowercaseName;

    BuildToolType(String name) {
        this.displayName = name;
        this.lowercaseName = name.toLowerCase();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLowercaseName() {
        return lowercaseName;
    }

    /**
     * The lowercase name, which prefixes the tool's plugin or extension artifact name.
     */
    public String id() {
        return lowercaseName;
    }
}
