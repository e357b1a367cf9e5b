/*
 * Persists JWTs per server URI in a properties file in a token-cache subdirectory of the storage
 * directory. Reads take a read lock and writes take a write lock through ReadWriteFileLock, whose
 * cache.lock file also coordinates other processes. Nothing touches the disk at construction: the
 * directory, lock path and token path are memoized suppliers that are resolved on first use. stop
 * closes the lock file handle.
 */
package com.torronix.maven.common.token;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.filelock.ReadWriteFileLock;
import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.LoggerFactory2;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Suppliers;
import com.torronix.nullability.Nullable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;

@Singleton
class JwtFileCache implements Startable {


    private static final Logger2 LOGGER = LoggerFactory2.getLogger(JwtFileCache.class);

    private static final String LOCK_FILE_NAME = "cache.lock";

    private final Supplier<Path> cacheDirectory;
    private final ReadWriteFileLock fileLock;
    private final Supplier<Path> tokenFile;


    @Inject
    public JwtFileCache(StorageDirectoryProvider storageDirectoryProvider) {
        this(storageDirectoryProvider.getSubdirectorySupplier("token-cache"));
    }

    JwtFileCache(Supplier<Path> cacheDir) {
        // On first get this creates the directory and any missing parents; an IOException is
        // rethrown unchecked to the caller that triggered it.
        this.cacheDirectory = Suppliers.memoize(() -> {
            Path dir = cacheDir.get();
            try {
                return Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to create cache dir: " + dir, e);
            }
        });
        // Resolved lazily, so building the cache never creates the directory.
        this.fileLock = new ReadWriteFileLock(() -> cacheDirectory.get().resolve(LOCK_FILE_NAME));
        this.tokenFile = Suppliers.memoize(() -> cacheDirectory.get().resolve("tokens.properties"));
    }

    @Override
    public void start() throws StartingException {

    }

    @Override
    public void stop() {
        fileLock.close();
    }

    @Nullable
    public String getToken(URI geServerUri) {
        // The existence check runs outside the lock; if the file is absent, null is returned
        // without locking.
        if (Files.exists(tokenFile.get())) {
            Properties properties = fileLock.getWithReadLock(this::loadProperties);
            if (properties != null) {
                // Keys are exact URI strings, so a server URL with and without a trailing slash
                // are separate entries.
                return properties.getProperty(geServerUri.toString());
            }
        }
        return null;
    }

    public void storeToken(URI geServerUri, String jwt) {
        modifyProperties(properties -> properties.setProperty(geServerUri.toString(), jwt));
    }

    public void removeToken(URI geServerUri) {
        modifyProperties(properties -> properties.remove(geServerUri.toString()));
    }

    /**
     * The whole read-modify-write runs under the write lock, so concurrent store and remove calls
     * in this process cannot drop each other's changes.
     */
    private void modifyProperties(Consumer<Properties> modification) {
        fileLock.runWithWriteLock(() -> {
            // With no file yet, the modification starts from an empty set.
            Properties properties = Files.exists(tokenFile.get()) ? loadProperties() : new Properties();
            modification.accept(properties);
            saveProperties(properties);
        });
    }

    private Properties loadProperties() {
        try (InputStream in = new FileInputStream(tokenFile.get().toFile())) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            LOGGER.error("Failure reading from Gradle Enterprise token cache", e);
            return new Properties();
        }
    }

    private void saveProperties(Properties properties) {
        try (OutputStream out = new FileOutputStream(tokenFile.get().toFile())) {
            // A null comment makes store write just its timestamp header before the entries.
            properties.store(out, null);
        } catch (IOException e) {
            LOGGER.error("Failure writing to Gradle Enterprise token cache", e);
        }
    }


}
