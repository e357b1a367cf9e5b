package org.gradle.internal.snapshot;

/**
 * A snapshot of zero or more file system locations, walked with a visitor.
 */
public interface FileSystemSnapshot {
    FileSystemSnapshot EMPTY = visitor -> {
    };

    void accept(FileSystemSnapshotVisitor visitor);
}
