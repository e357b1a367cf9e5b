package org.gradle.caching.internal.controller.service;

import java.io.File;
import java.util.function.Consumer;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.local.internal.LocalBuildCacheService;

public class DefaultLocalBuildCacheServiceHandle implements LocalBuildCacheServiceHandle {
    private final LocalBuildCacheService service;
    private final boolean pushEnabled;

    public DefaultLocalBuildCacheServiceHandle(LocalBuildCacheService service, boolean pushEnabled) {
        this.service = service;
        this.pushEnabled = pushEnabled;
    }

    @Override
    public LocalBuildCacheService getService() {
        return service;
    }

    @Override
    public void load(BuildCacheKey key, Consumer<? super File> reader) {
        service.loadLocally(key, reader);
    }

    @Override
    public boolean canStore() {
        return pushEnabled;
    }

    @Override
    public void store(BuildCacheKey key, File file) {
        service.storeLocally(key, file);
    }

    @Override
    public void close() {
        service.close();
    }
}
