package org.gradle.internal.fingerprint.impl;

import java.util.Deque;

import org.gradle.internal.snapshot.FileSystemLocationSnapshot;

/**
 * Every location, directories and missing files included, under its absolute path.
 */
public class AbsolutePathFingerprintingStrategy extends AbstractFingerprintingStrategy {
    public static final AbsolutePathFingerprintingStrategy INSTANCE = new AbsolutePathFingerprintingStrategy();

    private AbsolutePathFingerprintingStrategy() {
        super("ABSOLUTE_PATH");
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        return location.getAbsolutePath();
    }
}
