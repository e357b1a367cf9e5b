/*
 * A service handle that reports loads and stores of goal cache keys as build cache events while
 * the base remote handle does the actual transfer. Each event's location is REMOTE for the remote
 * role and LOCAL for any other role. Results are read from the load or store target after the base
 * method returns, so they show whether data actually moved.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;
import com.torronix.maven.cache.core.goal.GoalCacheKey;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLoadDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLoadResult;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheLocation;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheStoreDescriptor;
import com.torronix.maven.common.operation.buildcache.event.BuildCacheStoreResult;

import java.util.Objects;

import org.shared.caching.BuildCacheKey;
import org.shared.caching.BuildCacheService;
import org.shared.caching.internal.controller.service.BaseRemoteBuildCacheServiceHandle;
import org.shared.caching.internal.controller.service.BuildCacheServiceRole;
import org.shared.caching.internal.controller.service.LoadTarget;
import org.shared.caching.internal.controller.service.StoreTarget;

class EventingServiceHandle extends BaseRemoteBuildCacheServiceHandle {

    private final BuildCacheEventDispatcher eventDispatcher;
    private final BuildCacheLocation cacheLocation;

    EventingServiceHandle(BuildCacheService service, boolean writable, BuildCacheServiceRole serviceRole, boolean logStackTraces, BuildCacheEventDispatcher eventDispatcher) {
        super(service, writable, serviceRole, logStackTraces);

        this.eventDispatcher = eventDispatcher;
        // Any role other than REMOTE is reported as LOCAL.
        this.cacheLocation = serviceRole == BuildCacheServiceRole.REMOTE ? BuildCacheLocation.REMOTE : BuildCacheLocation.LOCAL;
    }

    @Override
    protected void loadInner(String logMsg, BuildCacheKey cacheKey, LoadTarget loadTarget) {
        if (cacheKey instanceof GoalCacheKey) {
            GoalCacheKey goalCacheKey = (GoalCacheKey) cacheKey;
            BuildCacheLoadDescriptor descripor = new BuildCacheLoadDescriptor(cacheLocation, goalCacheKey.getGoalExecution(), Objects.requireNonNull(goalCacheKey.getHash()));
            eventDispatcher.run(descripor, context -> {
                // The base load runs inside the event. isLoaded and getLoadedSize are read only
                // after it returns, so a miss reports not loaded.
                EventingServiceHandle.super.loadInner(logMsg, cacheKey, loadTarget);
                context.setResult(new BuildCacheLoadResult(
                        loadTarget.isLoaded(),
                        loadTarget.getLoadedSize()
                ));
            });
        } else {
            // Keys that are not goal keys skip events entirely.
            super.loadInner(logMsg, cacheKey, loadTarget);
        }
    }

    @Override
    protected void storeInner(String logMsg, BuildCacheKey cacheKey, StoreTarget storeTarget) {
        if (cacheKey instanceof GoalCacheKey) {
            GoalCacheKey goalCacheKey = (GoalCacheKey) cacheKey;
            // The size is read from the target before the base store runs. Stored comes from the
            // target afterwards, so a refused or failed upload reports false.
            BuildCacheStoreDescriptor descripor = new BuildCacheStoreDescriptor(cacheLocation, goalCacheKey.getGoalExecution(), Objects.requireNonNull(goalCacheKey.getHash()), storeTarget.getSize());
            eventDispatcher.run(descripor, context -> {
                EventingServiceHandle.super.storeInner(logMsg, cacheKey, storeTarget);
                context.setResult(new BuildCacheStoreResult(storeTarget.isStored()));
            });
        } else {
            super.storeInner(logMsg, cacheKey, storeTarget);
        }
    }
}
