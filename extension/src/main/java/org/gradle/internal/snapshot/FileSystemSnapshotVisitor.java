package org.gradle.internal.snapshot;

/**
 * Walks a snapshot depth first. Returning false from preVisitDirectory skips the directory's
 * children and its postVisitDirectory call.
 */
public interface FileSystemSnapshotVisitor {
    boolean preVisitDirectory(DirectorySnapshot directorySnapshot);

    /**
     * Called for regular files and missing locations.
     */
    void visitFile(FileSystemLocationSnapshot fileSnapshot);

    void postVisitDirectory(DirectorySnapshot directorySnapshot);
}
