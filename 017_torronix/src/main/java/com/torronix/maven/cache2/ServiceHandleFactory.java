/*
 * Supplies the controller's service handles. Local services get the stock handle, and other
 * services are wrapped in EventingServiceHandle so that their goal-key operations emit events.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.events.BuildCacheEventDispatcher;

import javax.inject.Inject;

import org.shared.caching.BuildCacheService;
import org.shared.caching.internal.controller.service.BuildCacheServiceHandleFactory;
import org.shared.caching.internal.controller.service.BuildCacheServiceRole;
import org.shared.caching.internal.controller.service.DefaultLocalBuildCacheServiceHandle;
import org.shared.caching.internal.controller.service.LocalBuildCacheServiceHandle;
import org.shared.caching.internal.controller.service.NullRemoteBuildCacheServiceHandle;
import org.shared.caching.internal.controller.service.RemoteBuildCacheServiceHandle;
import org.shared.caching.local.internal.LocalBuildCacheService;

class ServiceHandleFactory implements BuildCacheServiceHandleFactory {

    private final BuildCacheEventDispatcher eventDispatcher;

    @Inject
    public ServiceHandleFactory(BuildCacheEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public LocalBuildCacheServiceHandle createLocalHandle(LocalBuildCacheService local, boolean writable) {
        // This handle emits no events; local events come from EventingLocalStorage, which wraps
        // the service itself.
        return new DefaultLocalBuildCacheServiceHandle(local, writable);
    }

    @Override
    public RemoteBuildCacheServiceHandle createRemoteHandle(BuildCacheService service, boolean writable, BuildCacheServiceRole serviceRole, boolean logStackTraces) {
        // A null service, which BuildCacheLifecycle passes when the remote cache is disabled,
        // yields the shared null handle instead of an eventing wrapper.
        if (service == null) {
            return NullRemoteBuildCacheServiceHandle.INSTANCE;
        } else {
            return new EventingServiceHandle(service, writable, serviceRole, logStackTraces, eventDispatcher);
        }
    }

}
