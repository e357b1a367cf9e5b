/*
 * Fills the context's execution spec from the mojo and its goal execution, then passes the context
 * on. In the chain built by GoalExecutor, it runs inside CacheabilityStep and before
 * SkipIfUpToDateStep, which reads the extracted spec.
 */
package com.torronix.maven.goal;

import com.torronix.maven.extraction.MojoExtractionService;
import com.torronix.maven.caching.disabled.MojoExecutionSpec;
import com.torronix.maven.common.logging.MavenLoggers;
import com.torronix.maven.common.logging.ScanLog;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class ExtractionStep implements GoalStep {
    private static final ScanLog LOG = MavenLoggers.getLogger(ExtractionStep.class);

    private final MojoExtractionService extractorChain;
    private final GoalStep delegate;

    ExtractionStep(MojoExtractionService extractorChain, GoalStep delegate) {
        this.extractorChain = extractorChain;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException {
        // Runtime extraction failures are logged and swallowed. The goal still runs, using the
        // default spec created by ExecutionContext.
        try {
            MojoExecutionSpec mojoProperties = extractorChain.extract(context.getMojo(), context.getExecution());
            // This runs only when extraction returns, so a failure keeps the constructor's default
            // spec.
            context.setProperties(mojoProperties);
        } catch (RuntimeException e) {
            LOG.warn("Could not extract goal execution properties.", e);
        }

        // This call sits outside the try, so exceptions from later steps or the mojo itself
        // propagate unchanged instead of being logged as extraction failures.
        delegate.execute(context);
    }
}
