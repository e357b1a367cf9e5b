package org.gradle.caching.internal.controller.service;

import java.io.Closeable;

import org.gradle.caching.BuildCacheKey;

/**
 * A service as the controller uses it. A handle whose service failed can neither load nor store
 * any more.
 */
public interface BuildCacheServiceHandle extends Closeable {
    boolean canLoad();

    void load(BuildCacheKey key, LoadTarget target);

    boolean canStore();

    void store(BuildCacheKey key, StoreTarget target);

    @Override
    void close();
}
