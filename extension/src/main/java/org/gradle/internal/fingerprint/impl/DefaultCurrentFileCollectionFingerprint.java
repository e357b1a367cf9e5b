package org.gradle.internal.fingerprint.impl;

import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;
import org.gradle.internal.fingerprint.FileSystemLocationFingerprint;
import org.gradle.internal.fingerprint.FingerprintingStrategy;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.hash.Hasher;
import org.gradle.internal.hash.Hashing;
import org.gradle.internal.snapshot.FileSystemSnapshot;
import org.gradle.internal.snapshot.FileSystemSnapshotVisitor;

public class DefaultCurrentFileCollectionFingerprint implements CurrentFileCollectionFingerprint {
    private final Map<String, FileSystemLocationFingerprint> fingerprints;
    private final List<FileSystemSnapshot> roots;
    private final HashCode hash;
    private final String strategyIdentifier;

    private DefaultCurrentFileCollectionFingerprint(String strategyIdentifier, Map<String, FileSystemLocationFingerprint> fingerprints, List<FileSystemSnapshot> roots) {
        this.fingerprints = fingerprints;
        this.roots = roots;
        this.strategyIdentifier = strategyIdentifier;
        Hasher hasher = Hashing.newHasher();
        hasher.putString(strategyIdentifier);
        fingerprints.values().forEach(fingerprint -> {
            hasher.putString(fingerprint.getNormalizedPath());
            hasher.putHash(fingerprint.getNormalizedContentHash());
        });
        this.hash = hasher.hash();
    }

    public static CurrentFileCollectionFingerprint from(Iterable<? extends FileSystemSnapshot> roots, FingerprintingStrategy strategy) {
        return new DefaultCurrentFileCollectionFingerprint(strategy.getIdentifier(), strategy.collectFingerprints(roots), ImmutableList.copyOf(roots));
    }

    @Override
    public Map<String, FileSystemLocationFingerprint> getFingerprints() {
        return fingerprints;
    }

    @Override
    public HashCode getHash() {
        return hash;
    }

    @Override
    public String getStrategyIdentifier() {
        return strategyIdentifier;
    }

    @Override
    public void accept(FileSystemSnapshotVisitor visitor) {
        roots.forEach(root -> root.accept(visitor));
    }
}
