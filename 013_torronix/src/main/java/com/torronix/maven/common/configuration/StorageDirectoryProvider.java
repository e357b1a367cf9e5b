/*
 * Creates the configured storage directory and hands it to every registered
 * StorageDirectoryListener, at most once per provider. Starting happens on the first of: a session
 * start that has a session, session end, or a first read through one of the suppliers. Starting
 * sets storageDirectoryStarted and gives listeners a memoized supplier that creates the directory
 * on its first call. The path itself is read lazily from the injected configuration provider on
 * each resolution.
 */
package com.torronix.maven.common.configuration;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.torronix.develocity.agent.maven.lifecycle.events.MavenEventListener;
import com.torronix.maven.common.scopes.ExtensionComponent;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;

@ExtensionComponent
public class StorageDirectoryProvider implements MavenEventListener, StorageDirectoryAccess {

    private final Set<StorageDirectoryListener> listeners;
    private final Provider<DevelocityConfiguration.StorageDirectoryConfiguration> configurationProvider;

    /**
     * Guards ensureStorageDirectory so listeners are notified once; it is never reset to false.
     */
    private boolean storageDirectoryStarted;

    @Inject
    public StorageDirectoryProvider(Set<StorageDirectoryListener> listeners, Provider<DevelocityConfiguration.StorageDirectoryConfiguration> configurationProvider) {
        this.listeners = listeners;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onSessionStart(@Nullable MavenSession session, boolean lateLocking) {
        // start the storage directory only if there is a session
        if (session != null) {
            ensureStorageDirectory();
        }
    }

    @Override
    public void onSessionEnd() {
        // Ensures listeners are notified even if no session start with a session ever arrived.
        ensureStorageDirectory();
    }

    @Override
    public Supplier<Path> storageDirectorySupplier() {
        return () -> getStorageDirectoryChecked(this::resolveStorageDirectory);
    }

    @Override
    public Supplier<Path> storageSubdirectorySupplier(String subPath) {
        return () -> getStorageDirectoryChecked(this::resolveStorageDirectory).resolve(subPath);
    }

    /**
     * When the JVM system property is set to true, reading before start throws. Otherwise the read
     * triggers the start itself. The returned path comes straight from the configuration, so
     * creating the directory is left to the listeners' memoized supplier.
     */
    private Path getStorageDirectoryChecked(Supplier<Path> supplier) {
        if (!storageDirectoryStarted) {
            // fail fast
            if (Boolean.getBoolean("StorageDirectoryProvider.enforce-no-read-before-session-start")) {
                throw new IllegalStateException("Cannot access storage dir before SessionStarted");
            } else {
                ensureStorageDirectory();
            }
        }
        return supplier.get();
    }

    private void ensureStorageDirectory() {
        if (!storageDirectoryStarted) {
            storageDirectoryStarted = true;

            // Memoized, so the path is resolved and the directories created at most once, no
            // matter how many listeners call it. A null path fails in requireNonNull, and an
            // IOException is wrapped in an IllegalStateException.
            final Supplier<Path> finalSupplier = Suppliers.memoize(() -> {
                Path path = resolveStorageDirectory();
                try {
                    Files.createDirectories(Objects.requireNonNull(path));
                } catch (IOException e) {
                    throw new IllegalStateException("Failure creating Develocity storage directory", e);
                }
                return path;
            });

            notifyListeners(finalSupplier);
        }
    }

    private Path resolveStorageDirectory() {
        // Calls the provider on each resolution rather than caching it, so the configuration is
        // looked up only when a path is needed.
        return configurationProvider.get().getPath();
    }

    private void notifyListeners(Supplier<Path> finalSupplier) {
        // Every listener receives the same memoized supplier, so they share one directory
        // creation.
        listeners.forEach(s -> s.onStorageDirectory(finalSupplier));
    }

}
