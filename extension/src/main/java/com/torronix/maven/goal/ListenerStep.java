/*
 * Surrounds the inner steps with beforeMojo and afterMojo calls on every MojoListener, in list
 * order.
 */
package com.torronix.maven.goal;

import com.torronix.maven.common.mojo.MojoListener;

import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

class ListenerStep implements GoalStep {
    private final List<MojoListener> listeners;
    private final GoalStep delegate;

    ListenerStep(List<MojoListener> listeners, GoalStep delegate) {
        this.listeners = listeners;
        this.delegate = delegate;
    }

    @Override
    public void execute(ExecutionContext context) throws MojoFailureException, MojoExecutionException {
        try {
            // If a beforeMojo throws, later listeners and the mojo are skipped, but finally still
            // calls afterMojo on all listeners.
            listeners.forEach(l -> l.beforeMojo(context.getMojo(), context.getExecution()));
            delegate.execute(context);
        } finally {
            // An exception from afterMojo replaces any exception from the mojo and skips the
            // remaining listeners.
            listeners.forEach(l -> l.afterMojo(context.getMojo(), context.getExecution()));
        }
    }
}
