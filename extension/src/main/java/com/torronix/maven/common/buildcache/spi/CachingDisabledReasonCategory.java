package com.torronix.maven.common.buildcache.spi;

/**
 * The category of the disabled reason for the build cache.
 */
public enum CachingDisabledReasonCategory {
    /**
     * Any non-null value marks caching disabled; the configuration classes treat only null as
     * enabled.
     */
    NON_CLEAN_BUILD,
    NO_GE_SERVER_CONFIGURED,
    OFFLINE_BUILD,
    UNKNOWN_ENTITLEMENTS,
    UNKNOWN,
    BUILD_CACHE_DISABLED_BY_USER,
    NOT_ENTITLED,
    GOAL_NOT_SUPPORTED,
    GOAL_EXECUTION_MARKED_NON_CACHEABLE
}
