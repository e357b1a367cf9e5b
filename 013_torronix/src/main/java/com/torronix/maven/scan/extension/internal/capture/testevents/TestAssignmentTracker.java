package com.torronix.maven.scan.extension.internal.capture.testevents;

import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestId;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.TestInfo;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.nullability.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks whether tests have been retried or rescheduled on another agent.
 *
 * <p>
 *     The tracker gets notified about rescheduled tests, and should be able to
 *     report why a test has been retried or rescheduled. It keeps track
 *     of the test ids, so it can report that a test has been retried when the same test is seen again.
 * </p>
 */
class TestAssignmentTracker {

    /**
     * Ids reported as rescheduled but not yet consumed; each is consumed by the next class-level
     * start with that id.
     */
    private final Set<TestId> rescheduledTests = new HashSet<>();
    private final Set<TestId> seenTests = new HashSet<>();

    /**
     * Adds a list of rescheduled tests.
     *
     * <p>
     *     After this call, the next class-level test resolved from {@link #resolveAssignmentReason(TestId, TestInfo)} with
     *     the same ID will be resolved as {@link TestExecutorAssignmentReason#CONNECTION_TO_AGENT_LOST}.
     * </p>
     * @param rescheduledTests a list of test IDs for tests that have been rescheduled
     */
    public void addRescheduledTests(Collection<TestId> rescheduledTests) {
        this.rescheduledTests.addAll(rescheduledTests);
    }

    /**
     * Given the id and info of the current test, resolve the reason why the test runs on this executor.
     * @param testId the id of the running test
     * @param testInfo information about the running test; only class-level tests get a reason
     * @return the reason why this test has been assigned this agent, or null if the test is not a class
     */
    @Nullable
    public TestExecutorAssignmentReason resolveAssignmentReason(TestId testId, TestInfo testInfo) {
        // Order matters: a pending reschedule wins over a retry and is consumed, so a later start
        // of the same class counts as a retry. The reschedule branch does not add the id to
        // seenTests.
        if (testInfo.getType() != TestInfo.Type.CLASS) {
            return null;
        } else if (rescheduledTests.remove(testId)) {
            return TestExecutorAssignmentReason.CONNECTION_TO_AGENT_LOST;
        } else if (!seenTests.add(testId)) {
            return TestExecutorAssignmentReason.CONTAINER_RETRIED;
        } else {
            return TestExecutorAssignmentReason.DEFAULT;
        }
    }
}
