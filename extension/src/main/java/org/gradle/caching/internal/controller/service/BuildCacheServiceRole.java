package org.gradle.caching.internal.controller.service;

public enum BuildCacheServiceRole {
    LOCAL("local"), REMOTE("remote");

    private final String displayName;

    BuildCacheServiceRole(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
