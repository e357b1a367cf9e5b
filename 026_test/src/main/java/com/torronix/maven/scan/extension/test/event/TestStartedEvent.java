/*
 * Records that a test started, passing its time and descriptor up to TestListenerEvent and keeping
 * its own final details: selection reason ordinal, test type, executor id, executor restriction
 * and assignment reason. Two factories cover two kinds of run. The Surefire one leaves the
 * selection ordinal and executor id null, while the test-accelerated one sets every field from its
 * arguments. Both go through one private constructor that checks restriction and assignment reason
 * against the test type, and copyWithExecutorId rebuilds an event through that same constructor.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestType;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorAssignmentReason;
import com.torronix.maven.scan.extension.test.event.testdistribution.TestExecutorRestriction;
import com.torronix.maven.scan.extension.test.listener.obfuscated.checks.Checks;

import java.util.Objects;

public final class TestStartedEvent extends TestListenerEvent {

    private static final long serialVersionUID = 1L;

    public static TestStartedEvent forSurefireTestExecution(
        long timestamp,
        TestDescriptor testDescriptor,
        TestType testType) {

        // Only CLASS tests get NONE and DEFAULT; every other type gets null for both, which is the
        // only combination the constructor's checks accept for a non-CLASS type.
        TestExecutorRestriction restriction = testType == TestType.CLASS ? TestExecutorRestriction.NONE : null;
        TestExecutorAssignmentReason reason = testType == TestType.CLASS ? TestExecutorAssignmentReason.DEFAULT : null;

        return new TestStartedEvent(
                timestamp,
                testDescriptor,
                null,
                testType,
                null,
                restriction,
                reason
        );
    }

    /**
     * Restriction and reason pass through as given, so a caller giving either one non-null for a
     * non-CLASS type fails the constructor's checkArgument.
     */
    public static TestStartedEvent forTestAcceleratedExecution(
        long timestamp,
        TestDescriptor testDescriptor,
        Integer testSelectionReasonOrdinal,
        TestType testType,
        long executorId,
        TestExecutorRestriction testExecutorRestriction,
        TestExecutorAssignmentReason testExecutorAssignmentReason) {

        return new TestStartedEvent(
                timestamp,
                testDescriptor,
                testSelectionReasonOrdinal,
                testType,
                executorId,
                testExecutorRestriction,
                testExecutorAssignmentReason
        );
    }

    public final Integer testSelectionReasonOrdinal;
    public final TestType testType;
    /**
     * Boxed so it can be null for Surefire events; the long argument of the other factory
     * autoboxes into it.
     */
    public final Long executorId;
    public final TestExecutorRestriction testExecutorRestriction;
    public final TestExecutorAssignmentReason testExecutorAssignmentReason;


    private TestStartedEvent(
        long timestamp,
        TestDescriptor testDescriptor,
        Integer testSelectionReasonOrdinal,
        TestType testType,
        Long executorId,
        TestExecutorRestriction testExecutorRestriction,
        TestExecutorAssignmentReason testExecutorAssignmentReason) {

        super(timestamp, testDescriptor);

        // The condition passes when the restriction is null or the type is CLASS, so only a
        // non-null restriction on a non-CLASS test is rejected, and a CLASS test may still carry
        // null.
        Checks.checkArgument(testExecutorRestriction == null || testType == TestType.CLASS,
          () -> "testExecutorRestriction must not be null if testType == TestType.CLASS");

        Checks.checkArgument(testExecutorAssignmentReason == null || testType == TestType.CLASS,
          () -> "testExecutorAssignmentReason must not be null if testType == TestType.CLASS");

        this.testSelectionReasonOrdinal = testSelectionReasonOrdinal;
        this.testType = testType;
        this.executorId = executorId;
        this.testExecutorRestriction = testExecutorRestriction;
        this.testExecutorAssignmentReason = testExecutorAssignmentReason;
    }


    /**
     * All fields are final, so this builds a new event that keeps the original eventTime and every
     * other field and replaces only executorId; the constructor checks pass exactly as they did
     * for this event.
     */
    public TestStartedEvent copyWithExecutorId(long executorId) {
        return new TestStartedEvent(
                this.eventTime,
                this.testDescriptor,
                this.testSelectionReasonOrdinal,
                this.testType,
                executorId,
                this.testExecutorRestriction,
                this.testExecutorAssignmentReason
        );
    }

    /**
     * Unboxes executorId; for an event from forSurefireTestExecution it is null, so requireNonNull
     * throws NullPointerException with a message that embeds this event's toString.
     */
    public long getRequiredExecutorId() {
        return Objects.requireNonNull(executorId, () -> "Missing required executor ID on " + this);
    }

    @Override
    public String toString() {
        // The restriction and reason appear under the labels testExecutorRequirement and
        // assignmentReason, not under their field names, so search logs for those labels.
        return "TestStartedEvent{" +
                "testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
                ", testType=" + testType +
                ", executorId=" + executorId +
                ", testExecutorRequirement=" + testExecutorRestriction +
                ", assignmentReason=" + testExecutorAssignmentReason +
                ", testDescriptor=" + testDescriptor +
                ", eventTime=" + eventTime +
                '}';
    }
}
