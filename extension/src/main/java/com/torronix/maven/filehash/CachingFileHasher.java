/*
 * Caches file content hashes by absolute path and decides, from file metadata and the time that
 * metadata was read, whether a cached hash can be reused instead of reading the file again.
 * FileSnapshotCache calls hashFile while snapshotting files. As a change listener, the hasher
 * stamps the calling thread's start time in beforeExecution, then seeds the cache in
 * afterExecution from every regular file in the snapshots an execution produced. Nothing here
 * clears the cache, so entries live as long as this singleton. Timestamp resolutions per file
 * system come from FileTimeResolutions.
 */
package com.torronix.maven.filehash;

import com.torronix.maven.events.ChangeListener;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.StreamHasher;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileMetadata;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;
import org.gradle.internal.snapshot.RegularFileSnapshot;

@Singleton
class CachingFileHasher implements ChangeListener {
    private final StreamHasher hasher;
    private final Interner<String> interner;
    private final FileTimeResolutions fileTimeResolutions;
    /**
     * Keyed by absolute path. Keys from hashFile are interned, while keys from afterExecution are
     * the snapshot's path strings as given.
     */
    private final ConcurrentMap<String, CachedHash> cache = new ConcurrentHashMap<>();
    /**
     * Set by beforeExecution and read by afterExecution, so both calls must happen on the same
     * thread for the stamp to be found.
     */
    private final ThreadLocal<Instant> metadataTimeHolder = new ThreadLocal<>();

    @Inject
    public CachingFileHasher(StreamHasher streamHasher, Interner<String> interner, FileTimeResolutions fileTimeResolutions) {
        this.hasher = streamHasher;
        this.interner = interner;
        this.fileTimeResolutions = fileTimeResolutions;
    }

    /**
     * Callers pass as metadataTime the moment just before they read metadata. A hit needs both
     * equal metadata and enough elapsed time; any miss reads and hashes the whole file.
     */
    public HashCode hashFile(File file, FileMetadata metadata, Instant metadataTime) {
        String absolutePath = file.getAbsolutePath();
        CachedHash fileInfo = cache.get(absolutePath);
        if (fileInfo != null && fileInfo.isUpToDate(metadata, metadataTime)) {
            return fileInfo.getHash();
        }

        HashCode hashCode = computeHash(file);
        // Content is unchanged, so the existing entry, with its older metadata and time, is kept
        // and the fresh hash is returned.
        if (fileInfo != null && fileInfo.getHash().equals(hashCode)) {
            return hashCode;
        }

        // Interning lets the cache and the snapshots share one string instance per path.
        String internedPath = interner.intern(absolutePath);
        // File systems never measured fall back to the 2000 ms default in FileTimeResolutions.
        Duration modifiedTimeResolution = fileTimeResolutions.getResolution(file.toPath());
        cache.put(internedPath, new CachedHash(metadata, hashCode, modifiedTimeResolution, metadataTime));
        return hashCode;
    }

    private HashCode computeHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return hasher.hash(in);
        } catch (IOException e) {
            // Read failures are rethrown unchecked with the absolute path in the message, so
            // callers such as the directory snapshotter need no IOException handling.
            throw new UncheckedIOException(String.format("Could not hash file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void beforeExecution() {
        metadataTimeHolder.set(Instant.now());
    }

    @Override
    public void afterExecution(Map<String, ? extends FileSystemSnapshot> resultingSnapshots) {
        Instant metadataTime = metadataTimeHolder.get();
        metadataTimeHolder.remove();
        CacheVisitor visitor = new CacheVisitor(metadataTime);
        // Each snapshot is walked with one visitor, so every cached file gets the same time stamp
        // from the start of the execution.
        resultingSnapshots.values().forEach(snapshot ->snapshot.accept(visitor));
    }

    private static final class CachedHash {
        private final FileMetadata metadata;
        private final HashCode contentHash;
        private final Duration modifiedTimeResolution;
        private final Instant metadataTime;

        private CachedHash(FileMetadata metadata, HashCode contentHash, Duration modifiedTimeResolution, Instant metadataTime) {
            this.metadata = metadata;
            this.contentHash = contentHash;
            this.modifiedTimeResolution = modifiedTimeResolution;
            this.metadataTime = metadataTime;
        }

        public HashCode getHash() {
            return contentHash;
        }

        /**
         * Equal length and modification time alone are not enough, because a file rewritten within
         * one timestamp tick can keep the same modification time.
         */
        public boolean isUpToDate(FileMetadata metadata, Instant attributeTime) {
            return isWithinResolution(attributeTime) && this.metadata.equals(metadata);
        }

        /**
         * The entry is trusted only if the new read came strictly more than one resolution after
         * the cached one. With a 2000 ms resolution, an entry read at 10.0 s and checked at 11.0 s
         * (age 1 s) is rehashed, but checked at 12.5 s (age 2.5 s) it is reused.
         */
        private boolean isWithinResolution(Instant attributeTime) {
            Duration age = Duration.between(metadataTime, attributeTime);
            return age.compareTo(modifiedTimeResolution) > 0;
        }
    }

    private class CacheVisitor implements FileSystemSnapshotVisitor {

        private final Instant metadataTime;

        public CacheVisitor(Instant metadataTime) {
            this.metadataTime = metadataTime;
        }

        @Override
        public boolean preVisitDirectory(DirectorySnapshot directorySnapshot) {
            // Returning true descends into every directory, so nested files are cached as well.
            return true;
        }

        @Override
        public void visitFile(FileSystemLocationSnapshot fileSnapshot) {
            // Only regular files carry a hash and metadata; missing-file snapshots are skipped.
            if (fileSnapshot instanceof RegularFileSnapshot) {
                String path = fileSnapshot.getAbsolutePath();
                HashCode hash = fileSnapshot.getHash();
                FileMetadata metadata = ((RegularFileSnapshot) fileSnapshot).getMetadata();
                Duration modifiedTimeResolution = fileTimeResolutions.getResolution(Paths.get(path));
                cache.put(path, new CachedHash(metadata, hash, modifiedTimeResolution, metadataTime));
            }
        }

        @Override
        public void postVisitDirectory(DirectorySnapshot directorySnapshot) {
            // nop
        }
    }
}
