package org.gradle.caching.internal.controller.service;

import org.gradle.caching.BuildCacheService;
import org.gradle.caching.local.internal.LocalBuildCacheService;

/**
 * The local and remote services of a session, each null when off, and whether each takes stores.
 */
public class BuildCacheServicesConfiguration {
    private final LocalBuildCacheService local;
    private final boolean localPush;
    private final BuildCacheService remote;
    private final boolean remotePush;

    public BuildCacheServicesConfiguration(LocalBuildCacheService local, boolean localPush, BuildCacheService remote, boolean remotePush) {
        this.local = local;
        this.localPush = localPush;
        this.remote = remote;
        this.remotePush = remotePush;
    }

    public LocalBuildCacheService getLocal() {
        return local;
    }

    public boolean isLocalPush() {
        return localPush;
    }

    public BuildCacheService getRemote() {
        return remote;
    }

    public boolean isRemotePush() {
        return remotePush;
    }
}
