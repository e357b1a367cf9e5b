/*
 * Prepares the file system before tar entries are unpacked. For a directory tree the entry itself
 * must exist as a directory; for a single file its parent must. ensureFileIsMissing leaves
 * existing entries in place.
 */
package com.torronix.maven.cache.extension.wiring;

import com.torronix.maven.extension.internal.dep.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.gradle.caching.internal.packaging.impl.TarPackerFileSystemSupport;
import org.gradle.internal.file.TreeType;

public class DefaultTarPackerFileSystemSupport implements TarPackerFileSystemSupport {

    @Override
    public void ensureFileIsMissing(File entry) throws IOException {
        // intentionally does nothing
    }

    @Override
    public void ensureDirectoryForTree(TreeType type, File entry) throws IOException {
        switch (type) {
            case DIRECTORY:
                ensureDirectory(entry);
                break;
            case FILE:
                ensureDirectory(entry.getParentFile());
                break;
            default:
                // Any tree type other than DIRECTORY or FILE is treated as impossible.
                throw new AssertionError();
        }
    }

    private static void ensureDirectory(File dir) throws IOException {
        if (dir.isDirectory()) {
            return;
        }
        // A regular file in the way of the needed directory is deleted first, since forceMkdir
        // fails on an existing path that is not a directory.
        if (dir.isFile()) {
            FileUtils.forceDelete(dir);
        }
        FileUtils.forceMkdir(dir);
    }

}
