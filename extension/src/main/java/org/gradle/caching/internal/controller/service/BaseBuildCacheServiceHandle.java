package org.gradle.caching.internal.controller.service;

import java.io.IOException;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs loads and stores through a service. The first failure is logged as a warning and disables
 * the handle for the rest of the session, so a broken cache does not fail the build.
 */
public class BaseBuildCacheServiceHandle implements BuildCacheServiceHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseBuildCacheServiceHandle.class);

    private final BuildCacheService service;
    private final boolean pushEnabled;
    private final BuildCacheServiceRole role;
    private final boolean logStackTraces;
    private boolean disabled;

    public BaseBuildCacheServiceHandle(BuildCacheService service, boolean push, BuildCacheServiceRole role, boolean logStackTraces) {
        this.service = service;
        this.pushEnabled = push;
        this.role = role;
        this.logStackTraces = logStackTraces;
    }

    @Override
    public boolean canLoad() {
        return !disabled;
    }

    @Override
    public final void load(BuildCacheKey key, LoadTarget target) {
        String description = "Load entry " + key.getDisplayName() + " from " + role.getDisplayName() + " build cache";
        try {
            loadInner(description, key, target);
        } catch (Exception e) {
            failure("load", "from", key, e);
        }
    }

    protected void loadInner(String description, BuildCacheKey key, LoadTarget target) {
        LOGGER.debug(description);
        service.load(key, target);
    }

    @Override
    public boolean canStore() {
        return pushEnabled && !disabled;
    }

    @Override
    public final void store(BuildCacheKey key, StoreTarget target) {
        String description = "Store entry " + key.getDisplayName() + " in " + role.getDisplayName() + " build cache";
        try {
            storeInner(description, key, target);
        } catch (Exception e) {
            failure("store", "in", key, e);
        }
    }

    protected void storeInner(String description, BuildCacheKey key, StoreTarget target) {
        LOGGER.debug(description);
        service.store(key, target);
    }

    private void failure(String verb, String preposition, BuildCacheKey key, Throwable failure) {
        disabled = true;
        String message = String.format("Could not %s entry %s %s %s build cache", verb, key.getDisplayName(), preposition, role.getDisplayName());
        if (logStackTraces) {
            LOGGER.warn(message, failure);
        } else {
            LOGGER.warn(message + ": " + failure.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            service.close();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Error closing " + role.getDisplayName() + " build cache: " + e.getMessage());
        }
    }
}
