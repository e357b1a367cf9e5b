/*
 * Keeps content hashes of files keyed by absolute path so that an unchanged file need not be read
 * again. hash reuses a stored hash only when the file's length and modification time match the
 * stored ones and the new reading comes more than the file system's timestamp resolution after the
 * stored one; otherwise it reads the file. As a scan listener, markScanStart records the scan
 * start time on the calling thread. recordSnapshots then consumes that time and stores every
 * regular file found in the finished snapshots under it.
 */
package com.torronix.maven.snapshot.cache;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.Interner;
import com.torronix.maven.snapshot.core.lifecycle.SnapshotScanListener;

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
class FileHashCache implements SnapshotScanListener {

    private final StreamHasher hasher;
    private final Interner<String> interner;
    private final FileTimeResolutionDetector resolutions;
    /**
     * Shared across threads; entries are replaced whole and never mutated, since FileInfo has only
     * final fields.
     */
    private final ConcurrentMap<String, FileInfo> fileInfos = new ConcurrentHashMap<>();
    /**
     * Carries the scan start instant from markScanStart to recordSnapshots on the same thread.
     */
    private final ThreadLocal<Instant> metadataTimes = new ThreadLocal<>();

    @Inject
    public FileHashCache(
            StreamHasher streamHasher,
            Interner<String> interner,
            FileTimeResolutionDetector fileTimeResolutions
    ) {
        this.hasher = streamHasher;
        this.interner = interner;
        this.resolutions = fileTimeResolutions;
    }

    /**
     * metadataTime is when the caller read the length and modification time; it decides whether
     * equal metadata can be trusted for a stored entry.
     */
    public HashCode hash(File file, FileMetadata metadata, Instant metadataTime) {
        String absolutePath = file.getAbsolutePath();
        FileInfo fileInfo = fileInfos.get(absolutePath);
        if (fileInfo != null && fileInfo.isUpToDate(metadata, metadataTime)) {
            return fileInfo.getHash();
        }
        // Reached on a miss, a metadata change or an entry too recent to trust; a read failure
        // surfaces as UncheckedIOException.
        HashCode hashCode = hashFile(file);
        if (fileInfo != null && fileInfo.getHash().equals(hashCode)) {
            // Content is unchanged, so the existing entry is kept
            return hashCode;
        }
        // The stored key is interned so that entries and snapshots share one String per path.
        String internedPath = interner.intern(absolutePath);
        Duration modifiedTimeResolution = resolutions.resolutionFor(file.toPath());
        fileInfos.put(internedPath, new FileInfo(metadata, hashCode, modifiedTimeResolution, metadataTime));
        return hashCode;
    }

    private HashCode hashFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return hasher.hash(in);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not hash file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void markScanStart() {
        metadataTimes.set(Instant.now());
    }

    @Override
    public void recordSnapshots(Map<String, ? extends FileSystemSnapshot> resultingSnapshots) {
        Instant metadataTime = metadataTimes.get();
        // Removed right after reading so the thread-local does not carry this scan's time into a
        // later one.
        metadataTimes.remove();
        CacheUpdatingVisitor visitor = new CacheUpdatingVisitor(metadataTime);
        resultingSnapshots.values().forEach(snapshot -> snapshot.accept(visitor));
    }

    private static final class FileInfo {
        private final FileMetadata metadata;
        private final HashCode contentHash;
        private final Duration modifiedTimeResolution;
        private final Instant metadataTime;

        private FileInfo(
                FileMetadata metadata,
                HashCode contentHash,
                Duration modifiedTimeResolution,
                Instant metadataTime
        ) {
            this.metadata = metadata;
            this.contentHash = contentHash;
            this.modifiedTimeResolution = modifiedTimeResolution;
            this.metadataTime = metadataTime;
        }

        public HashCode getHash() {
            return contentHash;
        }

        /**
         * Example: an entry recorded at t=10.0s on a 2s-resolution file system and checked at
         * t=11.5s has an age of 1.5s, which is not above 2s. The file is re-hashed even with equal
         * metadata, because a write within the same timestamp tick could leave the metadata
         * unchanged.
         */
        public boolean isUpToDate(FileMetadata metadata, Instant attributeTime) {
            return isExpired(attributeTime) && this.metadata.equals(metadata);
        }

        // True once more than the timestamp resolution has passed since the metadata was read
        private boolean isExpired(Instant attributeTime) {
            Duration age = Duration.between(metadataTime, attributeTime);
            return age.compareTo(modifiedTimeResolution) > 0;
        }

    }

    /**
     * Copies each regular file's hash and metadata from a finished snapshot into fileInfos,
     * overwriting any older entry for that path; missing files and directories add nothing.
     */
    private class CacheUpdatingVisitor implements FileSystemSnapshotVisitor {

        private final Instant metadataTime;

        public CacheUpdatingVisitor(Instant metadataTime) {
            this.metadataTime = metadataTime;
        }

        @Override
        public boolean preVisitDirectory(DirectorySnapshot directorySnapshot) {
            // Returning true descends into every directory, so nested files are recorded too.
            return true;
        }

        @Override
        public void visitFile(FileSystemLocationSnapshot fileSnapshot) {
            if (fileSnapshot instanceof RegularFileSnapshot) {
                String path = fileSnapshot.getAbsolutePath();
                HashCode hash = fileSnapshot.getHash();
                FileMetadata metadata = ((RegularFileSnapshot) fileSnapshot).getMetadata();
                Duration modifiedTimeResolution = resolutions.resolutionFor(Paths.get(path));
                fileInfos.put(path, new FileInfo(metadata, hash, modifiedTimeResolution, metadataTime));
            }
        }

        @Override
        public void postVisitDirectory(DirectorySnapshot directorySnapshot) { }
    }
}
