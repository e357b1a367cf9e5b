package org.gradle.caching.internal.controller.service;

import org.gradle.caching.BuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;

public interface BuildCacheServiceHandleFactory {
    LocalBuildCacheServiceHandle toHandle(LocalBuildCacheService local, boolean push);

    BuildCacheServiceHandle toHandle(BuildCacheService service, boolean push, BuildCacheServiceRole role, boolean logStackTraces);
}
