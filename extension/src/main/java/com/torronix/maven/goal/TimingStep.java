/*
 * Innermost step: notifies change listeners, runs the mojo and records its elapsed time on the
 * context for CacheStep's store.
 */
package com.torronix.maven.goal;

import com.torronix.maven.events.ChangeDispatcher;
import com.torronix.maven.extension.internal.dep.com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class TimingStep implements GoalStep {
    private final ChangeDispatcher changeDispatcher;

    TimingStep(ChangeDispatcher changeDispatcher) {
        this.changeDispatcher = changeDispatcher;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoFailureException, MojoExecutionException {
        changeDispatcher.notifyBeforeExecution();

        Stopwatch timer = Stopwatch.createStarted();
        context.getMojo().execute();
        // Truncated to whole milliseconds, so 1.9 ms becomes 1; not reached if the mojo throws,
        // leaving the time null.
        long executionTime = timer.elapsed(TimeUnit.MILLISECONDS);
        context.setExecutionTime(executionTime);
    }
}
