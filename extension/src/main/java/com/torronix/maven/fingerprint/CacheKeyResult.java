package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.common.buildcache.spi.FingerprintResult;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.gradle.internal.file.FileType;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.FileSystemLocationFingerprint;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;

/**
 * The fingerprints a cache key was built from, as the fingerprint operation reports them: the key,
 * the implementation, each input value, the output names, and the input files root by root.
 */
public class CacheKeyResult implements FingerprintResult {
    private final CacheKey cacheKey;

    public CacheKeyResult(CacheKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Null when no key could be computed.
     */
    @Override
    public byte[] getFingerprint() {
        return cacheKey.getHashBytes();
    }

    /**
     * The implementation's fingerprint; null when it could not be taken.
     */
    @Override
    public byte[] getFingerprintHash() {
        return bytes(cacheKey.getImplementationFingerprint());
    }

    /**
     * Each input value's own hash by property name; null for a value that cannot be hashed.
     */
    @Override
    public SortedMap<String, byte[]> getFingerprints() {
        SortedMap<String, byte[]> fingerprints = new TreeMap<>();
        cacheKey.getValueFingerprints().forEach((name, value) -> {
            Hasher hasher = Hashing.newHasher();
            value.appendToHasher(hasher);
            fingerprints.put(name, hasher.isValid() ? hasher.hash().toByteArray() : null);
        });
        return fingerprints;
    }

    /**
     * The output property names.
     */
    @Override
    public SortedSet<String> getEntryNames() {
        return cacheKey.getOutputPropertyNames();
    }

    /**
     * Per input file property: visitFingerprint, then per root visitDirectory with the root's
     * location, its entries, and leaveDirectory; visitEnd closes the property. A directory is
     * reported by visitAbsentEntry (it has no content hash of its own) and closed by
     * enterDirectory once its children are visited; a file by visitFile with its normalized path
     * and hash. Files the property's strategy leaves out, and missing ones, are not reported.
     */
    @Override
    public void collect(FingerprintCollector collector) {
        cacheKey.getInputFileFingerprints().forEach((name, fingerprint) -> {
            collector.visitFingerprint(name, fingerprint.getHash().toByteArray(), fingerprint.getStrategyIdentifier());
            fingerprint.accept(new CollectingVisitor(fingerprint, collector));
            collector.visitEnd();
        });
    }

    private static byte[] bytes(HashCode hashCode) {
        return hashCode != null ? hashCode.toByteArray() : null;
    }

    private static final class CollectingVisitor implements FileSystemSnapshotVisitor {
        private final CurrentFileCollectionFingerprint fingerprint;
        private final FingerprintCollector collector;
        private int depth;

        private CollectingVisitor(CurrentFileCollectionFingerprint fingerprint, FingerprintCollector collector) {
            this.fingerprint = fingerprint;
            this.collector = collector;
        }

        @Override
        public boolean preVisitDirectory(DirectorySnapshot directory) {
            if (depth++ == 0) {
                collector.visitDirectory(directory.getAbsolutePath(), directory.getName());
            }
            collector.visitAbsentEntry(directory.getAbsolutePath(), directory.getName());
            return true;
        }

        @Override
        public void visitFile(FileSystemLocationSnapshot file) {
            if (depth == 0) {
                collector.visitDirectory(file.getAbsolutePath(), file.getName());
            }
            FileSystemLocationFingerprint location = fingerprint.getFingerprints().get(file.getAbsolutePath());
            if (location != null && file.getType() == FileType.RegularFile) {
                collector.visitFile(file.getAbsolutePath(), location.getNormalizedPath(), file.getName(), location.getNormalizedContentHash().toByteArray());
            }
            if (depth == 0) {
                collector.leaveDirectory();
            }
        }

        @Override
        public void postVisitDirectory(DirectorySnapshot directory) {
            collector.enterDirectory();
            if (--depth == 0) {
                collector.leaveDirectory();
            }
        }
    }
}
