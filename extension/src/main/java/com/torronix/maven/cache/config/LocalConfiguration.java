/*
 * Immutable local build cache settings: the local cacheability decision, the cache directory and
 * the cleanup settings. When built by the factory the directory defaults to a "build-cache" folder
 * under the storage directory, so it is not null.
 */
package com.torronix.maven.cache.config;

import com.torronix.maven.core.cache.cacheability.Cacheability;

import java.io.File;

public class LocalConfiguration {
    private final Cacheability cacheability;
    private final File directory;
    private final CleanupConfiguration cleanupConfiguration;

    public LocalConfiguration(Cacheability cacheability, File directory, CleanupConfiguration cleanupConfiguration) {
        this.cacheability = cacheability;
        this.directory = directory;
        this.cleanupConfiguration = cleanupConfiguration;
    }

    public Cacheability getCacheability() {
        return cacheability;
    }

    public File getDirectory() {
        return directory;
    }

    public CleanupConfiguration getCleanupConfiguration() {
        return cleanupConfiguration;
    }
}
