package org.gradle.caching.internal.controller;

/**
 * Every load misses and every store is dropped.
 */
public class NoOpBuildCacheController implements BuildCacheController {
    public static final NoOpBuildCacheController INSTANCE = new NoOpBuildCacheController();

    private NoOpBuildCacheController() {
    }

    @Override
    public <T> T load(BuildCacheLoadCommand<T> command) {
        return null;
    }

    @Override
    public void store(BuildCacheStoreCommand command) {
    }

    @Override
    public void close() {
    }
}
