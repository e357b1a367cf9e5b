package org.gradle.internal.fingerprint;

import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

/**
 * One location of a fingerprint: its path as the strategy normalizes it and its content hash.
 */
public interface FileSystemLocationFingerprint {
    String getNormalizedPath();

    HashCode getNormalizedContentHash();

    FileType getType();
}
