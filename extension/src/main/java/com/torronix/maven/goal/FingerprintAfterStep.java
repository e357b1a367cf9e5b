/*
 * Runs the inner steps, then fingerprints the goal's results with MojoFingerprinter against the
 * pre-execution fingerprint and stores them for CacheStep's store decision.
 */
package com.torronix.maven.goal;

import com.torronix.maven.fingerprint.MojoExecutionResult;
import com.torronix.maven.fingerprint.MojoFingerprinter;
import com.torronix.maven.fingerprint.PreExecutionFingerprint;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;

import java.util.Objects;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class FingerprintAfterStep implements GoalStep {
    private final MojoFingerprinter fingerprinter;
    private final GoalStep delegate;

    FingerprintAfterStep(MojoFingerprinter fingerprinter, GoalStep delegate) {
        this.fingerprinter = fingerprinter;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        // If the goal throws, no post-execution fingerprint is taken and the exception propagates.
        delegate.execute(context);

        MojoExecutionSpec properties = context.getProperties();
        // FingerprintStep must have run first, as GoalExecutor's chain ensures.
        PreExecutionFingerprint preExecutionFingerprint = Objects.requireNonNull(context.getPreExecutionFingerprint());
        // Same gate as CacheStep's load; when it fails the post-execution result stays null and
        // CacheStep's store check stops before reading it.
        if (properties.getCacheability().isUnspecified() && preExecutionFingerprint.getCacheKey().getCacheability().isUnspecified()) {
            MojoExecutionResult postExecutionMojoFingerprint = fingerprinter.postExecute(properties, preExecutionFingerprint);
            context.setPostExecutionFingerprint(postExecutionMojoFingerprint);
        }
    }
}
