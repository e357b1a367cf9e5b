/*
 * Session-scoped FingerprintCache that keeps computed hashes in a bounded in-memory map and
 * persists them to a file under the storage directory. start creates the directory and loads the
 * file under a read file lock. computeIfAbsent answers from memory and asks the named delegate
 * only on a miss. stop rereads the file under a write lock, overlays the in-memory entries and
 * rewrites it. The file holds an int entry count, followed by key and value hashes, each stored as
 * a one-byte length and that many bytes.
 */
package com.torronix.maven.fingerprint;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.torronix.maven.common.inject.SessionScoped;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.filelock.ReadWriteFileLock;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.codehaus.plexus.personality.plexus.lifecycle.phase.Startable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.StartingException;
import org.gradle.api.internal.changedetection.state.FingerprintCache;
import org.gradle.internal.hash.HashCode;

@SessionScoped
class PersistentFingerprintCache implements Startable, FingerprintCache {
    private static final ScanLog logger = MavenLoggers.getLogger(PersistentFingerprintCache.class);
    static final String delegateName = "PersistentMapFingerprintCache.DELEGATE";
    private static final String lockFileName = "cache.lock";

    private static ConcurrentMap<HashCode, HashCode> newCache() {
        // Bounded to 100000 entries, after which the cache evicts. Both the in-memory map and any
        // file written from it therefore hold at most that many.
        return CacheBuilder.newBuilder().maximumSize(100000).<HashCode, HashCode>build().asMap();
    }

    private static final ConcurrentMap<HashCode, HashCode> staticCache = newCache();

    private final ConcurrentMap<HashCode, HashCode> cache;
    private final Path cacheDirectory;
    private final Path fingerprintsFile;
    private final ReadWriteFileLock cacheLock;
    private final FingerprintCache delegate;

    @Inject
    PersistentFingerprintCache(StorageDirectoryProvider storageDirectoryProvider,
                               @Named(delegateName) FingerprintCache delegate) {
        // When the system property gradle.internal.useStaticCaches is true, every instance shares
        // one static map within the JVM. Otherwise each session starts with a fresh map.
        boolean useStaticCaches = Boolean.getBoolean("gradle.internal.useStaticCaches");
        this.cache = useStaticCaches ? staticCache : newCache();
        this.cacheDirectory = storageDirectoryProvider.getDirectory().toPath().resolve("fingerprint-cache/v1");
        this.fingerprintsFile = cacheDirectory.resolve("fingerprints");
        this.cacheLock = new ReadWriteFileLock(cacheDirectory.resolve(lockFileName).toFile());
        this.delegate = delegate;
    }

    @Override
    public HashCode computeIfAbsent(String absolutePath, HashCode key, Function<HashCode, HashCode> hasher) {
        // Entries are keyed only by the input hash. absolutePath reaches the delegate on a miss
        // but is not part of the key, so equal keys from different paths share one result.
        return cache.computeIfAbsent(key, hash -> delegate.computeIfAbsent(absolutePath, key, hasher));
    }

    @Override
    public void start() throws StartingException {
        try {
            Files.createDirectories(cacheDirectory);
        } catch (IOException e) {
            throw new StartingException(
                    String.format("Could not create cache directory '%s' for fingerprint cache.", cacheDirectory.toAbsolutePath()),
                    e);
        }
        // Runs only after the directory exists, so the lock file can be created inside it.
        cacheLock.runWithReadLock(() -> {
            loadEntries(cache);
        });
    }

    @Override
    public void stop() {
        cacheLock.runWithWriteLock(() -> {
            // Rereading the file keeps entries written to it since start. putAll then lets
            // in-memory values replace on-disk ones for equal keys.
            ConcurrentMap<HashCode, HashCode> merged = newCache();
            loadEntries(merged);
            merged.putAll(cache);
            saveEntries(merged);
        });
    }

    private void loadEntries(ConcurrentMap<HashCode, HashCode> target) {
        if (!Files.exists(fingerprintsFile)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(fingerprintsFile)))) {
            int entries = in.readInt();
            for (int i = 0; i < entries; i++) {
                // Each entry is a key hash followed by its value hash. A read error stops loading
                // and is logged at debug level, leaving the entries already read in target.
                target.put(readHash(in), readHash(in));
            }
        } catch (IOException e) {
            logger.debug("Failed to read fingerprint cache", e);
        }
    }

    private HashCode readHash(DataInputStream in) throws IOException {
        byte hashSize = in.readByte();
        byte[] bytes = new byte[hashSize];
        in.readFully(bytes);
        return HashCode.fromBytes(bytes);
    }

    private void saveEntries(ConcurrentMap<HashCode, HashCode> source) {
        // Files.newOutputStream replaces the file's previous contents; write errors are only
        // logged at debug level.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(fingerprintsFile)))) {
            out.writeInt(source.size());
            for (Map.Entry<HashCode, HashCode> entry : source.entrySet()) {
                writeHash(entry.getKey(), out);
                writeHash(entry.getValue(), out);
            }
        } catch (IOException e) {
            logger.debug("Failed to write fingerprint cache", e);
        }
    }

    private void writeHash(HashCode hash, DataOutputStream out) throws IOException {
        byte[] bytes = hash.toByteArray();
        // The length prefix is a single byte, which readHash reads back to size its buffer.
        byte size = (byte) bytes.length;
        out.writeByte(size);
        out.write(bytes);
    }
}
