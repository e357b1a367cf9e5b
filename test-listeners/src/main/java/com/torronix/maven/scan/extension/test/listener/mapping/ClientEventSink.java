package com.torronix.maven.scan.extension.test.listener.mapping;

import com.torronix.maven.scan.extension.test.client.TestEventClient;
import com.torronix.maven.scan.extension.test.event.TestFinishedEvent;
import com.torronix.maven.scan.extension.test.event.TestStartedEvent;
import com.torronix.maven.scan.extension.test.event.internal.TestResult.ResultType;
import com.torronix.maven.scan.extension.test.event.internal.TestState;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each test's first failure until it finishes, then sends the finish with its final state.
 * Callers serialize access.
 */
public final class ClientEventSink implements TestEventSink {

    private final TestEventClient client;
    private final Map<Long, TestState> failures = new HashMap<Long, TestState>();

    public ClientEventSink(TestEventClient client) {
        this.client = client;
    }

    @Override
    public void testStarted(TestStartedEvent event) {
        client.sendEvent(event);
    }

    @Override
    public void testFailed(Long testId, Throwable failure, boolean isAssumptionFailure) {
        // An assumption that does not hold aborts the test rather than failing it.
        TestState state = new TestState(isAssumptionFailure ? ResultType.ABORTED : ResultType.FAILURE, failure);
        if (!failures.containsKey(testId)) {
            failures.put(testId, state);
        }
    }

    @Override
    public void testFinished(Long testId, TestFinishedEvent event) {
        TestState failure = failures.remove(testId);
        // A finish without a result type (TestFinishedEvent.init) takes the recorded state, else success.
        if (event.testResult.getResultType() == null) {
            event = event.with(failure != null ? failure : new TestState(ResultType.SUCCESS, null));
        }
        client.sendEvent(event);
    }
}
