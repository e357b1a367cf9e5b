package org.gradle.caching.internal.packaging.impl;

import java.io.File;
import java.io.IOException;

import org.gradle.internal.file.TreeType;

/**
 * Prepares the file system before a tree is unpacked.
 */
public interface TarPackerFileSystemSupport {
    /**
     * Called for a tree that was missing when it was packed.
     */
    void ensureFileIsMissing(File entry) throws IOException;

    /**
     * Makes the directory a tree is unpacked into: the root of a directory tree, the parent of a
     * file tree.
     */
    void ensureDirectoryForTree(TreeType type, File entry) throws IOException;
}
