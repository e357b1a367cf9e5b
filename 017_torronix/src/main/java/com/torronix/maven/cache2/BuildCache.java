/*
 * Defines the per-session build cache that callers use to load a cached entry by key, to store an
 * entity's outputs with their fingerprints and execution time, and to release its resources when
 * closed.
 */
package com.torronix.maven.cache2;

import com.torronix.maven.cache.core.goal.Cacheability;

import java.io.Closeable;
import java.util.Map;

import org.shared.caching.BuildCacheKey;
import org.shared.caching.internal.CacheableEntity;
import org.shared.caching.internal.commands.BuildCacheCommandFactory;
import org.shared.util.fingerprint.FileCollectionFingerprint;

public interface BuildCache extends Closeable {

    Cacheability getCacheability();

    BuildCacheCommandFactory.LoadMetadata load(BuildCacheKey key, CacheableEntity entity);

    void store(BuildCacheKey cacheKey, CacheableEntity entity, Map<String, FileCollectionFingerprint> outputFingerprints, long executionTime);

    /**
     * This override declares no checked exception, unlike Closeable.close, so callers can close
     * the cache without handling IOException.
     */
    @Override
    void close();

}
