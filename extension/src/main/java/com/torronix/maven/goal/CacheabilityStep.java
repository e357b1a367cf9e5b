/*
 * Records the final cacheability on the context once the inner steps finish, whether they returned
 * or threw. It starts from the session's evaluation of the spec's cacheability and combines it
 * through orElse with the cache key's and then the post-execution result's cacheability, each only
 * when that was set.
 */
package com.torronix.maven.goal;

import com.torronix.maven.cache.build.BuildCacheSession;
import com.torronix.maven.fingerprint.MojoExecutionResult;
import com.torronix.maven.fingerprint.PreExecutionFingerprint;
import com.torronix.maven.caching.disabled.CacheabilityResult;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class CacheabilityStep implements GoalStep {
    private final BuildCacheSession cache;
    private GoalStep delegate;

    CacheabilityStep(BuildCacheSession cache, GoalStep delegate) {
        this.cache = cache;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        try {
            delegate.execute(context);
        } finally {
            // In finally so EventReportingStep reads a computed value even on failure, not the
            // unexpectedError default.
            CacheabilityResult cacheability = cache.getCacheability().evaluate(context.getProperties().getCacheability());

            PreExecutionFingerprint preExecutionMojoFingerprint = context.getPreExecutionFingerprint();
            // Null when the chain stopped before FingerprintStep, as for a skipped goal.
            if (preExecutionMojoFingerprint != null) {
                cacheability = cacheability.orElse(preExecutionMojoFingerprint.getCacheKey().getCacheability());
            }

            MojoExecutionResult postExecutionFingerprint = context.getPostExecutionFingerprint();
            if (postExecutionFingerprint != null) {
                cacheability = cacheability.orElse(postExecutionFingerprint.getCacheability());
            }

            context.setCacheability(cacheability);
        }
    }
}
