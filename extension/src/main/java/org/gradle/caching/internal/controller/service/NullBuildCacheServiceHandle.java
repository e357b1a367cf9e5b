package org.gradle.caching.internal.controller.service;

import org.gradle.caching.BuildCacheKey;

/**
 * Stands for a cache that is not there.
 */
public class NullBuildCacheServiceHandle implements BuildCacheServiceHandle {
    public static final NullBuildCacheServiceHandle INSTANCE = new NullBuildCacheServiceHandle();

    private NullBuildCacheServiceHandle() {
    }

    @Override
    public boolean canLoad() {
        return false;
    }

    @Override
    public void load(BuildCacheKey key, LoadTarget target) {
    }

    @Override
    public boolean canStore() {
        return false;
    }

    @Override
    public void store(BuildCacheKey key, StoreTarget target) {
    }

    @Override
    public void close() {
    }
}
