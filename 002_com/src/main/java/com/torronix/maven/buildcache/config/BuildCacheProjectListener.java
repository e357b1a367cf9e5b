/*
 * Maven project listener whose only work happens just before each project's lifecycle runs, when
 * it hands that project and the current session to ProjectConfigurator.configure; the other three
 * callbacks are empty.
 */
package com.torronix.maven.buildcache.config;

import com.torronix.maven.common.configuration.ProjectConfigurator;

import org.apache.maven.execution.ProjectExecutionEvent;
import org.apache.maven.execution.ProjectExecutionListener;
import org.apache.maven.lifecycle.LifecycleExecutionException;

public class BuildCacheProjectListener implements ProjectExecutionListener {

    @Override
    public void beforeProjectExecution(ProjectExecutionEvent projectExecutionEvent) throws LifecycleExecutionException {
        // noop
    }

    @Override
    public void beforeProjectLifecycleExecution(ProjectExecutionEvent event) throws LifecycleExecutionException {
        // Runs for each project Maven builds, so configure is applied per project, using the
        // shared session for context.
        ProjectConfigurator.configure(event.getProject(), event.getSession());
    }

    @Override
    public void afterProjectExecutionSuccess(ProjectExecutionEvent projectExecutionEvent) throws LifecycleExecutionException {
        // noop
    }

    @Override
    public void afterProjectExecutionFailure(ProjectExecutionEvent projectExecutionEvent) {
        // noop
    }

}
