package org.gradle.internal.fingerprint;

import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.FileSystemSnapshot;

/**
 * A fingerprint taken now, which still holds the snapshots it came from: visiting it walks them.
 */
public interface CurrentFileCollectionFingerprint extends FileCollectionFingerprint, FileSystemSnapshot {
    /**
     * Covers the strategy and every normalized path and content hash, in fingerprint order.
     */
    HashCode getHash();

    String getStrategyIdentifier();
}
