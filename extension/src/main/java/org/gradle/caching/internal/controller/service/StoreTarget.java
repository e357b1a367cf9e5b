package org.gradle.caching.internal.controller.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.gradle.caching.BuildCacheEntryWriter;

/**
 * Supplies a packed entry from a file.
 */
public class StoreTarget implements BuildCacheEntryWriter {
    private final File file;
    private boolean stored;

    public StoreTarget(File file) {
        this.file = file;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        Files.copy(file.toPath(), output);
        stored = true;
    }

    @Override
    public long getSize() {
        return file.length();
    }

    /**
     * True once the service has written the whole entry out.
     */
    public boolean isStored() {
        return stored;
    }
}
