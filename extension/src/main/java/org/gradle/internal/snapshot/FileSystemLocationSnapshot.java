package org.gradle.internal.snapshot;

import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

/**
 * The snapshot of one location: a regular file, a directory or a missing file.
 */
public abstract class FileSystemLocationSnapshot implements FileSystemSnapshot {
    private final String absolutePath;
    private final String name;

    protected FileSystemLocationSnapshot(String absolutePath, String name) {
        this.absolutePath = absolutePath;
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getName() {
        return name;
    }

    public abstract FileType getType();

    /**
     * Content hash of a file, combined hash of a directory's children, or a fixed hash for a
     * missing location.
     */
    public abstract HashCode getHash();
}
