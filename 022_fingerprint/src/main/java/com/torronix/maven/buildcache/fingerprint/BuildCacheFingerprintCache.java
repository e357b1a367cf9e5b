/*
 * Caches the result of a hashing function in the build cache, keyed by the string form of the
 * input value. Each call to a(...) gets its own temporary directory holding a file named "hash". A
 * CacheEntry wraps that directory and a CacheKey wraps the input. The pair is first loaded from
 * BuildCacheService; on a miss the hasher runs, its bytes go into the file, and the entry is
 * stored. Any failure falls back to calling the hasher directly, and the directory is deleted
 * afterwards.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Stopwatch;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.io.Files;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.inject.Inject;

import com.torronix.maven.buildcache.internal.cache.BuildCacheService;
import com.torronix.maven.buildcache.internal.snapshot.FileSystemSnapshotter;
import com.torronix.maven.common.inject.PerSession;
import com.torronix.maven.common.logging.ExtensionLogger;
import com.torronix.maven.common.logging.ExtensionLoggers;

@PerSession
public class BuildCacheFingerprintCache implements org.a.a.a.a.a.e {

    private static final ExtensionLogger LOG = ExtensionLoggers.getLogger(BuildCacheFingerprintCache.class);

    private final BuildCacheService buildCache;
    private final FileSystemSnapshotter fileSystemSnapshotter;

    @Inject
    public BuildCacheFingerprintCache(BuildCacheService buildCache, FileSystemSnapshotter fileSystemSnapshotter) {
        this.buildCache = buildCache;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
    }

    /**
     * Skips the cache when the build cache configuration is disabled. Otherwise, if createTempDir
     * or any load, hash or store step throws, a warning is logged and the hasher runs again on the
     * same key. A hasher that threw inside computeAndStore is therefore called a second time here,
     * and if it throws again that exception leaves this method.
     */
    @Override
    public org.a.c.c.c a(String absolutePath, org.a.c.c.c key, Function<org.a.c.c.c, org.a.c.c.c> hasher) {
        if (!buildCache.getConfiguration().isEnabled()) {
            return hasher.apply(key);
        }

        File tempDir = null;
        try {
            tempDir = Files.createTempDir();
            return fingerprintWithTempDir(key, hasher, tempDir);
        } catch (Exception e) {
            LOG.warn("Failed to load a fingerprint from the build cache, falling back to computing it instead.", e);
            return hasher.apply(key);
        } finally {
            // Runs whether or not the lookup succeeded; tempDir is still null when createTempDir
            // itself failed, which deleteQuietly accepts.
            FileUtils.deleteQuietly(tempDir);
        }
    }

    private org.a.c.c.c fingerprintWithTempDir(org.a.c.c.c key, Function<org.a.c.c.c, org.a.c.c.c> hasher, File tempDir) throws IOException {
        CacheKey cacheKey = new CacheKey(key);
        CacheEntry entity = new CacheEntry(cacheKey, tempDir);

        org.a.c.c.c result = loadFromCache(entity);
        if(result != null) {
            return result;
        }

        return computeAndStore(entity, hasher);
    }

    /**
     * A hit needs both a non-null load result and a hash file present in the temp dir afterwards;
     * otherwise null makes the caller compute and store. The file's bytes are passed to
     * org.a.c.c.c.b, whose result is returned.
     */
    private org.a.c.c.c loadFromCache(CacheEntry entity) throws IOException {
        org.a.b.b.a.a.a_2 result = buildCache.load(entity.getKey(), entity);
        if (result == null) {
            return null;
        }
        if (!entity.getHashFile().exists()) {
            return null;
        }
        return org.a.c.c.c.b(Files.asByteSource(entity.getHashFile()).read());
    }

    /**
     * Only the hasher call is timed, and those milliseconds are passed to store. A null result
     * leaves no hash file, but the entry is still stored, so a later load of that key finds no
     * file and computes again.
     */
    private org.a.c.c.c computeAndStore(CacheEntry cacheEntity, Function<org.a.c.c.c, org.a.c.c.c> hasher) throws IOException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        org.a.c.c.c result = hasher.apply(cacheEntity.getHash());
        long time = stopwatch.elapsed().toMillis();
        if (result != null) {
            Files.asByteSink(cacheEntity.getHashFile()).write(result.b());
        }
        buildCache.store(cacheEntity.getKey(), cacheEntity, collectOutputFingerprints(cacheEntity), time);
        return result;
    }

    /**
     * CacheEntry reports a single tree, "baseDir", so the map has one entry: that name mapped to
     * the temp dir's snapshot, fingerprinted with org.a.c.b.b.a.a_5. requireNonNull stops with an
     * exception if a null root is reported.
     */
    private Map<String, org.a.c.b.a_2> collectOutputFingerprints(CacheEntry entity) {
        ImmutableMap.Builder<String, org.a.c.b.a_2> builder = ImmutableMap.builder();
        entity.a((name, type, root) -> {
            org.a.c.g.i snapshot = fileSystemSnapshotter.snapshot(Objects.requireNonNull(root));
            org.a.c.b.a_2 fingerprint = org.a.c.b.b.c.a(ImmutableList.of(snapshot), org.a.c.b.b.a.a_5);
            builder.put(name, fingerprint);
        });
        return builder.build();
    }

    /**
     * Ties the key to the temp dir: the hash file sits inside the only tree that a(visitor)
     * reports, so writing it before store places it under that tree.
     */
    private static class CacheEntry implements org.a.b.b.a_2 {

        private final CacheKey key;
        private final File baseDir;
        private final File hashFile;

        private CacheEntry(CacheKey key, File baseDir) {
            this.key = key;
            this.baseDir = baseDir;
            this.hashFile = new File(baseDir, "hash");
        }

        @Override
        public String a() {
            return key.a();
        }

        @Override
        public Class<?> b() {
            return getClass();
        }

        @Override
        public void a(org.a.b.b.a_2.a visitor) {
            visitor.visitOutputTree("baseDir", org.a.c.a.e.DIRECTORY, baseDir);
        }

        @Override
        public String c() {
            return key.b();
        }

        public File getHashFile() {
            return hashFile;
        }

        public CacheKey getKey() {
            return key;
        }

        public org.a.c.c.c getHash() {
            return key.getHash();
        }
    }

    /**
     * Both a() and b() return hash.toString(), so CacheEntry.a() and c() give the same string.
     */
    private static class CacheKey implements org.a.b.d {

        private final org.a.c.c.c hash;

        private CacheKey(org.a.c.c.c hash) {
            this.hash = hash;
        }

        @Override
        public String a() {
            return hash.toString();
        }

        @Override
        public String b() {
            return hash.toString();
        }

        public org.a.c.c.c getHash() {
            return hash;
        }
    }
}
