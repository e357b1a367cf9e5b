package com.torronix.maven.scan.extension.lifecycle;

import javax.inject.Singleton;

import org.apache.maven.execution.MojoExecutionEvent;
import org.apache.maven.execution.MojoExecutionListener;

/**
 * Maven's mojo execution hook of the build scan. The build scan takes nothing from it: goal ids, fork parents and
 * outcomes come from the ExecutionEvents the event spy receives (MojoExecutionEventHandler), and the test capture is
 * a MojoListener the goal pipeline calls around the real mojo (ListenerStep), where this hook only sees the pipeline's
 * proxy.
 */
@Singleton
public final class MojoEventListener implements MojoExecutionListener {

    @Override
    public void beforeMojoExecution(MojoExecutionEvent event) {
    }

    @Override
    public void afterMojoExecutionSuccess(MojoExecutionEvent event) {
    }

    @Override
    public void afterExecutionFailure(MojoExecutionEvent event) {
    }
}
