/*
 * Sends each JUnit Platform listener callback to a delegate chosen when a test plan starts. A
 * static slot shared by all instances holds the one claimed plan. The plan that claims it gets a
 * RecordingTestExecutionListener, and a plan starting while it is held gets a listener that does
 * nothing. Callbacks must fall between a plan's start and finish, because finish sets the delegate
 * to null.
 */
package com.torronix.maven.scan.extension.test.listener.junitplatform;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

public class JUnitPlatformTestListener implements TestExecutionListener {
    /**
     * The compare-and-set calls on this slot let only one plan at a time claim it, even across
     * threads.
     */
    private static final AtomicReference<TestPlan> activeTestPlan = new AtomicReference<TestPlan>();
    private static final TestExecutionListener noOpListener = new TestExecutionListener() {
    };

    private TestExecutionListener delegate;

    @Override
    public void testPlanExecutionStarted(TestPlan testPlan) {
        // Only the outermost test plan is recorded; nested launches get a no-op listener
        if (activeTestPlan.compareAndSet(null, testPlan)) {
            delegate = new RecordingTestExecutionListener();
        } else {
            delegate = noOpListener;
        }

        delegate.testPlanExecutionStarted(testPlan);
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        delegate.testPlanExecutionFinished(testPlan);
        delegate = null;
        // Clears the slot only when this plan holds it, so finishing an unclaimed plan leaves the
        // claiming plan's hold in place.
        activeTestPlan.compareAndSet(testPlan, null);
    }

    @Override
    public void dynamicTestRegistered(TestIdentifier testIdentifier) {
        delegate.dynamicTestRegistered(testIdentifier);
    }

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        delegate.executionSkipped(testIdentifier, reason);
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        delegate.executionStarted(testIdentifier);
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        delegate.executionFinished(testIdentifier, testExecutionResult);
    }

    @Override
    public void reportingEntryPublished(TestIdentifier testIdentifier, ReportEntry entry) {
        delegate.reportingEntryPublished(testIdentifier, entry);
    }
}
