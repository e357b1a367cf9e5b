package org.gradle.caching.internal.controller.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.gradle.caching.BuildCacheEntryReader;

/**
 * Receives a loaded entry into a file.
 */
public class LoadTarget implements BuildCacheEntryReader {
    private final File file;
    private boolean loaded;
    private long loadedSize = -1;

    public LoadTarget(File file) {
        this.file = file;
    }

    @Override
    public void readFrom(InputStream input) throws IOException {
        if (loaded) {
            throw new IllegalStateException("Build cache entry has already been read.");
        }
        loadedSize = Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        loaded = true;
    }

    public File getFile() {
        return file;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * -1 until loaded.
     */
    public long getLoadedSize() {
        return loadedSize;
    }
}
