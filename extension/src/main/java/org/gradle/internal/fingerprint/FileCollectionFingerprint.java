package org.gradle.internal.fingerprint;

import java.util.Map;

/**
 * The fingerprints of a file collection, keyed by absolute path.
 */
public interface FileCollectionFingerprint {
    Map<String, FileSystemLocationFingerprint> getFingerprints();
}
