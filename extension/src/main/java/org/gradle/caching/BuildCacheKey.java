package org.gradle.caching;

/**
 * The key a cache entry is stored under.
 */
public interface BuildCacheKey {
    /**
     * The key as hex, used to name the entry in a cache.
     */
    String getHashCode();

    String getDisplayName();
}
