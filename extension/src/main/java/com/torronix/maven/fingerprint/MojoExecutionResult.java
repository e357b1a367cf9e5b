/*
 * Holds what is known after a mojo ran: the fingerprint taken before execution, the output
 * fingerprints keyed by output property name, and whether the execution may be cached.
 */
package com.torronix.maven.fingerprint;

import com.torronix.maven.caching.disabled.CacheabilityResult;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.gradle.internal.fingerprint.CurrentFileCollectionFingerprint;

public class MojoExecutionResult {
    private final PreExecutionFingerprint preExecutionFingerprint;
    /**
     * After postExecute, these cover only locations that did not exist before the goal ran.
     */
    private final ImmutableMap<String, CurrentFileCollectionFingerprint> outputFingerprints;
    private final CacheabilityResult cacheability;

    public MojoExecutionResult(PreExecutionFingerprint preExecutionMojoFingerprint, Map<String, CurrentFileCollectionFingerprint> outputFingerprints, CacheabilityResult cacheability) {
        this.preExecutionFingerprint = preExecutionMojoFingerprint;
        // ImmutableMap.copyOf copies the entries, so later changes to the caller's map do not
        // reach this result.
        this.outputFingerprints = ImmutableMap.copyOf(outputFingerprints);
        this.cacheability = cacheability;
    }

    public ImmutableMap<String, CurrentFileCollectionFingerprint> getOutputFingerprints() {
        return outputFingerprints;
    }

    public PreExecutionFingerprint getPreExecutionFingerprint() {
        return preExecutionFingerprint;
    }

    public CacheabilityResult getCacheability() {
        return cacheability;
    }
}
