package com.torronix.maven.core.cache.cacheability;

import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.common.buildcache.spi.CachingDisabledReasonCategory;

/**
 * Whether the session, or one of its caches, may cache at all. Enabled is the unspecified result:
 * a disabled session gives its reason to every goal execution.
 */
public class Cacheability {
    private static final Cacheability ENABLED = new Cacheability(CacheabilityResult.getUnspecified());

    private final CacheabilityResult result;

    private Cacheability(CacheabilityResult result) {
        this.result = result;
    }

    public static Cacheability enabled() {
        return ENABLED;
    }

    public static Cacheability localDisabled() {
        return new Cacheability(CacheabilityResult.localCacheDisabled());
    }

    public static Cacheability remoteDisabled() {
        return new Cacheability(CacheabilityResult.remoteCacheDisabled());
    }

    public static Cacheability noServerUrl() {
        return new Cacheability(CacheabilityResult.geServerNotConfigured());
    }

    public static Cacheability localAndRemoteDisabled() {
        return new Cacheability(CacheabilityResult.bothBuildCachesDisabled());
    }

    public static Cacheability noCleanGoal() {
        return new Cacheability(CacheabilityResult.nonCleanBuild());
    }

    public static Cacheability entitlementCheckFailed(String reason) {
        return new Cacheability(CacheabilityResult.unknownEntitlements(reason));
    }

    public static Cacheability localCacheNotEntitled() {
        return new Cacheability(CacheabilityResult.localCacheNotEntitled());
    }

    public static Cacheability remoteCacheNotEntitled() {
        return new Cacheability(CacheabilityResult.remoteCacheNotEntitled());
    }

    public static Cacheability offline() {
        return new Cacheability(CacheabilityResult.offlineBuild());
    }

    /**
     * No cache is left once the entitlement is applied.
     */
    public static Cacheability allCachesDisabled() {
        return new Cacheability(CacheabilityResult.mavenCachingNotEntitled());
    }

    public boolean isEnabled() {
        return result.isUnspecified();
    }

    public boolean isUnspecified() {
        return result.isUnspecified();
    }

    public CachingDisabledReasonCategory getCategory() {
        return result.getCategory();
    }

    public String getReason() {
        return result.getReason();
    }

    /**
     * The session's reason comes before the goal's own result.
     */
    public CacheabilityResult evaluate(CacheabilityResult goalCacheability) {
        return result.orElse(goalCacheability);
    }
}
