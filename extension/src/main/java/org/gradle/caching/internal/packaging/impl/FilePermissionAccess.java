package org.gradle.caching.internal.packaging.impl;

import java.io.File;

import org.gradle.internal.file.FileException;

/**
 * Unix permission bits of files, kept in the tar entries.
 */
public interface FilePermissionAccess {
    int getUnixMode(File f) throws FileException;

    void chmod(File file, int mode) throws FileException;
}
