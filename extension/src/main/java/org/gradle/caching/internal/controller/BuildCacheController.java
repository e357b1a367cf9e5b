package org.gradle.caching.internal.controller;

import java.io.Closeable;

/**
 * Runs load and store commands against the configured caches.
 */
public interface BuildCacheController extends Closeable {
    /**
     * The loaded metadata, or null on a miss.
     */
    <T> T load(BuildCacheLoadCommand<T> command);

    void store(BuildCacheStoreCommand command);

    @Override
    void close();
}
