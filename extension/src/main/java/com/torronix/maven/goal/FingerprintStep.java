/*
 * Computes the pre-execution fingerprint, including the cache key, from the goal's spec and stores
 * it before running the inner steps, which require it to be non-null.
 */
package com.torronix.maven.goal;

import com.torronix.maven.fingerprint.MojoFingerprinter;
import com.torronix.maven.fingerprint.PreExecutionFingerprint;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class FingerprintStep implements GoalStep {
    private final MojoFingerprinter fingerprinter;
    private final GoalStep delegate;

    FingerprintStep(MojoFingerprinter fingerprinter, GoalStep delegate) {
        this.fingerprinter = fingerprinter;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        MojoExecutionSpec properties = context.getProperties();
        // Runs for every goal that gets here, cacheable or not; a failure here stops the chain
        // before the mojo runs.
        PreExecutionFingerprint preExecutionFingerprint = fingerprinter.fingerprint(properties);
        context.setPreExecutionFingerprint(preExecutionFingerprint);

        delegate.execute(context);
    }
}
