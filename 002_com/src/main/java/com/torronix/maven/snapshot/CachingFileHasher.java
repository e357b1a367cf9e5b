/*
 * Caches a content hash per absolute file path, together with the file metadata and the time that
 * metadata was read, so that repeated requests can skip reading the file. getHash returns the
 * cached hash only when the metadata equals the stored metadata and more time has passed than the
 * file system's timestamp resolution, which comes from FileTimeResolutions. Otherwise it hashes
 * the file again through streamHasher. The snapshotting callbacks also fill the cache:
 * snapshottingStarted records a start time on the calling thread, and snapshottingFinished stores
 * one entry per regular file under that time.
 */
package com.torronix.maven.snapshot;

import com.torronix.maven.caching.execution.events.SnapshottingListener;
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

import org.a.c.a.b;
import org.a.c.a.d;
import org.a.c.c.c;
import org.a.c.c.j;
import org.a.c.h.k;
import org.a.c.h.l;
import org.a.c.h.s;
import org.a.c.h.y;

@Singleton
class CachingFileHasher implements SnapshottingListener {

    private final j streamHasher;
    private final Interner<String> interner;
    private final FileTimeResolutions fileTimeResolutions;
    /**
     * Keyed by absolute path. Both getHash and the visitor write to it, and a later write for the
     * same path replaces the earlier one.
     */
    private final ConcurrentMap<String, FileHashInfo> fileHashInfos = new ConcurrentHashMap<>();
    /**
     * Held per thread so that concurrent snapshotting runs each keep their own start time.
     * snapshottingStarted must run on the same thread before snapshottingFinished, or the visitor
     * is built with null.
     */
    private final ThreadLocal<Instant> scanTime = new ThreadLocal<>();

    @Inject
    public CachingFileHasher(j streamHasher, Interner<String> interner, FileTimeResolutions fileTimeResolutions) {
        this.streamHasher = streamHasher;
        this.interner = interner;
        this.fileTimeResolutions = fileTimeResolutions;
    }

    public c getHash(File file, b metadata, Instant metadataTime) {
        String absolutePath = file.getAbsolutePath();
        FileHashInfo fileInfo = fileHashInfos.get(absolutePath);
        if (fileInfo != null && fileInfo.matches(metadata, metadataTime)) {
            return fileInfo.getContentHash();
        }
        // A miss happens when no entry exists, when the metadata differs or when too little time
        // has passed. The file is then read in full.
        c hashCode = computeHash(file);
        // Don't update the cache in this case
        if (fileInfo != null && fileInfo.getContentHash().equals(hashCode)) {
            return hashCode;
        }
        // Only a path stored as a new key is interned. The lookup above uses the plain string,
        // which still finds the entry because map keys compare by equals.
        String internedPath = interner.intern(absolutePath);
        Duration modifiedTimeResolution = fileTimeResolutions.getResolution(file.toPath());
        fileHashInfos.put(internedPath, new FileHashInfo(metadata, hashCode, modifiedTimeResolution, metadataTime));
        return hashCode;
    }

    private c computeHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return streamHasher.a(in);
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so this method fits callers
            // that do not declare it, and the message carries the absolute path.
            throw new UncheckedIOException(String.format("Could not hash file '%s'.", file.getAbsolutePath()), e);
        }
    }

    @Override
    public void snapshottingStarted() {
        scanTime.set(Instant.now());
    }

    @Override
    public void snapshottingFinished(Map<String, ? extends k> resultingSnapshots) {
        // The ThreadLocal is cleared right away so the start time does not carry over into a later
        // run on the same pooled thread.
        Instant metadataTime = scanTime.get();
        scanTime.remove();
        MetadataUpdateVisitor visitor = new MetadataUpdateVisitor(metadataTime);
        resultingSnapshots.values().forEach(snapshot -> snapshot.a(visitor));
    }

    private static final class FileHashInfo {
        private final b metadata;
        private final c contentHash;
        private final Duration modifiedTimeResolution;
        private final Instant metadataTime;

        private FileHashInfo(b metadata, c contentHash, Duration modifiedTimeResolution, Instant metadataTime) {
            this.metadata = metadata;
            this.contentHash = contentHash;
            this.modifiedTimeResolution = modifiedTimeResolution;
            this.metadataTime = metadataTime;
        }

        public c getContentHash() {
            return contentHash;
        }

        /**
         * attributeTime is the time at which the caller read the metadata, and both conditions
         * must hold for the cached hash to be returned.
         */
        public boolean matches(b metadata, Instant attributeTime) {
            return hasElapsedResolution(attributeTime) && this.metadata.equals(metadata);
        }

        // The cached hash is only trusted once more than the file system's timestamp resolution has passed
        private boolean hasElapsedResolution(Instant attributeTime) {
            // Example: with a resolution of 2000 ms and an entry stored at 10.0 s, a call at 12.5
            // s gives an age of 2500 ms and passes. A call at 11.5 s fails, and so does one at
            // exactly 12.0 s because the comparison is strict. An earlier call gives a negative
            // age and also fails.
            Duration age = Duration.between(metadataTime, attributeTime);
            return age.compareTo(modifiedTimeResolution) > 0;
        }
    }

    private class MetadataUpdateVisitor implements l {
        private final Instant metadataTime;

        public MetadataUpdateVisitor(Instant metadataTime) {
            this.metadataTime = metadataTime;
        }

        @Override
        public y visitEntry(org.a.c.h.j snapshot) {
            // Only entries whose type is d.RegularFile are recorded, and for them the entry is
            // cast to s to read its metadata. All other entries are skipped.
            if (snapshot.e() == d.RegularFile) {
                String path = snapshot.a();
                c hash = snapshot.d();
                b metadata = ((s) snapshot).f();
                Duration modifiedTimeResolution = fileTimeResolutions.getResolution(Paths.get(path));
                fileHashInfos.put(path, new FileHashInfo(metadata, hash, modifiedTimeResolution, metadataTime));
            }
            // Returning CONTINUE lets the walk go on through every entry of each snapshot.
            return y.CONTINUE;
        }

    }
}
