package org.gradle.internal.snapshot;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Filters applied while a directory is walked.
 */
public interface SnapshottingFilter {

    /**
     * Decides whether an entry below the walked root is kept. A directory that is not kept is not
     * entered. The relative path holds the names of the parents below the root.
     */
    interface DirectoryWalkerPredicate {
        boolean test(Path path, String name, boolean isDirectory, BasicFileAttributes attrs, Iterable<String> relativePathWithoutName);
    }
}
