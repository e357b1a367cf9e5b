/*
 * Mutable per-goal state passed down the GoalStep chain: each step reads what earlier steps set
 * and writes what later ones need. The mojo and execution are fixed; spec, fingerprints,
 * cacheability, origin metadata and execution time are filled in as steps run and may still be
 * default or null when the chain stops early. GoalExecutor creates a fresh one for each goal, and
 * it has no synchronization.
 */
package com.torronix.maven.goal;

import com.torronix.maven.fingerprint.MojoExecutionResult;
import com.torronix.maven.fingerprint.PreExecutionFingerprint;
import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.buildcache.spi.ExecutionOutcome;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableSortedSet;
import com.torronix.maven.extension.internal.dep.com.google.common.util.concurrent.Runnables;

import org.apache.maven.plugin.Mojo;
import org.gradle.caching.internal.origin.OriginMetadata;

class ExecutionContext {
    private final Mojo mojo;
    private final com.torronix.maven.common.mojo.ExecutionContext execution;

    private CacheabilityResult cacheability;
    private MojoExecutionSpec properties;
    private PreExecutionFingerprint preExecutionFingerprint;
    /**
     * Set by FingerprintAfterStep after a real run or by CacheStep from loaded snapshots.
     */
    private MojoExecutionResult postExecutionFingerprint;
    private OriginMetadata originMetadata;
    /**
     * Boxed so null means no time was recorded, as after a cache load or a skip.
     */
    private Long executionTime;

    ExecutionContext(Mojo mojo, com.torronix.maven.common.mojo.ExecutionContext execution) {
        this.mojo = mojo;
        this.execution = execution;

        // Default until CacheabilityStep records a result, so reporting sees unexpectedError
        // rather than null if that never happens.
        this.cacheability = CacheabilityResult.unexpectedError();
        // Placeholder spec from the execution and mojo class, with a false flag, five empty sets,
        // a do-nothing onLoad and an empty map, so getProperties works before a real spec is set.
        this.properties = new MojoExecutionSpec(
            execution, mojo.getClass(),
            false, ImmutableSortedSet.of(), ImmutableSortedSet.of(), ImmutableSortedSet.of(), ImmutableSortedSet.of(), ImmutableSortedSet.of(), Runnables.doNothing(),
            cacheability, ImmutableMap.of());
    }

    public Mojo getMojo() {
        return mojo;
    }

    public com.torronix.maven.common.mojo.ExecutionContext getExecution() {
        return execution;
    }

    public void setProperties(MojoExecutionSpec properties) {
        this.properties = properties;
    }

    public MojoExecutionSpec getProperties() {
        return properties;
    }

    public void setPreExecutionFingerprint(PreExecutionFingerprint preExecutionFingerprint) {
        this.preExecutionFingerprint = preExecutionFingerprint;
    }

    public PreExecutionFingerprint getPreExecutionFingerprint() {
        return preExecutionFingerprint;
    }

    public void setPostExecutionFingerprint(MojoExecutionResult postExecutionFingerprint) {
        this.postExecutionFingerprint = postExecutionFingerprint;
    }

    public MojoExecutionResult getPostExecutionFingerprint() {
        return postExecutionFingerprint;
    }

    public void setCacheability(CacheabilityResult cacheability) {
        this.cacheability = cacheability;
    }

    public CacheabilityResult getCacheability() {
        return cacheability;
    }

    public void setOriginMetadata(OriginMetadata originMetadata) {
        this.originMetadata = originMetadata;
    }

    public OriginMetadata getOriginMetadata() {
        return originMetadata;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public ExecutionOutcome getOutcome() {
        // Skipped wins over a cache load; otherwise origin metadata, set by CacheStep on a hit,
        // means FROM_CACHE, and anything else is EXECUTED, even a goal that threw.
        return getProperties().isSkipped()
            ? ExecutionOutcome.SKIPPED
            : originMetadata != null ? ExecutionOutcome.FROM_CACHE : ExecutionOutcome.EXECUTED;
    }

}
