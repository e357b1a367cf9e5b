package com.torronix.maven.common.configuration;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Directories are handed out as suppliers, so callers can defer the lookup until get().
 */
public interface StorageDirectoryProvider {

    /**
     * Key of the setting that enforces that no storage directory is read before the session starts.
     */
    String ENFORCE_NO_READ_BEFORE_SESSION_START = "StorageDirectoryProvider.enforce-no-read-before-session-start";

    Supplier<Path> getStorageDirectory();

    Supplier<Path> getStorageDirectoryFor(String name);

}
