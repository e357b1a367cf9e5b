package org.gradle.caching;

import java.io.Closeable;

/**
 * A cache reached through streams, such as a remote HTTP cache.
 */
public interface BuildCacheService extends Closeable {
    /**
     * Hands the entry to the reader and returns true, or returns false on a miss.
     */
    boolean load(BuildCacheKey key, BuildCacheEntryReader reader) throws BuildCacheException;

    void store(BuildCacheKey key, BuildCacheEntryWriter writer) throws BuildCacheException;
}
