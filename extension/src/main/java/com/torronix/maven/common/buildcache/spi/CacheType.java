package com.torronix.maven.common.buildcache.spi;

/**
 * The type of the cache.
 */
public enum CacheType {
    /**
     * Selects which cache a LoadOperation or PublishOperation targets.
     */
    LOCAL, REMOTE
}
