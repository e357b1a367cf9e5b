/*
 * Adapts the static helpers in FileModes to the FilePermissionAccess interface, reading a file's
 * Unix mode and applying one.
 */
package com.torronix.maven.cache.extension.wiring;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.gradle.caching.internal.packaging.impl.FilePermissionAccess;
import org.gradle.internal.file.FileException;

public class DefaultFilePermissionAccess implements FilePermissionAccess {

    @Override
    public int getUnixMode(File f) throws FileException {
        return FileModes.getUnixMode(f);
    }

    @Override
    public void chmod(File file, int mode) throws FileException {
        try {
            FileModes.applyUnixMode(file, mode);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
