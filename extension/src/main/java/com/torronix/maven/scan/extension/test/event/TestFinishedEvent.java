/*
 * Event for the end of one test, carrying the end time, the test's descriptor and its result. init
 * makes a placeholder whose result type and failure are both null, skipped marks the test skipped
 * with no failure, and with copies the event with a result taken from a TestState.
 */
package com.torronix.maven.scan.extension.test.event;

import com.torronix.maven.scan.extension.test.event.internal.DefaultTestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestDescriptor;
import com.torronix.maven.scan.extension.test.event.internal.TestResult;
import com.torronix.maven.scan.extension.test.event.internal.TestState;
import com.torronix.maven.scan.extension.test.event.internal.ThrowableConverter;

public final class TestFinishedEvent extends TestListenerEvent {

    private static final long serialVersionUID = 1L;

    public final TestResult testResult;

    private TestFinishedEvent(long endTime, TestDescriptor testDescriptor, TestResult testResult) {
        super(endTime, testDescriptor);
        this.testResult = testResult;
    }

    public static TestFinishedEvent init(long endTime, TestDescriptor testDescriptor) {
        return new TestFinishedEvent(endTime, testDescriptor, new DefaultTestResult(null, null));
    }

    public static TestFinishedEvent skipped(long endTime, TestDescriptor testDescriptor) {
        return new TestFinishedEvent(endTime, testDescriptor, new DefaultTestResult(TestResult.ResultType.SKIPPED, null));
    }

    /**
     * Returns a new event and leaves this one unchanged, keeping its time and descriptor; the
     * failure Throwable is converted to TestExceptionData, and a null failure stays null.
     */
    public TestFinishedEvent with(TestState testState) {
        return new TestFinishedEvent(eventTime, testDescriptor, new DefaultTestResult(testState.getResultType(), ThrowableConverter.convert(testState.getFailure())));
    }

}
