/*
 * Resolves the configured storage directory and, once per instance, hands listeners a supplier
 * that creates that directory on first use. Initialization happens on session locking, on close,
 * or on the first read, whichever comes first. Any later trigger does nothing because the
 * initialized flag is already set.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Singleton;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.maven.execution.MavenSession;

@Singleton
@SuppressWarnings("UnstableApiUsage")
public class StorageDirectoryProvider implements StorageDirectoryResolver, MavenLifecycleListener {

    private final Set<StorageDirectoryListener> listeners;
    private final Provider<BuildScanConfiguration.StorageOptions> storageDirectoryProvider;

    private boolean initialized;

    @Inject
    public StorageDirectoryProvider(Set<StorageDirectoryListener> listeners, Provider<BuildScanConfiguration.StorageOptions> configurationProvider) {
        this.listeners = listeners;
        this.storageDirectoryProvider = configurationProvider;
    }

    @Override
    public void sessionLocking(MavenSession session, boolean lateLocking) {
        initialize();
    }

    @Override
    public void close() throws Exception {
        initialize();
    }

    @Override
    public Supplier<Path> storageDirectorySupplier() {
        return this::getStorageDirectory;
    }

    @Override
    public Supplier<Path> storageDirectorySupplier(String subPath) {
        // Resolved on each call, so the current configuration is read every time; for a directory
        // /a and subPath cache, the result is /a/cache.
        return () -> getStorageDirectory().resolve(subPath);
    }

    private Path getStorageDirectory() {
        if (!this.initialized) {
            // With this system property set to true, a read before sessionLocking or close throws
            // instead of initializing.
            if (Boolean.getBoolean("StorageDirectoryProvider.enforce-no-read-before-session-start")) {
                throw new IllegalStateException("Cannot access storage dir before SessionStarted");
            } else {
                initialize();
            }
        }
        // Unlike the supplier given to listeners, this path neither creates the directory nor
        // caches the result.
        return resolveConfiguredDirectory();
    }

    private void initialize() {
        if (!initialized) {
            initialized = true;
            // Memoized, so the directory is resolved and created on the first successful call and
            // then reused by every listener; an IOException is rethrown as IllegalStateException.
            Supplier<Path> storageDirectory = Suppliers.memoize(() -> {
                Path directory = resolveConfiguredDirectory();
                try {
                    Files.createDirectories(Objects.requireNonNull(directory));
                    return directory;
                } catch (IOException exception) {
                    throw new IllegalStateException("Failure creating Gradle Enterprise storage directory", exception);
                }
            });
            notifyListeners(storageDirectory);
        }
    }

    private Path resolveConfiguredDirectory() {
        return storageDirectoryProvider.get().getStorageDirectory();
    }

    private void notifyListeners(Supplier<Path> storageDirectorySupplier) {
        listeners.forEach(listener -> listener.storageDirectoryAvailable(storageDirectorySupplier));
    }
}
