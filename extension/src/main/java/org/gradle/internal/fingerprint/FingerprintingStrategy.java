package org.gradle.internal.fingerprint;

import java.util.Map;

import org.gradle.internal.snapshot.FileSystemSnapshot;

/**
 * Turns snapshots into location fingerprints, deciding which locations count and how their paths
 * are normalized.
 */
public interface FingerprintingStrategy {
    String getIdentifier();

    /**
     * Keyed by absolute path; the first location seen for a path wins.
     */
    Map<String, FileSystemLocationFingerprint> collectFingerprints(Iterable<? extends FileSystemSnapshot> roots);

    CurrentFileCollectionFingerprint getEmptyFingerprint();
}
