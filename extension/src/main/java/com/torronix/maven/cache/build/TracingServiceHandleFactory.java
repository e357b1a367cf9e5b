/*
 * Creates the service handles the build cache controller uses. Local services get Gradle's plain
 * local handle, and other services get a TracingServiceHandle that reports through the event
 * dispatcher.
 */
package com.torronix.maven.cache.build;

import com.torronix.maven.events.EventDispatcher;

import javax.inject.Inject;

import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.gradle.caching.internal.controller.service.BuildCacheServiceRole;
import org.gradle.caching.internal.controller.service.DefaultLocalBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.LocalBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.NullBuildCacheServiceHandle;
import org.gradle.caching.local.internal.LocalBuildCacheService;

class TracingServiceHandleFactory implements BuildCacheServiceHandleFactory {

    private final EventDispatcher eventDispatcher;

    @Inject
    public TracingServiceHandleFactory(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public LocalBuildCacheServiceHandle toHandle(LocalBuildCacheService local, boolean push) {
        // Local handles are not traced here.
        return new DefaultLocalBuildCacheServiceHandle(local, push);
    }

    @Override
    public BuildCacheServiceHandle toHandle(BuildCacheService service, boolean push, BuildCacheServiceRole role, boolean logStackTraces) {
        if (service == null) {
            // A null service, as the session provider supplies when the remote cacheability is
            // specified, gets the shared null handle instead of a traced one.
            return NullBuildCacheServiceHandle.INSTANCE;
        } else {
            return new TracingServiceHandle(service, push, role, logStackTraces, eventDispatcher);
        }
    }
}
