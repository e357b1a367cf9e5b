/*
 * Reports a test run that failed on an executor. The static factory builds the message from the
 * executor's display name and turns the received exception placeholder into the Throwable cause.
 */
package com.torronix.enterprise.testdistribution.client.executor.event;

import com.torronix.enterprise.testdistribution.client.api.TestDistributionException;
import com.torronix.enterprise.testdistribution.launcher.protocol.message.ExceptionPlaceholder;

public class TestExecutionFailure extends TestDistributionException {

    public static TestExecutionFailure create(com.torronix.enterprise.testdistribution.client.model.ExecutorDescriptor executorSpec, ExceptionPlaceholder failureMsg, ExceptionPlaceholder.Factory exceptionConverter) {
        return new TestExecutionFailure("Test execution failed on " + executorSpec.getDisplayName(), failureMsg.convert(exceptionConverter), failureMsg);
    }

    /**
     * Kept alongside the converted cause so that callers can still read the placeholder exactly as
     * it was received.
     */
    private final ExceptionPlaceholder causeMessage;

    private TestExecutionFailure(String message, Throwable cause, ExceptionPlaceholder causeMessage) {
        super(message, cause);
        this.causeMessage = causeMessage;
    }

    public ExceptionPlaceholder getCauseMessage() {
        return causeMessage;
    }
}
