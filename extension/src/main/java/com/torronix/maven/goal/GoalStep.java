/*
 * A link in the goal chain acting on the shared per-goal context; in GoalExecutor each wraps the
 * next except TimingStep.
 */
package com.torronix.maven.goal;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

public interface GoalStep {
    void execute(ExecutionContext context) throws MojoExecutionException, MojoFailureException;
}
