package org.gradle.internal.fingerprint.impl;

import java.util.Deque;

import org.gradle.internal.file.FileType;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;

/**
 * Every location under its absolute path: directories always, missing files unless the strategy
 * ignores them.
 */
public class AbsolutePathFingerprintingStrategy extends AbstractFingerprintingStrategy {
    public static final AbsolutePathFingerprintingStrategy INSTANCE = new AbsolutePathFingerprintingStrategy("ABSOLUTE_PATH", true);
    /**
     * For outputs: a missing file is not there yet, so it is not a location that existed before.
     */
    public static final AbsolutePathFingerprintingStrategy IGNORE_MISSING = new AbsolutePathFingerprintingStrategy("ABSOLUTE_PATH_IGNORE_MISSING", false);

    private final boolean includeMissing;

    private AbsolutePathFingerprintingStrategy(String identifier, boolean includeMissing) {
        super(identifier);
        this.includeMissing = includeMissing;
    }

    @Override
    String normalizedPath(FileSystemLocationSnapshot location, Deque<String> relativePath) {
        if (!includeMissing && location.getType() == FileType.Missing) {
            return null;
        }
        return location.getAbsolutePath();
    }
}
