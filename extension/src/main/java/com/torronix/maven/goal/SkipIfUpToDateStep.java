/*
 * Ends the chain for goals whose spec is marked skipped, so no fingerprinting, caching, listeners
 * or mojo run, and getOutcome reports SKIPPED.
 */
package com.torronix.maven.goal;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class SkipIfUpToDateStep implements GoalStep {
    private GoalStep delegate;

    SkipIfUpToDateStep(GoalStep delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        if (!context.getProperties().isSkipped()) {
            delegate.execute(context);
        }
    }
}
