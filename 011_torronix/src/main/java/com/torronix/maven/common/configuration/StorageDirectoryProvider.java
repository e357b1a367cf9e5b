/*
 * Hands out path suppliers for the storage directory and, once per instance, gives every listener
 * a memoized supplier that creates the directory. That one-time setup runs when the lifecycle
 * locks with a session, or earlier on the first read of a returned supplier. The suppliers from
 * getStorageDirectory read the configured path on every call and do not create the directory; only
 * the listeners' supplier does. A system property can turn early reads into an error instead of an
 * on-demand setup.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.internal.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.scope.BuildScoped;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;

/**
 * Determines the Develocity storage directory based on the provided configuration.
 * Will create the storage directory if it doesn't exist.
 */
@BuildScoped
public class StorageDirectoryProvider implements MavenLifecycleListener, StorageDirectoryAccessor {

    private final Set<StorageDirectoryListener> listeners;

    private final Provider<StorageConfig.StorageSettings> configurationProvider;

    /**
     * Guards initialize so listeners are notified at most once. It is set before they are
     * notified.
     */
    private boolean initialized;

    @Inject
    public StorageDirectoryProvider(Set<StorageDirectoryListener> listeners, Provider<StorageConfig.StorageSettings> configurationProvider) {
        this.listeners = listeners;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onLocked(@Nullable MavenSession session, boolean lateLocking) {
        // Without a session nothing happens here. A later read of a returned supplier will run the
        // setup instead.
        if (session != null) {
            initialize();
        }
    }

    @Override
    public Supplier<Path> getStorageDirectory() {
        // The supplier asks the configuration provider again on every get, so it does not cache
        // the path.
        return () -> resolveStorageDirectory(this::resolveConfiguredPath);
    }

    @Override
    public Supplier<Path> getStorageDirectory(String subPath) {
        // subPath is resolved against the directory. For example, "x" under /s gives /s/x.
        return () -> resolveStorageDirectory(this::resolveConfiguredPath).resolve(subPath);
    }

    private Path resolveStorageDirectory(Supplier<Path> path) {
        if (!initialized) {
            // When the system property is "true", a read before onLocked throws instead of running
            // the setup early.
            if (Boolean.getBoolean("StorageDirectoryProvider.enforce-no-read-before-session-start")) {
                throw new IllegalStateException("Cannot access storage dir before ApiLocked");
            }

            // not initialized through the lifecycle yet, so initialize on demand
            initialize();
        }
        return path.get();
    }

    private void initialize() {
        if (!initialized) {
            // The flag is set before listeners run, so a listener that reads a storage supplier
            // does not start the setup a second time.
            this.initialized = true;

            // Create the directory on demand
            Supplier<Path> storageDirectorySupplier = Suppliers.memoize(() -> {
                Path path = resolveConfiguredPath();
                try {
                    // A null configured path fails here with a NullPointerException before any
                    // directory is created.
                    java.nio.file.Files.createDirectories(Objects.requireNonNull(path));
                } catch (IOException e) {
                    throw new IllegalStateException("Failure creating Develocity storage directory", e);
                }
                return path;
            });
            notifyListeners(storageDirectorySupplier);
        }
    }

    private Path resolveConfiguredPath() {
        return configurationProvider.get().getPath();
    }

    private void notifyListeners(Supplier<Path> storageDirectorySupplier) {
        // Every listener receives the same supplier instance, so the directory is created once for
        // all of them.
        listeners.forEach(listener -> listener.storageDirectoryAvailable(storageDirectorySupplier));
    }
}
