/*
 * Pairs the cache key computed before a mojo runs with fingerprints of what already existed at
 * each output location, keyed by output property name. postExecute uses the latter to tell new
 * files from pre-existing ones.
 */
package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.CacheKey;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;

import java.util.Map;
import java.util.SortedMap;

import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

public class PreExecutionFingerprint {
    private final CacheKey cacheKey;
    private final SortedMap<String, CurrentFileCollectionFingerprint> preExistingOutputFingerprints;

    public PreExecutionFingerprint(CacheKey cacheKey, SortedMap<String, CurrentFileCollectionFingerprint> preExistingOutputFingerprints) {
        this.cacheKey = cacheKey;
        // Stored as an immutable sorted copy, so later changes to the caller's map do not reach
        // it.
        this.preExistingOutputFingerprints = ImmutableSortedMap.copyOf(preExistingOutputFingerprints);
    }

    public CacheKey getCacheKey() {
        return cacheKey;
    }

    public Map<String, CurrentFileCollectionFingerprint> getInputFileFingerprints() {
        // Input file fingerprints are not stored separately; they are read from the cache key.
        return cacheKey.getInputFileFingerprints();
    }

    public Map<String, CurrentFileCollectionFingerprint> getPreExistingOutputFingerprints() {
        return preExistingOutputFingerprints;
    }
}
