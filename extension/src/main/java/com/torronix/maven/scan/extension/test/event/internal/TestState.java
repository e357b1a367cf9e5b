package com.torronix.maven.scan.extension.test.event.internal;

/**
 * Final state of a test as the listener saw it; TestFinishedEvent.with turns it into a TestResult.
 */
public final class TestState {

    private final TestResult.ResultType resultType;
    private final Throwable failure;

    public TestState(TestResult.ResultType resultType, Throwable failure) {
        this.resultType = resultType;
        this.failure = failure;
    }

    public TestResult.ResultType getResultType() {
        return resultType;
    }

    public Throwable getFailure() {
        return failure;
    }
}
