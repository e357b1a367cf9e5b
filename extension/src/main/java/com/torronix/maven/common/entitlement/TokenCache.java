/*
 * Stores one JWT per server URL in a properties file under the storage directory, guarded by a
 * ReadWriteFileLock on a lock file in the same folder. start must run before any write because it
 * creates the folder, and stop closes the lock. Reads take the read lock; store and remove do a
 * full read-modify-write under the write lock. I/O failures are logged but never thrown: a failed
 * read gives empty properties and a failed write leaves only the log entry.
 */
package com.torronix.maven.common.entitlement;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.filelock.ReadWriteFileLock;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;

@Singleton
class TokenCache implements Startable {

    private static final ScanLog log = MavenLoggers.getLogger(TokenCache.class);

    private final File cacheDir;
    private final ReadWriteFileLock cacheLock;
    private final File tokensFile;

    @Inject
    public TokenCache(StorageDirectoryProvider storageDirectoryProvider) {
        // The cache lives in a "token-cache" subfolder of the storage directory.
        this(new File(storageDirectoryProvider.getDirectory(), "token-cache"));
    }

    /**
     * This constructor takes the folder directly, with no storage provider involved.
     */
    TokenCache(File cacheDir) {
        this.cacheDir = cacheDir;
        this.cacheLock = new ReadWriteFileLock(new File(cacheDir, "cache.lock"));
        this.tokensFile = new File(cacheDir, "tokens.properties");
    }

    @Override
    public void start() throws StartingException {
        try {
            Files.createDirectories(cacheDir.toPath());
        } catch (IOException ex) {
            throw new StartingException("Failed to create cache dir: " + cacheDir, ex);
        }
    }

    @Override
    public void stop() {
        cacheLock.close();
    }

    public String getJwt(URI geServerUri) {
        // When no tokens file exists, the lookup returns null without taking the lock.
        if (tokensFile.exists()) {
            Properties properties = cacheLock.callWithReadLock(this::loadProperties);
            if (properties != null) {
                // The key is the full URI string, so URLs that differ only by a trailing slash are
                // separate entries.
                return properties.getProperty(geServerUri.toString());
            }
        }
        return null;
    }

    public void storeJwt(URI geServerUri, String jwt) {
        updateProperties(properties -> properties.setProperty(geServerUri.toString(), jwt));
    }

    public void removeJwt(URI geServerUri) {
        updateProperties(properties -> properties.remove(geServerUri.toString()));
    }

    private void updateProperties(Consumer<Properties> modification) {
        cacheLock.runWithWriteLock(() -> {
            // Holding the write lock across load, change and save keeps a concurrent update from
            // being overwritten. After a failed read, the save writes only this change.
            Properties properties = tokensFile.exists() ? loadProperties() : new Properties();
            modification.accept(properties);
            saveProperties(properties);
        });
    }

    private Properties loadProperties() {
        try (InputStream in = new FileInputStream(tokensFile)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            log.error("Failure reading from Gradle Enterprise token cache", e);
            // FileNotFoundException is an IOException, so a file deleted after the existence check
            // also ends here.
            return new Properties();
        }
    }

    private void saveProperties(Properties properties) {
        try (OutputStream out = new FileOutputStream(tokensFile)) {
            properties.store(out, null);
        } catch (IOException e) {
            log.error("Failure writing to Gradle Enterprise token cache", e);
        }
    }

}
