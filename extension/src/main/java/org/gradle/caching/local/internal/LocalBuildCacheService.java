package org.gradle.caching.local.internal;

import java.io.Closeable;
import java.io.File;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;

/**
 * A cache that keeps entries as files.
 */
public interface LocalBuildCacheService extends Closeable {
    /**
     * Calls the reader with the entry's file; does nothing on a miss.
     */
    void loadLocally(BuildCacheKey key, Consumer<? super File> reader);

    /**
     * Takes the file in as the entry for the key.
     */
    void storeLocally(BuildCacheKey key, File file);

    /**
     * Runs the action with a temporary file beside the entries, deleted afterwards unless it was
     * stored.
     */
    void withTempFile(BuildCacheKey key, Consumer<? super File> action);

    @Override
    void close();
}
