package com.torronix.maven.scan.extension.test.event.internal;

import java.io.Serializable;

/**
 * Outcome of a finished test; serializable because it travels inside TestFinishedEvent.
 */
public interface TestResult extends Serializable {

    ResultType getResultType();

    TestExceptionData getException();

    enum ResultType {
        SUCCESS,
        FAILURE,
        SKIPPED,
        ABORTED
    }
}
