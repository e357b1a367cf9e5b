/*
 * Immutable result of snapshotting a goal execution's outputs: the post-execution snapshots keyed
 * by output property name, paired with the verdict on whether the result may be cached.
 */
package com.torronix.maven.buildcache.fingerprint;

import com.torronix.maven.buildcache.state.CacheabilityVerdict;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.shared.core.snapshot.FileSystemSnapshot;

public class ExecutionOutputs {

    private final ImmutableMap<String, ? extends FileSystemSnapshot> outputSnapshots;
    private final CacheabilityVerdict cacheability;

    public ExecutionOutputs(Map<String, ? extends FileSystemSnapshot> outputSnapshots, CacheabilityVerdict cacheability) {
        // Copied into an immutable map so later changes to the caller's map cannot alter the
        // stored outputs.
        this.outputSnapshots = ImmutableMap.copyOf(outputSnapshots);
        this.cacheability = cacheability;
    }

    public ImmutableMap<String, ? extends FileSystemSnapshot> getOutputSnapshots() {
        return outputSnapshots;
    }

    public CacheabilityVerdict getCacheability() {
        return cacheability;
    }
}
