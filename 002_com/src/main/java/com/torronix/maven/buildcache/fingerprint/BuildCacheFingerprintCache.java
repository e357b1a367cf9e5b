/*
 * Supplies a fingerprint for a classpath hash, reusing a value kept in the build cache when that
 * cache is enabled and otherwise computing it with the caller's function. Each call gets a fresh
 * temp directory. A CacheEntity names that directory as its only output tree and holds a hash file
 * path inside it. The cache load is run against the entity, and the hash file is read afterwards.
 * On a miss the function's result is written to the hash file, and the directory is snapshotted
 * and stored with the compute time. Any exception falls back to direct computation, and the temp
 * directory is deleted in a finally block.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.common.logging.Logger;
import com.torronix.maven.common.logging.Loggers;
import com.torronix.maven.core.buildcache.provider.BuildCacheProvider;
import com.torronix.maven.snapshot.FileSystemSnapshotter;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Stopwatch;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;
import com.torronix.nullability.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

public class BuildCacheFingerprintCache implements org.a.a.a.a.a.e {

    private static final Logger logger = Loggers.getLogger(BuildCacheFingerprintCache.class);

    private final BuildCacheProvider buildCacheProvider;
    private final FileSystemSnapshotter fileSystemSnapshotter;

    @Inject
    public BuildCacheFingerprintCache(BuildCacheProvider buildCacheProvider, FileSystemSnapshotter fileSystemSnapshotter) {
        this.buildCacheProvider = buildCacheProvider;
        this.fileSystemSnapshotter = fileSystemSnapshotter;
    }

    @Override
    @Nullable
    public org.a.c.c.c a(String absolutePath, org.a.c.c.c classpathHash, Function<org.a.c.c.c, org.a.c.c.c> fingerprintCalculator) {
        // With the build cache off, the calculator runs directly and no temp directory is created.
        if (!buildCacheProvider.getBuildCache().getConfiguration().isEnabled()) {
            return fingerprintCalculator.apply(classpathHash);
        }

        File tmpDir = null;
        try {
            tmpDir = Files.createTempDirectory("").toFile();
            return fingerprintWithCache(classpathHash, fingerprintCalculator, tmpDir);
        } catch (Exception e) {
            logger.warn("Failed to load a fingerprint from the build cache, falling back to computing it instead.", e);
            return fingerprintCalculator.apply(classpathHash);
        } finally {
            // tmpDir is still null when createTempDirectory itself threw; deleteQuietly tolerates
            // a null argument and swallows deletion errors.
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    @Nullable
    private org.a.c.c.c fingerprintWithCache(org.a.c.c.c classpathHash, Function<org.a.c.c.c, org.a.c.c.c> fingerprintCalculator, File tmpDir) throws IOException {
        // Both string methods of the key come only from the classpath hash, and the entity ties
        // that key to this call's temp directory.
        CacheKey key = new CacheKey(classpathHash);
        CacheEntity cacheEntity = new CacheEntity(key, tmpDir);

        org.a.c.c.c cached = loadFromCache(cacheEntity);
        if (cached != null) {
            return cached;
        }

        return computeAndStore(cacheEntity, fingerprintCalculator);
    }

    @Nullable
    private org.a.c.c.c loadFromCache(CacheEntity key) throws IOException {
        Optional<org.a.b.b.a.a.a_2> result = buildCacheProvider.getBuildCache().load(key.getKey(), key);
        // An empty load result and a missing hash file both count as a miss and lead to
        // computeAndStore. A stored null result leaves no hash file, so such an entry is found but
        // still recomputed and stored again.
        if (!result.isPresent()) {
            return null;
        }
        if (!key.getHashFile().exists()) {
            return null;
        }
        // Reads the whole hash file as bytes and hands them to org.a.c.c.c.b to produce the
        // returned value.
        return org.a.c.c.c.b(com.torronix.maven.extension.internal.dep.com.google.common.io.Files.asByteSource(key.getHashFile()).read());
    }

    @Nullable
    private org.a.c.c.c computeAndStore(CacheEntity key, Function<org.a.c.c.c, org.a.c.c.c> fingerprintCalculator) throws IOException {
        // Only the calculator's run is timed, and the elapsed milliseconds go to store alongside
        // the output snapshot.
        Stopwatch stopwatch = Stopwatch.createStarted();
        org.a.c.c.c hash = fingerprintCalculator.apply(key.getHash());
        long duration = stopwatch.elapsed().toMillis();

        // A null result writes no hash file, yet the entry is still stored below, with tmpDir
        // holding no hash file.
        if (hash != null) {
            com.torronix.maven.extension.internal.dep.com.google.common.io.Files.asByteSink(key.getHashFile()).write(hash.b());
        }

        buildCacheProvider.getBuildCache().store(key.getKey(), key, snapshotOutputs(key), duration);
        return hash;
    }


    /**
     * Collects one snapshot per output tree the entity reports. CacheEntity reports just baseDir,
     * so the map has one entry keyed "baseDir". A null root makes requireNonNull throw, and the
     * caller's catch turns that into a fallback computation.
     */
    private Map<String, ? extends org.a.c.h.k> snapshotOutputs(CacheEntity key) {
        ImmutableMap.Builder<String, org.a.c.h.k> result = ImmutableMap.builder();
        key.a((propertyName, outputType, root) ->
            result.put(propertyName, fileSystemSnapshotter.snapshot(Objects.requireNonNull(root)))
        );
        return result.build();
    }

    /**
     * Binds a key to the per-call temp directory; the hash file path is fixed at construction as
     * "hash" directly inside baseDir.
     */
    private static class CacheEntity implements org.a.b.b.a_2 {

        private final CacheKey key;
        private final File baseDir;
        private final File hashFile;

        private CacheEntity(CacheKey key, File baseDir) {
            this.key = key;
            this.baseDir = baseDir;
            this.hashFile = new File(baseDir, "hash");
        }

        @Override
        public String a() {
            return key.toString();
        }

        @Override
        public Class<?> b() {
            return getClass();
        }

        @Override
        public void a(org.a.b.b.a_2.a visitor) {
            // Declares baseDir as the single DIRECTORY output under the name "baseDir", which
            // snapshotOutputs turns into its map key.
            visitor.visitOutputTree("baseDir", org.a.c.a.e.DIRECTORY, baseDir);
        }

        @Override
        public String c() {
            return key.toString();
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
     * Wraps the classpath hash; both string methods return hash.toString(), so the key text
     * depends on the hash alone.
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
