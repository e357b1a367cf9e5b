/*
 * Immutable TestResult pairing a result type with converted failure data; either may be null, as
 * TestFinishedEvent.init passes both as null.
 */
package com.torronix.maven.scan.extension.test.event.internal;

public final class DefaultTestResult implements TestResult {

    private final ResultType resultType;
    private final TestExceptionData failure;

    public DefaultTestResult(ResultType resultType, TestExceptionData failure) {
        this.resultType = resultType;
        this.failure = failure;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public TestExceptionData getException() {
        return failure;
    }
}
