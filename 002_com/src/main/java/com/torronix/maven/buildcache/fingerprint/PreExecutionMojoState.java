package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.buildcache.state.CacheKey;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedMap;

import java.util.Map;
import java.util.SortedMap;

import org.shared.core.fingerprint.FileCollectionFingerprint;
import org.shared.core.snapshot.FileSystemSnapshot;

/**
 * Cache key components and output snapshots that are collected before Mojo execution.
 * The pre-existing output snapshots are used to exclude overlapping outputs and to detect
 * modification of pre-existing files.
 */
public class PreExecutionMojoState {
    private final CacheKey cacheKey;
    private final ImmutableSortedMap<String, ? extends FileSystemSnapshot> preExistingOutputSnapshots;

    public PreExecutionMojoState(CacheKey cacheKey, SortedMap<String, ? extends FileSystemSnapshot> preExistingOutputSnapshots) {
        this.cacheKey = cacheKey;
        // Copied into an immutable map sorted by key, the same name order the snapshots were
        // collected in.
        this.preExistingOutputSnapshots = ImmutableSortedMap.copyOf(preExistingOutputSnapshots);
    }

    public CacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Output fingerprints come from the cache key, not from preExistingOutputSnapshots.
     */
    public Map<String, FileCollectionFingerprint> getOutputFingerprints() {
        return cacheKey.getOutputFingerprints();
    }

    public ImmutableSortedMap<String, ? extends FileSystemSnapshot> getPreExistingOutputSnapshots() {
        return preExistingOutputSnapshots;
    }
}
