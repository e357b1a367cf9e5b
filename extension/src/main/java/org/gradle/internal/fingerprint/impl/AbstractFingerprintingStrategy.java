package org.gradle.internal.fingerprint.impl;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.FileSystemLocationFingerprint;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;

/**
 * Walks the roots in order and asks the subclass for each location's normalized path. A null path
 * leaves the location out.
 */
abstract class AbstractFingerprintingStrategy implements FingerprintingStrategy {
    private final String identifier;
    private final CurrentFileCollectionFingerprint emptyFingerprint;

    AbstractFingerprintingStrategy(String identifier) {
        this.identifier = identifier;
        this.emptyFingerprint = DefaultCurrentFileCollectionFingerprint.from(ImmutableList.of(), this);
    }

    /**
     * @param relativePath names below the root, ending with the location's own name; empty for a root
     */
    abstract String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath);

    /**
     * Called only for a location the strategy keeps; the location's own hash unless the subclass
     * normalizes content.
     */
    HashCode normalizedContentHash(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        return location.getHash();
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public CurrentFileCollectionFingerprint getEmptyFingerprint() {
        return emptyFingerprint;
    }

    @Override
    public Map<String, FileSystemLocationFingerprint> collectFingerprints(Iterable<? extends FileSystemSnapshot> roots) {
        Map<String, FileSystemLocationFingerprint> fingerprints = new LinkedHashMap<>();
        for (FileSystemSnapshot root : roots) {
            root.accept(new FileSystemSnapshotVisitor() {
                private final Deque<String> relativePath = new ArrayDeque<>();
                private int depth;

                @Override
                public boolean preVisitDirectory(DirectorySnapshot directory) {
                    if (depth++ > 0) {
                        relativePath.addLast(directory.getName());
                    }
                    add(directory);
                    return true;
                }

                @Override
                public void visitFile(FileSystemLocationSnapshot file) {
                    if (depth > 0) {
                        relativePath.addLast(file.getName());
                    }
                    add(file);
                    if (depth > 0) {
                        relativePath.removeLast();
                    }
                }

                @Override
                public void postVisitDirectory(DirectorySnapshot directory) {
                    if (--depth > 0) {
                        relativePath.removeLast();
                    }
                }

                private void add(FileSystemLocationSnapshot location) {
                    String path = normalizedPath(location, relativePath);
                    if (path != null && !fingerprints.containsKey(location.getAbsolutePath())) {
                        HashCode hash = normalizedContentHash(location, relativePath);
                        fingerprints.put(location.getAbsolutePath(), new DefaultFileSystemLocationFingerprint(path, location.getType(), hash));
                    }
                }
            });
        }
        return Collections.unmodifiableMap(fingerprints);
    }
}
