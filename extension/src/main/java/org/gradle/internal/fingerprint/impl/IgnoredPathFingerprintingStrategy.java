package org.gradle.internal.fingerprint.impl;

import java.util.Deque;

import org.gradle.internal.file.FileType;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;

/**
 * Only regular files count, by content alone: their normalized path is empty.
 */
public class IgnoredPathFingerprintingStrategy extends AbstractFingerprintingStrategy {
    public static final IgnoredPathFingerprintingStrategy INSTANCE = new IgnoredPathFingerprintingStrategy();

    private IgnoredPathFingerprintingStrategy() {
        super("IGNORED_PATH");
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        return location.getType() == FileType.RegularFile ? "" : null;
    }
}
