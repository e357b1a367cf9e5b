/*
 * Declares the build cache operations of one Maven session: loading and storing entries by
 * BuildCacheKey, reporting the session's cacheability, and closing without a checked IOException.
 */
package com.torronix.maven.cache.build;

import java.io.Closeable;
import java.io.File;
import java.util.Map;
import java.util.Set;

import com.torronix.maven.core.cache.cacheability.Cacheability;

import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.command.BuildCacheCommandFactory;
import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

/**
 * Build cache access for one Maven session.
 */
public interface BuildCacheSession extends Closeable {

    /**
     * The shown implementation returns the value given to its constructor unchanged.
     */
    Cacheability getCacheability();

    /**
     * The shown implementation builds a load command from its factory and returns the metadata its
     * controller produces.
     */
    BuildCacheCommandFactory.LoadMetadata load(BuildCacheKey key, CacheableEntity entity, Set<File> localState);

    /**
     * The fingerprints and executionTime pass unchanged into the store command factory.
     */
    void store(
        BuildCacheKey cacheKey,
        CacheableEntity entity,
        Map<String, CurrentFileCollectionFingerprint> outputFingerprints,
        long executionTime
    );

    /**
     * Redeclared without IOException so callers need no checked handling.
     */
    @Override
    void close();
}
