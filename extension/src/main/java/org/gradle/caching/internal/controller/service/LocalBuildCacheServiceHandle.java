package org.gradle.caching.internal.controller.service;

import java.io.Closeable;
import java.io.File;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.local.internal.LocalBuildCacheService;

/**
 * The local cache as the controller uses it.
 */
public interface LocalBuildCacheServiceHandle extends Closeable {
    LocalBuildCacheService getService();

    void load(BuildCacheKey key, Consumer<? super File> reader);

    boolean canStore();

    void store(BuildCacheKey key, File file);

    @Override
    void close();
}
