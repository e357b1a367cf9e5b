/*
 * Hands out a storage directory, and subdirectories under it, through suppliers that resolve
 * lazily. The directory comes from setStorageDirectory, or else from the
 * gradle.enterprise.storage.directory system property, or else a default folder under the user's
 * .m2. It is created on disk when it is set or first resolved. As a Maven event spy it watches for
 * the SessionStarted event, after which setting the directory is rejected.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Singleton;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;

@Singleton
public class StorageDirectoryProvider extends AbstractEventSpy {
    /**
     * Computed once at class load from user.home, e.g. /home/u/.m2/.gradle-enterprise.
     */
    private static final String defaultDirectory = Paths.get(System.getProperty("user.home"), ".m2", ".gradle-enterprise").toAbsolutePath().toString();

    @Nullable
    private Path storageDirectory;
    /**
     * Once true it never goes back to false, and setStorageDirectory is refused from then on.
     */
    private boolean sessionStarted;

    @Override
    public void onEvent(Object event) throws Exception {
        if (!sessionStarted && event instanceof ExecutionEvent) {
            if (((ExecutionEvent) event).getType() == ExecutionEvent.Type.SessionStarted) {
                sessionStarted = true;
            }
        }
    }

    public Supplier<Path> getStorageDirectorySupplier() {
        return this::resolveStorageDirectory;
    }

    public Supplier<Path> getSubdirectorySupplier(String... subPaths) {
        return () -> resolveStorageDirectory(subPaths);
    }

    private Path resolveStorageDirectory(String... subPaths) {
        // Resolved only on first use and then cached, so later changes to the system property have
        // no effect.
        if (storageDirectory == null) {
            storageDirectory = Paths.get(System.getProperty("gradle.enterprise.storage.directory", defaultDirectory));
            createDirectory(storageDirectory);
        }

        // Sub-paths are joined under the absolute directory, so "a", "b" gives <dir>/a/b. With
        // none, the cached path is returned as stored, which may be relative.
        if (subPaths.length > 0) {
            return Paths.get(storageDirectory.toAbsolutePath().toString(), subPaths);
        } else {
            return storageDirectory;
        }
    }

    public void setStorageDirectory(Path storageDirectory) {
        if (sessionStarted) {
            throw new IllegalStateException("Could not call StorageDirectoryProvider#set after the Maven SessionStarted event was fired.");
        }
        // The directory is created before it is assigned, so a creation failure leaves the
        // previous value in place.
        createDirectory(storageDirectory);
        this.storageDirectory = storageDirectory;
    }

    private static void createDirectory(Path storageDirectory) {
        try {
            Files.createDirectories(Objects.requireNonNull(storageDirectory));
        } catch (IOException e) {
            throw new IllegalStateException("Failure creating Gradle Enterprise storage directory", e);
        }
    }
}
