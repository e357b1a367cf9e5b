/*
 * Stores one JWT per server URI in tokens.properties inside a token-cache folder under the storage
 * directory, guarded by a ReadWriteFileLock on cache.lock in the same folder. start must run
 * before use because it creates the folder, and stop closes the lock. Reads load the file under
 * the read lock. Each put or remove reloads, edits and rewrites the whole file under the write
 * lock, so load, edit and save happen as one locked step.
 */
package com.torronix.maven.common.token;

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

import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.lock.ReadWriteFileLock;
import com.torronix.maven.common.logging.Logger2;
import com.torronix.maven.common.logging.MavenLoggerProvider;

@Singleton
class TokenCache implements Startable {

    private static final Logger2 log = MavenLoggerProvider.getLogger(TokenCache.class);

    private final File cacheDir;
    private final ReadWriteFileLock lock;
    private final File tokensFile;

    @Inject
    public TokenCache(StorageDirectoryProvider storageDirectoryProvider) {
        this(new File(storageDirectoryProvider.getDirectory(), "token-cache"));
    }

    TokenCache(File cacheDir) {
        this.cacheDir = cacheDir;
        this.lock = new ReadWriteFileLock(new File(cacheDir, "cache.lock"));
        this.tokensFile = new File(cacheDir, "tokens.properties");
    }

    @Override
    public void start() throws StartingException {
        try {
            Files.createDirectories(cacheDir.toPath());
        } catch (IOException e) {
            throw new StartingException("Failed to create cache dir: " + cacheDir, e);
        }
    }

    @Override
    public void stop() {
        lock.close();
    }

    public String getToken(URI geServerUri) {
        // Existence is checked before the lock is taken, so a missing file gives null without any
        // locking.
        if (tokensFile.exists()) {
            Properties properties = lock.supplyRead(this::load);
            if (properties != null) {
                // Keys are the URI's string form, so URIs that differ only by a trailing slash are
                // cached separately.
                return properties.getProperty(geServerUri.toString());
            }
        }

        return null;
    }

    public void putToken(URI geServerUri, String jwt) {
        modify(properties -> properties.setProperty(geServerUri.toString(), jwt));
    }

    public void removeToken(URI geServerUri) {
        modify(properties -> properties.remove(geServerUri.toString()));
    }

    private void modify(Consumer<Properties> modification) {
        lock.runWrite(() -> {
            // Reloading inside the write lock, rather than reusing an earlier read, keeps entries
            // written by others in the meantime.
            Properties properties = tokensFile.exists() ? load() : new Properties();
            modification.accept(properties);
            save(properties);
        });
    }

    /**
     * An I/O failure is logged and gives an empty Properties. A file that cannot be read then
     * looks like an empty cache, and the next modify rewrites it with only the new change.
     */
    private Properties load() {
        try (InputStream in = new FileInputStream(tokensFile)) {
            Properties p = new Properties();
            p.load(in);
            return p;
        } catch (IOException e) {
            log.error("Failure reading from Gradle Enterprise token cache", e);
            return new Properties();
        }
    }

    /**
     * A write failure is only logged, so putToken and removeToken never report it to callers. With
     * a null comment, store writes just its timestamp line above the entries.
     */
    private void save(Properties p) {
        try (OutputStream out = new FileOutputStream(tokensFile)) {
            p.store(out, null);
        } catch (IOException e) {
            log.error("Failure writing to Gradle Enterprise token cache", e);
        }
    }

}
