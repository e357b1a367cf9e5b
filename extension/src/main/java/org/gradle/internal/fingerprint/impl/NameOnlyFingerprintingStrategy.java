package org.gradle.internal.fingerprint.impl;

import java.util.Deque;

import org.gradle.internal.snapshot.FileSystemLocationSnapshot;

/**
 * Locations under their file name alone.
 */
public class NameOnlyFingerprintingStrategy extends AbstractFingerprintingStrategy {
    public static final NameOnlyFingerprintingStrategy INSTANCE = new NameOnlyFingerprintingStrategy();

    private NameOnlyFingerprintingStrategy() {
        super("NAME_ONLY");
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        return location.getName();
    }
}
