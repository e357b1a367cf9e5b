/*
 * Wraps a Gradle build cache service handle so that each load or store for a goal cache key is
 * reported to the event dispatcher as an operation with its outcome. Keys of any other type bypass
 * tracing and go straight to the base handle. The origin tag is fixed at construction from the
 * service role.
 */
package com.torronix.maven.cache.build;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.common.buildcache.spi.CacheType;
import com.torronix.maven.common.buildcache.spi.LoadOperation;
import com.torronix.maven.common.buildcache.spi.LoadResult;
import com.torronix.maven.common.buildcache.spi.PublishOperation;
import com.torronix.maven.common.buildcache.spi.PublishResult;

import java.util.Objects;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.controller.service.BaseBuildCacheServiceHandle;
import org.gradle.caching.internal.controller.service.BuildCacheServiceRole;
import org.gradle.caching.internal.controller.service.LoadTarget;
import org.gradle.caching.internal.controller.service.StoreTarget;

class TracingServiceHandle extends BaseBuildCacheServiceHandle {

    private final EventDispatcher eventDispatcher;
    private final CacheType origin;

    TracingServiceHandle(BuildCacheService service, boolean push, BuildCacheServiceRole role, boolean logStackTraces, EventDispatcher eventDispatcher) {
        super(service, push, role, logStackTraces);
        this.eventDispatcher = eventDispatcher;
        // Any role other than REMOTE is tagged as LOCAL.
        this.origin = role == BuildCacheServiceRole.REMOTE ? CacheType.REMOTE : CacheType.LOCAL;
    }

    @Override
    protected void loadInner(String description, BuildCacheKey key, LoadTarget target) {
        // Only CacheKey keys carry the goal execution and hash bytes that the operation needs.
        if (key instanceof CacheKey) {
            CacheKey goalCacheKey = (CacheKey) key;
            LoadOperation descriptor = new LoadOperation(
                origin,
                goalCacheKey.getGoalExecution(),
                Objects.requireNonNull(goalCacheKey.getHashBytes())
            );

            // The real load runs inside the dispatcher's execute so the operation wraps it;
            // whether anything loaded, and its size, is recorded only after the base load returns.
            eventDispatcher.execute(descriptor, context -> {
                super.loadInner(description, key, target);
                context.set(new LoadResult(target.isLoaded(), target.getLoadedSize()));
            });
        } else {
            super.loadInner(description, key, target);
        }
    }

    @Override
    protected void storeInner(String description, BuildCacheKey key, StoreTarget target) {
        if (key instanceof CacheKey) {
            CacheKey goalCacheKey = (CacheKey) key;
            // The size is read from the target before the store runs.
            PublishOperation descriptor = new PublishOperation(
                origin,
                goalCacheKey.getGoalExecution(),
                Objects.requireNonNull(goalCacheKey.getHashBytes()),
                target.getSize()
            );
            // As with loads, the stored flag is recorded only after the base store returns.
            eventDispatcher.execute(descriptor, context -> {
                super.storeInner(description, key, target);
                context.set(new PublishResult(target.isStored()));
            });
        } else {
            super.storeInner(description, key, target);
        }
    }
}
