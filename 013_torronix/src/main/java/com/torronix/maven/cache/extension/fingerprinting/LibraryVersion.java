/*
 * Loads a Gradle library version string from a classpath text resource, looked up through this
 * class's own class loader, and wraps it so that toString returns the loaded text unchanged.
 */
package com.torronix.maven.cache.extension.fingerprinting;

import com.torronix.scan.plugin.internal.meta.ResourceLoader;

final class LibraryVersion {
    private static final String LIBRARY_VERSION_RESOURCE = "com.torronix.maven.cache.extension.gradleLibraryVersion.txt";
    private static final String DESCRIPTION = "Gradle library version file";

    static LibraryVersion load() {
        String value = ResourceLoader.loadText(LibraryVersion.class.getClassLoader(), LIBRARY_VERSION_RESOURCE, DESCRIPTION);
        return new LibraryVersion(value);
    }

    private final String value;

    LibraryVersion(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
