package org.gradle.caching.local.internal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;

/**
 * Entries are files in one directory, named by the key's hash. A store moves the file in
 * atomically, so readers never see a partial entry.
 */
public class DirectoryBuildCacheService implements LocalBuildCacheService {
    private final File directory;

    public DirectoryBuildCacheService(File directory) {
        this.directory = directory;
    }

    @Override
    public void loadLocally(BuildCacheKey key, Consumer<? super File> reader) {
        File file = new File(directory, key.getHashCode());
        if (file.isFile()) {
            reader.accept(file);
        }
    }

    @Override
    public void storeLocally(BuildCacheKey key, File file) {
        try {
            Files.createDirectories(directory.toPath());
            File target = new File(directory, key.getHashCode());
            File source = file;
            try {
                if (!directory.getAbsoluteFile().equals(file.getAbsoluteFile().getParentFile())) {
                    // Copied beside the entries first, so the final move stays on one file system.
                    source = File.createTempFile(key.getHashCode(), ".part", directory);
                    Files.copy(file.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                if (source != file) {
                    source.delete();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Could not store entry %s in the local build cache.", key.getDisplayName()), e);
        }
    }

    @Override
    public void withTempFile(BuildCacheKey key, Consumer<? super File> action) {
        File file;
        try {
            Files.createDirectories(directory.toPath());
            file = File.createTempFile(key.getHashCode(), ".part", directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            action.accept(file);
        } finally {
            file.delete();
        }
    }

    @Override
    public void close() {
    }
}
