package org.gradle.internal.fingerprint.impl;

import java.util.Deque;

import org.gradle.internal.file.FileType;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;

/**
 * Locations under their path relative to the root, joined with '/'. A root directory is left
 * out; a root file keeps its name.
 */
public class RelativePathFingerprintingStrategy extends AbstractFingerprintingStrategy {
    public static final RelativePathFingerprintingStrategy INSTANCE = new RelativePathFingerprintingStrategy();

    private RelativePathFingerprintingStrategy() {
        super("RELATIVE_PATH");
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        if (relativePath.isEmpty()) {
            return location.getType() == FileType.Directory ? null : location.getName();
        }
        return String.join("/", relativePath);
    }
}
