package com.torronix.maven.scan.extension.lifecycle;

import com.torronix.maven.common.mojo.ExecutionContext;
import com.torronix.maven.scan.extension.testevents.TestCapturer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.maven.execution.MojoExecutionEvent;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.plugin.MojoExecution;

/**
 * Hands Maven's mojo executions to the test capture, around each mojo. The capture keys its state by the
 * ExecutionContext instance, so the one made before a mojo is kept for the call after it.
 */
@Singleton
public final class MojoEventListener implements MojoExecutionListener {

    private final TestCapturer testCapturer;
    private final Map<MojoExecution, ExecutionContext> contexts = new ConcurrentHashMap<>();

    @Inject
    public MojoEventListener(TestCapturer testCapturer) {
        this.testCapturer = testCapturer;
    }

    @Override
    public void beforeMojoExecution(MojoExecutionEvent event) {
        ExecutionContext context = ExecutionContext.create(event.getProject(), event.getExecution(), event.getSession());
        contexts.put(event.getExecution(), context);
        testCapturer.beforeMojo(event.getMojo(), context);
    }

    @Override
    public void afterMojoExecutionSuccess(MojoExecutionEvent event) {
        afterMojo(event);
    }

    @Override
    public void afterExecutionFailure(MojoExecutionEvent event) {
        afterMojo(event);
    }

    private void afterMojo(MojoExecutionEvent event) {
        ExecutionContext context = contexts.remove(event.getExecution());
        if (context != null) {
            testCapturer.afterMojo(event.getMojo(), context);
        }
    }
}
