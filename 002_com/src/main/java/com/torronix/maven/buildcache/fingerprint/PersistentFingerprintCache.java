/*
 * Caches file fingerprints in memory, keyed by hash, and persists them to a single binary file in
 * the storage directory so later builds can reuse them. Its state follows the Maven session.
 * sessionStarted enables computing new entries, and sessionLocking creates the directory and loads
 * the file under a read lock. sessionPrepared stops computing new entries, though lookups of
 * stored ones continue. close merges memory with the file under the write lock and rewrites it.
 * While active, misses are computed by the named delegate cache.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torronix.enterprise.lock.FileLock;
import com.torronix.maven.common.configuration.StorageDirectoryProvider;
import com.torronix.maven.common.lifecycle.MavenLifecycleListener;
import com.torronix.maven.common.logging.LogAdapter;
import com.torronix.maven.common.logging.MavenLoggerProvider;
import com.torronix.maven.extension.internal.dep.com.google.common.cache.CacheBuilder;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.IOUtils;
import com.torronix.nullability.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.maven.execution.MavenSession;
import org.shared.build.cache.fingerprint.hashing.FingerprintCache;
import org.shared.core.hash.HashCode;

/**
 * A persistent cache for fingerprints, stored on disk and shared between builds.
 */
@Singleton
class PersistentFingerprintCache implements MavenLifecycleListener, FingerprintCache {

    private final static LogAdapter logger = MavenLoggerProvider.getLogger(PersistentFingerprintCache.class);

    static final String DELEGATE_NAME = "PersistentMapFingerprintCache.DELEGATE";

    static final String CACHE_LOCK_NAME = "cache.lock";

    /**
     * Shared by every instance that opts in through a system property, so in-memory entries
     * survive across instances in the same JVM. Each cache keeps at most 100,000 entries and
     * evicts beyond that.
     */
    private final static ConcurrentMap<HashCode, HashCode> STATIC_CACHE = createCache();

    private static ConcurrentMap<HashCode, HashCode> createCache() {
        return CacheBuilder.newBuilder()
                .maximumSize(100_000)
                .<HashCode, HashCode>build().asMap();
    }

    private final ConcurrentMap<HashCode, HashCode> fingerprints;

    private final Supplier<Path> cacheDirectory;
    private final Supplier<Path> fingerprintsFile;
    private final FileLock cacheLock;

    private final Provider<FingerprintCache> delegateProvider;

    private final LogAdapter lockLogger;

    // initialized when the session is locking
    private volatile boolean initialized;
    // are we still allowed to store in the cache (we stop in the `sessionPrepared` callback)
    private volatile boolean active;

    @Inject
    PersistentFingerprintCache(
            StorageDirectoryProvider storageDirectoryProvider,
            @Named(DELEGATE_NAME) Provider<FingerprintCache> delegateProvider
    ) {
        boolean useStaticCaches = Boolean.getBoolean("gradle.internal.useStaticCaches");
        this.fingerprints = useStaticCaches ? STATIC_CACHE : createCache();

        this.cacheDirectory = storageDirectoryProvider.directory("fingerprint-cache/v1");
        // Suppliers defer resolving the storage directory until a path is actually needed.
        this.fingerprintsFile = () -> cacheDirectory.get().resolve("fingerprints");
        this.lockLogger = MavenLoggerProvider.getLogger(FileLock.class);
        this.cacheLock = new FileLock(
                () -> cacheDirectory.get().resolve(CACHE_LOCK_NAME),
                (String message, Object[] args) -> lockLogger.error(message, args)
        );

        this.delegateProvider = delegateProvider;
    }

    @Override
    @Nullable
    public HashCode getFingerprint(String absolutePath, HashCode key, Function<HashCode, HashCode> hasher) {
        // computeIfAbsent stores the delegate's result under the key. A null result stores nothing
        // and is returned as null, so an inactive cache answers only with entries already present.
        return fingerprints.computeIfAbsent(key, fingerprintKey -> {
            // path fingerprints are only computed while the cache is active
            if (active) {
                return delegateProvider.get().getFingerprint(absolutePath, key, hasher);
            } else {
                // if we're not active, we return `null` here which leaves the map unmodified
                return null;
            }
        });
    }

    @Override
    public void sessionStarted(MavenSession session) {
        // From here until sessionPrepared, cache misses are computed by the delegate and stored.
        active = true;
    }

    @Override
    public void sessionLocking(MavenSession session, boolean lateLocking) {
        try {
            Files.createDirectories(cacheDirectory.get());
            // Set before reading, so a failed or corrupt read still lets close write this
            // session's entries; a failure to create the directory leaves it false and close does
            // nothing.
            initialized = true;
            cacheLock.withReadLock(() -> {
                try {
                    readEntries(fingerprints);
                } catch (IOException ioException) {
                    throw new UncheckedIOException(ioException);
                }
            });
        } catch (Exception e) {
            // Any failure here is logged, and the build continues with whatever entries were
            // loaded up to that point.
            logger.error("Failed to initialize fingerprint cache from '{}'; build will start off with empty cache.", fingerprintsFile.get(), e);
        }

    }

    @Override
    public void sessionPrepared(MavenSession session) {
        // don't collect more fingerprints after the session is prepared; fingerprints already in the cache are still used.
        active = false;
    }

    @Override
    public void close() {
        // Nothing is written unless sessionLocking got as far as creating the directory.
        if (initialized) {
            try {
                cacheLock.withWriteLock(() -> {
                    // reload the entries on disk before saving, so entries written meanwhile are kept
                    ConcurrentMap<HashCode, HashCode> merged = createCache();
                    loadExisting(merged);
                    // Current entries are put last so they overwrite disk values for the same key.
                    merged.putAll(this.fingerprints);
                    writeEntries(merged);
                });
            } catch (Exception e) {
                logger.error("Failed to persist fingerprint cache to '{}'; next build will have to recompute new entries.", fingerprintsFile.get(), e);
            }
        }
    }

    private void loadExisting(ConcurrentMap<HashCode, HashCode> merged) {
        try {
            readEntries(merged);
        } catch (Exception e) {
            // An unreadable existing file is only logged at debug level; the write then proceeds
            // with whatever was read plus this session's entries.
            logger.debug("Failed to read existing fingerprint cache from '{}'.", fingerprintsFile.get(), e);
        }
    }

    private void readEntries(ConcurrentMap<HashCode, HashCode> target) throws IOException {
        if (!Files.exists(fingerprintsFile.get())) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(fingerprintsFile.get())))) {
            // File layout: a four-byte entry count, then key and value hashes alternating, each
            // prefixed by a one-byte length. With two entries of 16-byte hashes the file is 4 + 2
            // × (1+16+1+16) = 72 bytes.
            int entries = in.readInt();
            for (int i = 0; i < entries; i++) {
                // The key is read before the value, matching the order writeEntries uses.
                target.put(readHash(in), readHash(in));
            }
        }
    }

    private static HashCode readHash(DataInputStream in) throws IOException {
        byte hashSize = in.readByte();
        byte[] bytes = IOUtils.readFully(in, hashSize);
        return HashCode.fromBytes(bytes);
    }

    private void writeEntries(ConcurrentMap<HashCode, HashCode> source) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(fingerprintsFile.get())))) {
            // The count is the map's size when writing starts; the map passed from close is local
            // to that call.
            out.writeInt(source.size());
            for (Map.Entry<HashCode, HashCode> entry : source.entrySet()) {
                writeHash(entry.getKey(), out);
                writeHash(entry.getValue(), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeHash(HashCode hash, DataOutputStream out) throws IOException {
        byte[] bytes = hash.toByteArray();
        byte size = (byte) bytes.length;
        out.writeByte(size);
        out.write(bytes);
    }

}
