/*
 * Project-scoped entry point that runs one mojo through a fixed chain of wrapping GoalSteps.
 * Outermost first: event reporting, cacheability recording, extraction, skip check, pre-execution
 * fingerprint, cache load or run, post-execution fingerprint, mojo listeners, and the timed mojo
 * run.
 */
package com.torronix.maven.goal;

import com.torronix.maven.cache.build.BuildCacheSession;
import com.torronix.maven.events.ChangeDispatcher;
import com.torronix.maven.events.EventDispatcher;
import com.torronix.maven.extraction.MojoExtractionService;
import com.torronix.maven.fingerprint.MojoFingerprinter;
import com.torronix.maven.common.mojo.MojoListener;
import com.torronix.maven.common.inject.ProjectScoped;

import java.util.List;

import javax.inject.Inject;

import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

@ProjectScoped
public class GoalExecutor {

    private final GoalStep chain;

    @Inject
    public GoalExecutor(BuildCacheSession cache,
                        MojoExtractionService extractorChain,
                        MojoFingerprinter mojoFingerprinter,
                        ChangeDispatcher changeDispatcher,
                        EventDispatcher eventDispatcher,
                        List<MojoListener> goalExecutionListeners) {
        // These steps can be configured into a chain using the Decorator pattern
        this.chain = new EventReportingStep(
            eventDispatcher,
            new CacheabilityStep(
                cache,
                new ExtractionStep(
                    extractorChain,
                    new SkipIfUpToDateStep(
                        new FingerprintStep(
                            mojoFingerprinter,
                            new CacheStep(
                                cache,
                                changeDispatcher,
                                new FingerprintAfterStep(
                                    mojoFingerprinter,
                                    new ListenerStep(
                                        goalExecutionListeners,
                                        new TimingStep(changeDispatcher)))))))));
    }

    public void execute(Mojo mojo, com.torronix.maven.common.mojo.ExecutionContext goalExecution) throws MojoFailureException, MojoExecutionException {
        // A new context per call, so nothing carries over between goals.
        chain.execute(new ExecutionContext(mojo, goalExecution));
    }
}
